/*
 * Checked exception carrying a PrivilegeDeniedError; its message is the error's description, and
 * getError returns the full error.
 */
package com.dalvinia.privilege;

public class PrivilegeDeniedException extends Exception
{
    public PrivilegeDeniedException(PrivilegeDeniedError error)
    {
        super(error.getDescription());

        _error = error;
    }


    public PrivilegeDeniedError getError()
    {
        return _error;
    }


    /////////////////////////////////////////////////////////////////

    private final PrivilegeDeniedError _error;
}
