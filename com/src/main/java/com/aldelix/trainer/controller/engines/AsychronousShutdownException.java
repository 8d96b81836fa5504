package com.aldelix.trainer.controller.engines;

/**
 * Thrown by a cloud engine configuration asked to shut down whose shutdown has been handed to
 * the cloud provider: it ends later, so the regular shutdown must not go on.
 */
public class AsychronousShutdownException extends RuntimeException
{
    /**
     * Unchecked, so initiateShutdown can throw it without declaring it.
     */
    public AsychronousShutdownException ()
    {
        super("engine shutdown continues asynchronously");
    }

    private static final long serialVersionUID = 1L;
}
