/*
 * Wraps a networking failure as an error record with a timestamp, description and underlying
 * cause, which is stored through setException. The cause's toString is appended to the long
 * description. The short description gets the cause's message only when hasExplicitDescription is
 * true and the message is non-null.
 */
package com.dalvinia.net;

/**
 * Represents a networking error, such as a TCP transport failure.
 */
public class NetworkError extends com.aldelix.util.Error {
    private static final long serialVersionUID = 8037672936044471456L;

    public NetworkError(long timestamp, String description, Throwable cause) {
        super(timestamp, description);
        setException(cause);
    }

    public NetworkError(String description, Throwable cause) {
        this(System.currentTimeMillis(), description, cause);
    }

    @Override
    public String getLongDescription() {
        if (_exception != null)
            return super.getLongDescription() + '\n' + _exception.toString();
        return super.getLongDescription();
    }

    @Override
    public String getDescription() {
        String description = super.getDescription();
        // Example: description "Connection lost." with cause message "reset" gives "Connection
        // lost: reset". A trailing period is removed before the colon is added.
        if (hasExplicitDescription() && _exception != null) {
            String causeDescription = _exception.getLocalizedMessage();
            if (causeDescription != null) {
                StringBuilder buffer = new StringBuilder(description.length()
                        + 2 + causeDescription.length());
                buffer.append(description);
                if (description.endsWith("."))
                    buffer.deleteCharAt(description.length() - 1);
                buffer.append(": ");
                buffer.append(causeDescription);
                description = buffer.toString();
            }
        }
        return description;
    }
}
