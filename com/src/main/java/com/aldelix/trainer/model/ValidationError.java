package com.aldelix.trainer.model;

import com.aldelix.util.TextFactory;

/**
 * A subclass of PlaybackError that is specific to Validation errors.
 */
public class ValidationError extends PlaybackError
 {

    static final long serialVersionUID = -3151812874452413628L;

    public ValidationError(long time,
            String description, int metric_set_id)
     {
        // The title is always the localized validation title; the caller's text becomes only the
        // long description.
        super(time, TextFactory.getText("ValidationError.title"), metric_set_id);
        setLongDescription(description);
    }
}
