/*
 * Handle to one service that can be closed and sent control codes through native methods, which
 * report failures as IOException.
 */
package com.dalvinia.windows.services;

import com.dalvinia.windows.WindowsHandle;

import java.io.IOException;

public class Service extends WindowsHandle {
    public Service(long handle) {
        super(handle);
    }

    public synchronized native void close()
            throws IOException;

    public native void sendControlCode(int code_ControlCode)
            throws IOException;
}
