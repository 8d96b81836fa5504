/*
 * Sends a premium support request saying this controller must be terminated by hand, with the
 * local canonical host name in the title.
 */
package com.dalvinia.support;

import com.aldelix.util.Debug;
import com.dalvinia.privilege.SupportForm;

import java.net.InetAddress;

public class SupportQuestions 
{
    /**
     * Sends a support request reporting that this controller needs
     * manual termination. Any failure is swallowed.
     */
    public static void instanceWillNotTerminateAndNeedsHumanAttention() 
    {
        try
        {
            SupportQuestion sq = new SupportQuestion (SupportForm.PREMIUM,
                    "alerts@mail.example");
            sq.setTitle("Controller at "
                        + InetAddress.getLocalHost().
                               getCanonicalHostName()
                        + " needs manual termination.");
            sq.setDescription("This controller will not terminate "+
                    "because it failed to save data "+
                    "that might be valuable.");
            // The returned future is discarded. Errors during the upload itself therefore never
            // reach the catch; only those from building the request or resolving the host do.
            sq.send();
        }
        catch (Throwable t) 
        {
            Debug.log.out("");
        }
     }
}
