package com.dalvinia.servers;

/**
 * This exception indicates that a process or thread has requested that the
 * configured server agent be enabled while the agent is already undergoing
 * processing to be enabled by another process or thread.
 */
 public class ConcurrentEnableRequestException
extends MonitorValidationException
{
    /**
     * Default uid for this serializable object.
     */
    private static final long serialVersionUID = 6065847921619510176L;

    /**
     * @see java.lang.Exception#Exception()
     */
    public ConcurrentEnableRequestException()
    {
        // Creates the exception with no message and no cause.
        super();
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public ConcurrentEnableRequestException(String message)
    {
        super(message);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public ConcurrentEnableRequestException(Throwable cause)
    {
        super(cause);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public ConcurrentEnableRequestException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
