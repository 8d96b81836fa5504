package com.dalvinia.net.http.validator;

import com.dalvinia.net.http.actors.ActorList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.ObservableList;

/**
 * A list of HttpValidator objects.
 * <p>
 * Validators are things that know what to expect in responses, and how to report
 * about the entire transaction success or failure.
 * <p>
 * Changes are made through an ObservableList, so that other classes can listen
 * for when validators are added or removed.
 */
public final class HttpValidatorList implements ActorList<HttpValidator>, Serializable
{

  // =============== Constructors
  
  /** 
   * Creates a list with no validators; allow up to 2 without resizing 
   */
  public HttpValidatorList()
  {
    super();
    // Room for two validators before the list grows.
    _validators = new ArrayList<HttpValidator>(2);
  }
  
  /** 
   * Creates a copy of the given list
   * 
   *  @param list - list to copy from
   */
  public HttpValidatorList(HttpValidatorList list)
  {
    super();
    // Copies only the references, so both lists share the same validator objects, and the copy has
    // its own observable wrapper.
    _validators = new ArrayList<HttpValidator>(list._validators);
  }
  
  // =============== Public methods


  /**
   * Adds a new HttpValidator object to the list.
   * 
   * @param hdr HttpValidator the object we are to add 
   * @see  #getValidator
   * @see  #size
   */
  public void addValidator(HttpValidator hdr)
  {
    // Changes go through the observable wrapper so listeners hear of them; writing to _validators
    // directly would bypass them.
    getObservableList().add(hdr);
  }

  /**
   * Adds a new HttpValidator object to the list
   * 
   * <p>Alias for {@link #addValidator(HttpValidator)}
   */
  public void addActor (HttpValidator v) { addValidator(v); }

  /**
   * Removes a particular HttpValidator from the list by value
   * 
   * @param hdr HttpValidator the validator to remove
   */
  public void removeValidator(HttpValidator hdr) {

    getObservableList().remove(hdr);
  } // removeValidator


  /**
   * Removes a particular HttpValidator from the list by value
   * 
   * <p>Alias for {@link #removeValidator(HttpValidator)}
   */
  public void removeActor (HttpValidator v) { removeValidator(v); }
  

  /**
   * Removes a particular HttpValidator from the list by index.
   * 
   * @param idx int the index of the validator to remove
   */
  public void removeValidator(int idx) {

    getObservableList().remove(idx);
  } // removeValidator

  /**
   * Removes a particular HttpValidator from the list by index.
   * 
   * <p>Alias for {@link #removeValidator(int)}
   */
  public void removeActor (int idx) { removeValidator(idx); }


  /**
   * Removes all contents of the validator list.
   */
  public void removeAll()
  {
    getObservableList().clear();
  }

  /**
   * Gets the size of this validator list.
   * 
   * @return int the size
   */
  public int size() { return _validators.size(); }


  /**
   * Gets a HttpValidator from the list.
   * 
   * @param idx int the index of the value we're looking for 
   * @return HttpValidator the object (null if the index is out of range)
   * @see #size
   */
  public HttpValidator getValidator(int idx) {

    // Out-of-range indexes return null rather than throwing, unlike removeValidator(int) and
    // setActor.
    if((idx < 0) || (idx >= size()))
      return null;

    return _validators.get(idx);
  } // getValidator

  /**
   * Gets a HttpValidator from the list.
   * 
   * <p>Alias for {@link #getValidator(int)}
   */
  public HttpValidator get (int idx) { return getValidator(idx); }


  /**
   * Sets a HttpValidator element in the list.
   * 
   * @param idx int the index of the position to set 
   * @param v HttpValidator the object
   * @see #size
   */
  public void setActor (int idx, HttpValidator v) {

    getObservableList().set(idx, v);
  } // setActor


  // =========== Observable list support

  /**
   * Used to convert our backing _validators to an ObservableList
   * in first-use time. _observable_list is of type ObservableList
   */
  public ObservableList getObservableList() {

    // Built on first use because it is transient and absent after deserialization; it wraps the
    // same backing list, so reads of _validators see its changes.
    if(_observable_list == null) {
      _observable_list = new ObservableList(_validators);
    } // if

    return _observable_list;
  } // getObservableList

  private transient ObservableList _observable_list = null;

  private final List<HttpValidator> _validators;
  
  private static final long serialVersionUID = 7720893547845385781L;
}
