package com.dalvinia.windows.ui.devicecontext;

/**
 * One display device as EnumDisplayDevices describes it (WindowsUISupport.getDisplayDevice). Built
 * by native code; the field names are bound to it.
 */
public final class DisplayDevice
{
    DisplayDevice(String device_name, String device_string, int state_flags, String device_id, String device_key)
    {
        _device_name = device_name;
        _device_string = device_string;
        _state_flags = state_flags;
        _device_id = device_id;
        _device_key = device_key;
    }

    /**
     * @param flag_DISPLAY_DEVICE a DISPLAY_DEVICE_* state flag, e.g. 1 for attached to the desktop
     */
    public boolean hasStateFlag(int flag_DISPLAY_DEVICE)
    {
        // True only when every bit of the argument is set, so a mask of several flags needs all of
        // them and a mask of 0 is always true.
        return (_state_flags & flag_DISPLAY_DEVICE) == flag_DISPLAY_DEVICE;
    }

    public String toString()
    {
        // Flags print in hex, so a value of 5 shows as flags=0x5.
        return _device_name + " (" + _device_string + ", flags=0x" + Integer.toHexString(_state_flags) + ')';
    }

    /** e.g. \\.\DISPLAY1, the name changeDisplaySettings takes */
    public final String _device_name;
    public final String _device_string;
    public final int _state_flags;
    public final String _device_id;
    public final String _device_key;
}
