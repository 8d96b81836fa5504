package com.dalvinia.net.http.validator;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;

/**
 * The HttpValidator interface models the concept of a test that must be performed on a response.
 * This can be as simple as examining the HTTP status, or content-type, or as complex as looking 
 * into the content for cookies, etc.  
 */
public interface HttpValidator extends Actor, Cloneable
{
  
  /**
   * Validates the result, passing back the test result if there is one, or returning null if it passed.
   * <p>
   * The purpose of this is to examine the result (response) and determine if the request succeeded.
   * 
   * @param requested  the recorded transaction this response is checked against
   * @param state      the state of the thing fetching the contents
   * @param actual     the response (HttpResponse) produced by execution
   * @return String    null for success, else a message describing the failure
   */
   public String validate(HttpTransaction requested,UserState state,HttpResponse actual);
  
  /**
   * Determines whether a validattor will require it to be passed content (a real value),
   * or whether it can do fine work with just headers.
   * <p>
   * The concept here is that in streaming modes there can be an optimization if headers 
   * are all that are needed, but if content is needed then you might as well buffer 
   * the entire thing.
   * 
   * @return boolean true if the object needs to be passed actual content, else false if all it wants is the status line and headers.
   */
  public boolean requiresContent();

  /**
   * Gets a marker identifying this validator.  The tag is an opaque string, not 
   * interpreted (post conditions interpret it).
   * 
   * @return String the tag (maybe null)
   * @see #setTag
   */
  public String getTag();
  
  /**
   * Sets a tag which marks this validator so it can be found later.  The implementation
   * can leave the value of the tag mostly cosmetic, leaving text independent uniqueness to an 
   * identity provided by the object system (a document object model, or an internal 
   * collection of objects, etc).
   * 
   * @param s String the tag (maybe null)
   * @see #getTag
   */
  public void setTag(String s);
  
  /**
   * Gets our description, important for user interface to summarize the validator.
   * 
   * @return CharSequence the description
   */
  public CharSequence getDescription();


  /**
   * Perform the cloning functionality; all validators must support this.
   * @return A validator resembling this one but distinct
   * @throws CloneNotSupportedException Should not happen (this interface extends Cloneable)
   */
  public Object clone() throws CloneNotSupportedException;

}  // interface HttpValidator
