package com.dalvinia.windows.security;

import com.aldelix.trainer.server.CodedSystemException;
import com.dalvinia.windows.WindowsHandle;

import java.util.concurrent.Callable;

/**
 * Wraps a native user token handle so that code can run under that user's identity.
 */
public class UserToken 
    extends WindowsHandle
{
    private UserToken (long handle)
    {
        super (handle);
    }

    /**
     * Attributes any actions taken after this call to that user.
     * @throws CodedSystemException if an OS level error occurs attributing actions to that user
     */
    public native void impersonateLoggedOnUser () 
        throws CodedSystemException;

    /**
     * Stops attributing actions taken after this call to a named user. 
     * @throws CodedSystemException if an OS-level error occurs stopping the attribution to that user
     */
    public static native void 
        revertToSelf ()
            throws CodedSystemException;

    /**
     * Runs a command, while claiming to be the user who has this token.
     * @param code          the command to run
     * @throws CodedSystemException on an error acting as the given user
     */
    public void runImpersonated (Runnable code)
        throws CodedSystemException
    {
        // If impersonation fails, the exception is thrown before the try block, so revertToSelf is
        // not called and the code is not run.
        impersonateLoggedOnUser ();
        try
        {   code.run ();
        }
        finally
        {   revertToSelf ();
        }
    }

    /**
     * Calls a command, while claiming to be the user who has this token.
     * @param code          the callable to call
     * @return the result of the call
     * @throws Exception if the call fails
     * @throws CodedSystemException on an error acting as the given user
     */
    public <V> V runImpersonated (Callable<V> code)
        throws CodedSystemException, Exception
    {
        impersonateLoggedOnUser ();
        try
        {   return code.call ();
        }
        finally
        {   revertToSelf ();
        }        
    }

}
