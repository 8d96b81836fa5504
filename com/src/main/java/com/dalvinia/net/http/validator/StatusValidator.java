package com.dalvinia.net.http.validator;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.StatusCodePreferences;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * Validates that the received status code matches the recorded one, allowing
 * differences which the status code preferences say to ignore.
 * 
 * @deprecated Replaced by the FreeformStatusValidator
 */
@Deprecated
public class StatusValidator extends TaggableValidator implements HttpValidator,Serializable
{
  
  // ============================= Public methods
  /**
   * Check status code of actual vs. capture.
   */
  public String validate(HttpTransaction requested,UserState state,HttpResponse actual)
  {
    int exp_status = requested.getResponse().getStatusLine().getStatusCode();
    int act_status = actual.getStatusLine().getStatusCode();
              
    if(exp_status == act_status)
    {
      return null;
    }

    // no meaningful recorded status code
    if (exp_status == 0)
      return null;

    // Use status code preferences to see if codes are similar while still allowing for flexibility
    if (_prefs.ignoreDifference(exp_status, act_status))
      return null;
    
    // failure
    String err = TextFactory.getText("StatusValidator.message",
                                     new Object[]{ Integer.toString(act_status),
                                                   Integer.toString(exp_status)});
    // Log if desired
    if (_debug_result)
    {
      Debug.log.out("StatusValidator.validate(): " + err);
    }
    return err;
  }  // validate

  /**
   * Lets caller examine whether we must have content to run ... no, we do not.  Headers say
   * all we need to know for sure.
   * @return boolean false
   */
  public boolean requiresContent()
  {
    return false;
  }

  /**
   * Gets a description of this Actor, useful in display
   * @return String description
   */
  public CharSequence getDescription()
  {
    return TextFactory.getText("StatusValidator.description");
  }
  
  /** 
   * {@inheritDoc}
   * 
   * Status checks hold no references, so this validator is returned unchanged.
   */
  public Actor replaceReferences(DataSourceReplacementContext replacementCtxt)
  {
    return this;
  }
  
  /**
   * Indicates whether this Simple Status Validator is a professional feature, and therefore
   * should not be available to users in the standard edition.
   * @return false
   */
  public boolean isPro()
  {
    return false;
  }
  
  /*
   * Preferences deciding which status code differences are ignored.
   */
  private static StatusCodePreferences _prefs = StatusCodePreferences.getPrefs();

  /**
   * If set, we'll print results at appropriate opportunity; shown only for failures tho...
   */
  public static boolean _debug_result = DebugProperties.getDebugState("HttpValidator.showResult");
  
  // ================ Serialization
  
  private static final long serialVersionUID = -2753044559425690265L;
}
