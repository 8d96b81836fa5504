/*
 * Error for a denied refresh that keeps the RefreshDeniedException as its cause; the short and
 * long localized texts both take the host as their argument.
 */
package com.dalvinia.net.hostname;

import com.aldelix.util.TextFactory;

public class RefreshDeniedError extends com.aldelix.util.Error
{
    public RefreshDeniedError(String host, RefreshDeniedException cause) {
        super(TextFactory.getText("RefreshDeniedError.message", new Object[]{host}));
        setException(cause);
        setLongDescription(TextFactory.getText("RefreshDeniedError.message.long", new Object[]{host}));
        _host = host;
    }

    public String getHost() {
        return _host;
    }

    private final String _host;

    private static final long serialVersionUID = 1;
}
