package com.aldelix.browser;

/**
 * Thrown when the OS X system proxy must be changed (which needs sudo) but no system password is
 * stored in the settings.
 */
public class NoPasswordException extends Exception
{
    /**
     * The message is fixed and no cause is attached, so callers can only tell that the password is
     * missing.
     */
    public NoPasswordException()
    {
        super("no system password is set");
    }

    private static final long serialVersionUID = 1L;
}
