package com.dalvinia.net.http.validator;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Validates that the server accepted the request just as it did when a request was 
 * being defined ... this time, instead of considering the status pass/fail *only* by virtue of
 * whether it was a 200 or not, keep a list (maybe only 1) of accepted status codes, and if the 
 * result is among those, consider that a pass.
 *
 */
public class FreeformStatusValidator extends TaggableValidator
{
  private final int[] _status_codes;
  private static final long serialVersionUID = -9172060966760595856L;

  /**
   * Creates a new FreeformStatusValidator based on a recorded HttpTransaction, accepting
   * the default set of status codes for its recorded response status.
   * @param h a recorded HttpTransaction
   * @return a new FreeformStatusValidator based on the input argument and so describing it
   */
  public static FreeformStatusValidator newDefaultFromTransaction(HttpTransaction h)
  {
    return new FreeformStatusValidator(defaultStatusCodeSetFromTransaction(h));
  }
  
  
  /**
   * Gets a list of status codes which we should allow for a default FreeformStatusValidator.
   * Besides the recorded status itself, some related codes are allowed (such as a Not Modified
   * response to a conditional GET originally recorded as 200 OK), as well as any codes
   * configured in the system properties as allowed for the recorded status.
   * 
   * @param txn HttpTransaction the request/response containing information such as status line, needed
   * @return Set of Integer the set of allowable status codes
   */
  private static Set<Integer> defaultStatusCodeSetFromTransaction(HttpTransaction txn)
  {
    // The recorded response must carry a status line; a missing one fails here with no fallback.
    int txn_status = txn.getResponse().getStatusLine().getStatusCode();
    Set<Integer> ok_statuses = new HashSet<Integer>();
    // Always allow the one which was originally recorded
    ok_statuses.add(new Integer(txn_status));
    // A recorded 404 or 304 also allows a 200
    if (txn_status == HttpURLConnection.HTTP_NOT_FOUND || txn_status == HttpURLConnection.HTTP_NOT_MODIFIED)
    {
      ok_statuses.add(new Integer(HttpURLConnection.HTTP_OK));
    }
    // A conditional GET recorded as 200 may also be answered with 304
    if (txn_status == HttpURLConnection.HTTP_OK
        && txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.IF_MODIFIED_SINCE) != null)
    {
      ok_statuses.add(new Integer(HttpURLConnection.HTTP_NOT_MODIFIED));
    }
    // Add the codes configured as allowed for the recorded status
    ok_statuses.addAll(SystemProperties.getInstance().getAllowedStatusCodesFor(txn_status));
    return ok_statuses;
  }
  
  /**
   * Constructor
   * @param ok_status_codes Set of Integer status codes which we are to accept
   */
  public FreeformStatusValidator(Set<Integer> ok_status_codes)
  {
    // A set means no duplicates; the array is sorted so validate can use binarySearch and lists
    // read in ascending order, for example {404, 200} is stored as [200, 404].
    _status_codes = new int[ok_status_codes.size()];
    int i = 0;
    for(Integer s: ok_status_codes) {
      _status_codes[i++] = s;
    }
    Arrays.sort(_status_codes);
  }
  
  /**
   * Gets the list of integers which we are tracking.  Callers shouldn't expect to make modifications
   * and have them show up here.
   * @return the set of status codes
   */
  public Set<Integer> getStatusCodes()
  {
    Set<Integer> s = new HashSet<Integer>();
    int i=0;
    while (i < _status_codes.length) {
      s.add(new Integer(_status_codes[i++]));
    }
    return s;
  }
  
  /**
   * Checks whether the result status code is one of the OK ones
   * 
   * @return String null if status was OK, else a message describing the failure
   * @param  expected HttpTransaction the recorded request
   * @param  state contextual data for the session; not used
   * @param  recv HttpResponse the response we received back from the server
   */
  public String validate(HttpTransaction expected,UserState state,HttpResponse recv)
  {
    String err = null;
    int actual_code = recv.getStatusLine().getStatusCode();
    // binarySearch needs the ascending order set in the constructor; an empty set accepts nothing.
    if (Arrays.binarySearch(_status_codes, actual_code) >= 0)
      return null;
    
    // else fail
    if (_status_codes.length == 1) {
      err = TextFactory.getText("FreeformStatusValidator.message1",new Object[]{Integer.toString(actual_code),toStatusCodesList(_status_codes)});
    } else {
      err = TextFactory.getText("FreeformStatusValidator.messageN",new Object[]{Integer.toString(actual_code),toStatusCodesList(_status_codes)});
    }
    
    return err;
  }
  
  /**
   * Lets caller examine whether we must have content to run ... no, we do not.  Headers say
   * all we need to know for sure.
   * 
   * @return boolean false
   */
  public boolean requiresContent()
  {
    return false;
  }

  /**
   * Gets a summary of what we do, listing the accepted status codes.
   * @return the description
   */
  public CharSequence getDescription()
  {
    if (_status_codes.length == 1) {
      return TextFactory.getText("FreeformStatusValidator.description1",new Object[]{toStatusCodesList(_status_codes)});
    }
    return TextFactory.getText("FreeformStatusValidator.descriptionN",new Object[]{toStatusCodesList(_status_codes)});
  }
  
  /**
   * Gets the list of status codes we must check against, but in a format suitable for user interface.
   * The status codes are sorted in ascending order and separated by ", ".  Examples of this might
   * be "200", or "404, 406".
   * @return a commas separated list of user interface acceptable status codes.
   */
  public String getStatusCodesList()
  {
    return toStatusCodesList(_status_codes);
  }
  
  /** 
   * {@inheritDoc}
   * 
   * Status codes hold no references, so this validator is returned unchanged.
   */
  public Actor replaceReferences(DataSourceReplacementContext replacementCtxt)
  {
    return this;
  }
  
  /**
   * Indicates whether this Freeform Status Validator is a professional feature, and therefore
   * should not be available to users in the standard edition.
   * @return false
   */
  public boolean isPro()
  {
    return false;
  }
  
  // ================ Private methods
//DO NOT LOCALIZE
  /**
   * Assembles the list, somewhat localization-independent.
   * @param codes int[] already sorted after constructor invoked
   * @return possibly localization-unaware string summary
   */
  private static final String toStatusCodesList(int[] codes)
  {
    // An empty array only arises from an empty constructor set and shows as "[]".
    switch (codes.length) {
      case 0: return "[]";
      case 1: return Integer.toString(codes[0]);
      default:
        {
          StringBuilder b = new StringBuilder();
          b.append(codes[0]);
          int i = 1;
          while (i < codes.length) {
            b.append(", ");
            b.append(codes[i++]);
          }
          return b.toString();
        }
    }
  }
}
