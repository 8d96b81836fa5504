package com.dalvinia.servers;

/**
 * Thrown when the test configuration which is being validated cannot
 * successfully run a test against the currently configured server monitors.
 */
 public class MonitorValidationException
extends Exception
{
    /**
     * Default uid for this serializable object.
     */
    private static final long serialVersionUID = -654836277027923946L;

    /**
     * @see java.lang.Exception#Exception()
     */
    public MonitorValidationException()
    {
        // Creates the exception with no message and no cause.
        super();
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public MonitorValidationException(String msg)
    {
        super(msg);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public MonitorValidationException(Throwable t)
    {
        // Wraps an underlying cause.
        super(t);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public MonitorValidationException(String msg, Throwable t)
    {
        super(msg, t);
    }
}
