/*
 * Keeps the first OutOfMemoryError reported; later reports are ignored, and nothing clears the
 * stored error.
 */
package com.dalvinia.vm;

public class OOMMonitor {
    public static synchronized void notifyOOM(OutOfMemoryError err) {
        if (_has_oomed == null) {
            _has_oomed = err;
        }
    }

    public static synchronized OutOfMemoryError getOOM() {
        return _has_oomed;
    }

    private static OutOfMemoryError _has_oomed = null;
}
