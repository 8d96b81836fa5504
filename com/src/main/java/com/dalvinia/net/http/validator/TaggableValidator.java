package com.dalvinia.net.http.validator;

import com.dalvinia.net.http.actors.BaseActor;

import java.io.Serializable;

/**
 * Ancestor for all HttpValidator objects, providing the tag and cloning support.
 * 
 * <P>This class extends {@link BaseActor} and
 * implements both the {@link HttpValidator} interface and the
 * {@link Serializable} tag.
 */
abstract public class TaggableValidator extends BaseActor implements HttpValidator,Serializable
{
  // ================ Public methods
  /**
   * Gets a marker identifying this validator.  The tag is an opaque string, not 
   * interpreted (post conditions interpret it).
   * 
   * @return String the tag (maybe null)
   * @see #setTag
   */
  public String getTag()
  {
    return _tag;
  }
  
  /**
   * Sets a tag which marks this validator so it can be found later.  The implementation
   * can leave the value of the tag mostly cosmetic, leaving text independent uniqueness to an 
   * identity provided by the object system (a document object model, or an internal 
   * collection of objects, etc).
   * 
   * @param s String the tag (maybe null)
   * @see #getTag
   */
  public void setTag(String s)
  {
    _tag = s;
  }
  
  /**
   * A default cloning implementation.
   * @return a direct duplicate of this object
   */
  public Object clone()
  {
    try {
      // A shallow copy: the tag and any fields of subclasses are shared with the original, not
      // duplicated.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // Not expected, since this class implements Cloneable through HttpValidator; it is wrapped
      // unchecked so callers need not catch it.
      throw new RuntimeException("Clone not supported?");
    }
  }

  /**
   * Indicates whether this Actor type is a professional feature, and therefore
   * should not be available to users in the standard edition.
   * @return false
   */
  public boolean isPro()
  {
    return false;
  }
  
  // ================ Data members

  protected String _tag = null;
  
  // ================ Serialization
  
  static final long serialVersionUID = 833151708536217987L;

} // class TaggableValidator
