/*
 * Represents an abandoned client connection as a NetworkError carrying a timestamp, description
 * and cause; the cause-only constructor looks up its description text through TextFactory.
 */
package com.dalvinia.net;

import com.aldelix.util.TextFactory;

/**
 * Indicates that the connection to client has been abandoned.
 */
public class ClientConnectionAbandonedError extends NetworkError {
    private static final long serialVersionUID = -5544657330328553004L;

    public ClientConnectionAbandonedError(Throwable cause) {
        // Delegates to the description-and-cause constructor, which stamps the current time in
        // NetworkError.
        this(TextFactory.getText("ClientConnectionAbandondedError"), cause);
    }

    public ClientConnectionAbandonedError(long timestamp, String description,
            Throwable cause) {
        super(timestamp, description, cause);
    }

    public ClientConnectionAbandonedError(String description, Throwable cause) {
        super(description, cause);
    }

}
