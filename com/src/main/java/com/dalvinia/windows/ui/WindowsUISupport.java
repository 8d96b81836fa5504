/*
 * Entry point to native desktop, window-station and display calls. Desktops and window stations
 * are opened or created here and returned as handle objects. Display devices are fetched one index
 * at a time and collected by getDisplayDevices, and display modes are applied from a DeviceMode.
 */
package com.dalvinia.windows.ui;

import com.aldelix.trainer.server.CodedSystemException;
import com.aldelix.trainer.server.XPSystem;
import com.dalvinia.windows.ui.devicecontext.DeviceMode;
import com.dalvinia.windows.ui.devicecontext.DisplayDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WindowsUISupport {
    /**
     * Protected: obtain instances through createInstance or a subclass.
     */
    protected WindowsUISupport() {
    }

    public native Desktop openInputDesktop(
            int code_HOOK,
            boolean bInherit,
            int code_DESKTOP_ACCESS)
            throws CodedSystemException;

    public native Desktop getCurrentThreadDesktop()
            throws CodedSystemException;

    public native Desktop createDesktop(
            String desktop,
            int code_DF,
            int code_DESKTOP_ACCESS)
            throws CodedSystemException;

    public native WindowStation getProcessWindowStation()
            throws CodedSystemException;

    public native Collection<String> getWindowStations()
            throws CodedSystemException;

    public native WindowStation openWindowStation(
            String name,
            boolean bInherit,
            int code_WINDOWSTATION_ACCESS)
            throws CodedSystemException;

    public native DisplayDevice getDisplayDevice(
            String deviceName,
            int iDevNum,
            int flags_EDD);

    /**
     * Overload without a device name; the other overload names the device to change.
     */
    public native void changeDisplaySettings(
            DeviceMode mode,
            int code_CDS);

    public native void changeDisplaySettings(
            String deviceName,
            DeviceMode mode,
            int code_CDS);

    public List<DisplayDevice> getDisplayDevices(int flags_EDD) {
        List<DisplayDevice> ret = new ArrayList<>(10);
        DisplayDevice dispdev;
        // i++ passes the current index and then advances it; the loop stops at the first null, so
        // devices at 0 and 1 with null at 2 give two entries.
        for (int i = 0; (dispdev = getDisplayDevice(null, i++, flags_EDD)) != null; ) {
            ret.add(dispdev);
        }
        return ret;
    }

    public static WindowsUISupport createInstance(XPSystem server) {
        return new WindowsUISupport();
    }
}
