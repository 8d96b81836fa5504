package com.dalvinia.privilege;

import com.aldelix.util.DebugProperties;

/**
 * Carries a user message and the disabled license to a LicenseDisabledListener.
 */
public class LicenseDisabledEvent
{
    /** supply a non-enabled PrivilegeSet as your initial license
     * @param message: a mesasge that will be shown to the user, if a UI is visible.
     * @param license: the disabled privilege set; throws IllegalStateException if the priv set is enabled
    */
    public LicenseDisabledEvent(String message, PrivilegeSet license, Exception stackInit)
    {
        // The license must already be disabled. An enabled one throws IllegalStateException, and a
        // null one throws NullPointerException here.
        if (license.isEnabled())
        {
            throw new IllegalStateException("PrivilegeSet has not been disabled");
        }

        _message = message;
        _license = license;

        // A trace is kept only when the debug flag is set; without stackInit, a new Exception
        // records where the event was built. Otherwise the trace stays null.
        if (DEBUG_LOG_STACK_TRACES)
        {
            if (stackInit == null)
            {
                stackInit = new Exception();
            }

            setStackTrace(stackInit);
        }
    }


    public String getMessage()
    {
        return _message;
    }

    public PrivilegeSet getPrivilegeSet()
    {
        return _license;
    }


    public synchronized Throwable getStackTrace()
    {
        return _stacktrace;
    }

    public synchronized void setStackTrace(Throwable e)
    {
        _stacktrace = e;
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////

    private final String _message;
    private final PrivilegeSet _license;

    private Throwable _stacktrace = null;

    /**
     * Read once at class load. It is public and mutable, so a change affects only events created
     * afterward.
     */
    public static boolean DEBUG_LOG_STACK_TRACES = DebugProperties.getDebugState("PrivilegeManager.logLicenseCancellations");
}
