/*
 * Exception with a localized message; createError wraps it in a RefreshDeniedError that names the
 * host and keeps this exception as its cause.
 */
package com.dalvinia.net.hostname;

import com.aldelix.util.TextFactory;

public class RefreshDeniedException extends Exception
{
    public RefreshDeniedException() {
        super(TextFactory.getText("RefreshDeniedException.message"));
    }

    public com.aldelix.util.Error createError(String host) {
        return new RefreshDeniedError(host, this);
    }

    private static final long serialVersionUID = 1;
}
