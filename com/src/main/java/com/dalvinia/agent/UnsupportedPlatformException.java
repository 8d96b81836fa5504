package com.dalvinia.agent;

import com.aldelix.util.TextFactory;

/**
 * Thrown when the agent encounters an unsupported platform.
 */

public class UnsupportedPlatformException
                              extends Exception
{
    private static final long serialVersionUID = -7143361107428911486L;

    /** Creates an instance with a default exception message. */
    public UnsupportedPlatformException()
    {
        // The default message comes from the localized resources, so its wording is changed there,
        // not in this class.
        this(TextFactory.getText("console.ServerAgent.unsupported_platform"));
    }

    /**
     * Creates an instance with the specified exception message.
     * @param message exception message
     */
    public UnsupportedPlatformException(String message)
    {
        super(message);
    }
}
