/*
 * Authentication-specific TransactionInterceptException that only wraps an underlying cause and
 * adds no state.
 */
package com.dalvinia.net.http.auth;

import com.dalvinia.net.http.io.TransactionInterceptException;

public class AuthenticationException extends TransactionInterceptException {
    private static final long serialVersionUID = 3096039091857282504L;

    public AuthenticationException(Throwable cause) {
        super(cause);
    }
}
