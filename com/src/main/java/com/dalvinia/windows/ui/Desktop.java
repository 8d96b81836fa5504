/*
 * Native desktop handle that can be closed, switched to and assigned to the calling thread, plus
 * flag and access-right bit masks for callers of the desktop-opening methods.
 */
package com.dalvinia.windows.ui;

import com.aldelix.trainer.server.CodedSystemException;

import java.io.Closeable;
import java.io.IOException;

public final class Desktop extends AbstractUserInterfaceContainerObject
        implements Closeable {
    /**
     * Private: instances reach callers through native methods that return Desktop, such as
     * createDesktop.
     */
    private Desktop(long handle, String name) {
        super(handle, name);
    }

    public synchronized native void close()
            throws IOException;

    public synchronized native void switchDesktop()
            throws CodedSystemException;

    public synchronized native void setThreadDesktop()
            throws CodedSystemException;

    public static final int DF_ALLOWOTHERACCOUNTHOOK = 1 << 0;

    /**
     * Access rights are single bits meant to be OR-ed, e.g. DESKTOP_READOBJECTS |
     * DESKTOP_CREATEWINDOW = 3.
     */
    public static final int DESKTOP_READOBJECTS = 1 << 0;
    public static final int DESKTOP_CREATEWINDOW = 1 << 1;
    public static final int DESKTOP_CREATEMENU = 1 << 2;
    public static final int DESKTOP_HOOKCONTROL = 1 << 3;
    public static final int DESKTOP_JOURNALRECORD = 1 << 4;
    public static final int DESKTOP_JOURNALPLAYBACK = 1 << 5;
    public static final int DESKTOP_ENUMERATE = 1 << 6;
    public static final int DESKTOP_WRITEOBJECTS = 1 << 7;
    public static final int DESKTOP_SWITCHDESKTOP = 1 << 8;
}
