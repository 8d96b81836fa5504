/*
 * Reports a virtual user's data source running out during playback as a PlaybackError, keeping the
 * OutOfDataError attached.
 */
package com.aldelix.trainer.model;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.ExceptionUtils;

/**
 * This error indicates that a virtual user's data source has
 * run out of data.
 */
public class 
VUOutOfDataError extends PlaybackError
{

    public 
    VUOutOfDataError(long start, OutOfDataError ex, int metric_set_id)
    {
        // The message is a localized prefix, one space, then the user-facing text of ex.
        this(
            start, 
            TextFactory.getText("VUOutOfDataError.prefix") + " " + ExceptionUtils.getMessageForUser(ex),
            ex,
            metric_set_id);
    }

    public 
    VUOutOfDataError(long start, String msg, OutOfDataError ex, int metric_set_id)
    {
        super(start, msg, metric_set_id);
        // Attaches ex after the base constructor has run.
        setException(ex);
    }
    
    private static final long serialVersionUID = 5173775385931262792L;
}
