package com.dalvinia.trainer.playback;

/**
 * A simple wrapper exception used to stop a URL being played.
 *
 */
class PlayUrlException extends Exception
{
    /**
     * The original exception is kept as the cause so that handlers can still inspect it.
     */
    public PlayUrlException(Exception cause)
    {
        super(cause);
    }
}
