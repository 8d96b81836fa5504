/*
 * Native window-station handle that can be closed and asked for the names of its desktops; its
 * name and type come from the shared base class.
 */
package com.dalvinia.windows.ui;

import com.aldelix.trainer.server.CodedSystemException;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;

public final class WindowStation extends AbstractUserInterfaceContainerObject
        implements Closeable {
    private WindowStation(long handle, String name) {
        super(handle, name);
    }

    public synchronized native void close()
            throws IOException;

    public native Collection<String> getDesktops()
            throws CodedSystemException;
}
