package com.dalvinia.servers;

/**
 * Thrown when server monitor configuration would violate the value
 * of the existing user licence.
 */
 public final class MonitorLicenseViolationException
extends Exception
{
    /**
     * Default uid for Serializable interface support.
     */
    private static final long serialVersionUID = -6859430245567490981L;

    /**
     * Standard constructor.
     */
    public MonitorLicenseViolationException()
    {
        // Creates the exception with no message and no cause.
        super();
    }

    public MonitorLicenseViolationException(String s)
    {
        // Carries a detail message.
        super(s);
    }

    public MonitorLicenseViolationException(Throwable t)
    {
        super(t);
    }

    public MonitorLicenseViolationException(String s, Throwable t)
    {
        super(s, t);
    }
}
