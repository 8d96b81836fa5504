package com.dalvinia.net.http.validator;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.NtlmActor;

import java.io.Serializable;

/**
 * The new validator for verifying that the status is what we think it is, returning NO failure if
 * the status actually received is 401 ... because apparently that is perfectly normal when doing
 * NTLM.
 * <p>
 * Other statuses are checked as a StatusValidator would, against the transaction
 * given to the constructor.
 */
public class Ntlm1StatusValidator extends StatusValidator implements HttpValidator,NtlmActor,Serializable
{
  /**
   * Constructor
   * @param recv HttpTransaction a fully assembled request/response pair
   */
  public Ntlm1StatusValidator(HttpTransaction recv) {
    super();
    // The validation transaction is captured here, and validate compares against it instead of the
    // transaction passed in.
    _txn_3 = recv;
  }
  
  public String validate(HttpTransaction requested,UserState state,HttpResponse actual)
  {
      int actualCode = actual.getStatusLine().getStatusCode();
      // 401 is part of the NTLM handshake and counts as a pass.
      if (actualCode == 401) { // Unauthorized
          return null;
      }

      return super.validate(_txn_3,state,actual);

  }
  
  private HttpTransaction _txn_3 = null;
  // serialization
  static final long serialVersionUID = 4747570678447477410L;

}
