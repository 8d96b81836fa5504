/*
 * Handle to a service control database, obtained only through the static native opener and used to
 * look up services as Service handles; the static block runs native initialisation when the class
 * loads.
 */
package com.dalvinia.windows.services;

import com.aldelix.win32.WindowsServices;
import com.dalvinia.windows.WindowsHandle;

import java.io.Closeable;
import java.io.IOException;

public final class ServiceControlManager extends WindowsHandle
        implements Closeable {

    /**
     * Private, so instances come only from openServiceControlManager.
     */
    private ServiceControlManager(long handle) {
        super(handle);
    }

    public static native ServiceControlManager openServiceControlManager(
            String machineName,
            String databaseName,
            int desiredAccess)
            throws IOException;

    public synchronized native void close()
            throws IOException;

    public synchronized native Service getService(
            String serviceName,
            int desiredAccess)
            throws IOException;

    static {
        WindowsServices.winInit();
    }
}
