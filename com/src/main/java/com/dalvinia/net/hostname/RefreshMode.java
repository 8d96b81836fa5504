/*
 * Immutable option object with a single flag, reuse_expired_on_failure; the shared default sets it
 * to false.
 */
package com.dalvinia.net.hostname;

public class RefreshMode
{
    public RefreshMode(boolean reuse_expired_on_failure) {
        _reuse_expired_on_failure = reuse_expired_on_failure;
    }

    final boolean _reuse_expired_on_failure;

    public static final RefreshMode DEFAULT_REFRESH_MODE = new RefreshMode(false);
}
