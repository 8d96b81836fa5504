package com.dalvinia.windows.security;

import com.dalvinia.windows.WindowsHandle;

/**
 * A native access token of a process (WindowsProcess.getAccessToken), e.g. to open that user's
 * registry (RegistryRoot.openRegistryUserClassesRoot). The TOKEN_* constants are the access rights
 * it is opened with; instances come only from native code, and the holder must close them.
 */
public class AccessToken extends WindowsHandle
{
    private AccessToken(long handle)
    {
        super(handle);
    }

    public static final int TOKEN_ASSIGN_PRIMARY    = 0x0001;
    public static final int TOKEN_DUPLICATE         = 0x0002;
    public static final int TOKEN_IMPERSONATE       = 0x0004;
    public static final int TOKEN_QUERY             = 0x0008;
    public static final int TOKEN_QUERY_SOURCE      = 0x0010;
    public static final int TOKEN_ADJUST_PRIVILEGES = 0x0020;
    public static final int TOKEN_ADJUST_GROUPS     = 0x0040;
    public static final int TOKEN_ADJUST_DEFAULT    = 0x0080;
    public static final int TOKEN_ADJUST_SESSIONID  = 0x0100;
    public static final int TOKEN_READ              = 0x00020008;
    public static final int TOKEN_ALL_ACCESS        = 0x000F01FF;
}
