package com.dalvinia.windows;

import java.io.IOException;

/**
 * Base of the wrappers around native Windows handles. The handle value is set by the native code
 * that creates the wrapper; 0 is the NULL handle (e.g. the global WinINet handle). Subclasses whose
 * handles need their own release function override close().
 */
public abstract class WindowsHandle
{
    /**
     * Stored unchecked; 0 here means the same NULL handle the no-argument constructor builds.
     */
    protected WindowsHandle(long handle)
    {
        _handle = handle;
    }

    /**
     * A NULL handle.
     */
    protected WindowsHandle()
    {
        this(0L);
    }

    /**
     * Releases the handle (CloseHandle); the handle is 0 afterwards.
     */
    public synchronized native void close() throws IOException;

    public String toString()
    {
        // Long.toHexString treats the value as unsigned: 420 prints as [0x1a4], and -1 as
        // [0xffffffffffffffff].
        return getClass().getSimpleName() + "[0x" + Long.toHexString(_handle) + "]";
    }

    /**
     * The native handle value; read and cleared by native code, so it must not be renamed.
     */
    protected long _handle;
}
