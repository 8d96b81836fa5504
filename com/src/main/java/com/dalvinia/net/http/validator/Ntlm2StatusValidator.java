package com.dalvinia.net.http.validator;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.NtlmActor;

import java.io.Serializable;

/**
 * The new validator for verifying that the status is what we think it is, returning NO failure if
 * the status actually received is 401 ... because apparently that is perfectly normal when doing
 * NTLM.  Any other received status is reported as a failure.
 */
public class Ntlm2StatusValidator extends StatusValidator implements HttpValidator,NtlmActor,Serializable
{
  // ================ Public methods
  
  public String validate(HttpTransaction requested,UserState state,HttpResponse actual)
  {
      int actualCode = actual.getStatusLine().getStatusCode();
      // Anything other than 401 fails outright, even a status equal to the recorded one.
      if (actualCode == 401) { // don't do these further checks if this is NTLM authentication
          return null;
      }

      // The failure message reports the received status first, then the recorded one.
      String err = TextFactory.getText("Ntlm2StatusValidator.ntlm_message",
                                       new Object[] { Integer.toString(actual.getStatusLine().getStatusCode()),
                                                      Integer.toString(requested.getResponse().getStatusLine().getStatusCode()) });
      return err;
  }

  public CharSequence getDescription()
  {
    return TextFactory.getText("Ntlm2StatusValidator.description");
  }
  
  // serialization
  static final long serialVersionUID = -5054915255025466313L;

}
