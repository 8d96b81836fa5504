package com.dalvinia.windows.security;

import com.dalvinia.windows.WindowsHandle;

/**
 * A native access token of a process (WindowsProcess.getAccessToken), e.g. to open that user's
 * registry (RegistryRoot.openRegistryUserClassesRoot). Instances come only from native code, and the
 * holder must close them.
 */
public class AccessToken extends WindowsHandle
{
    private AccessToken(long handle)
    {
        // No close() override, so the token is released by the inherited native close() and prints
        // as AccessToken[0x...].
        super(handle);
    }
}
