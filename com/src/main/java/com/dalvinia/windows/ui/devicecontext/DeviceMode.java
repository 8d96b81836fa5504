/*
 * Carries display-mode settings passed to WindowsUISupport.changeDisplaySettings. Each setter
 * stores its value and ORs the matching DM_ bit into _fields, so _fields records which values were
 * set; values never set stay 0 with their bit clear.
 */
package com.dalvinia.windows.ui.devicecontext;

public final class DeviceMode {
    public void setBitDepth(int value) {
        _bitsPerPel = value;
        // Example: setBitDepth then setWidthPixels leaves _fields at 0x40000 | 0x80000 = 0xC0000;
        // setting a value again changes the value but not the mask.
        _fields |= DM_BITSPERPEL;
    }

    public void setWidthPixels(int value) {
        _pelsWidth = value;
        _fields |= DM_PELSWIDTH;
    }

    public void setHeightPixels(int value) {
        _pelsHeight = value;
        _fields |= DM_PELSHEIGHT;
    }

    public void setDisplayFlags(int flags_DM) {
        // Replaces the whole flag word; earlier display flags are not merged.
        _displayFlags = flags_DM;
        _fields |= DM_DISPLAYFLAGS;
    }

    public void setDisplayFrequency(int value) {
        _displayFrequency = value;
        _fields |= DM_DISPLAYFREQUENCY;
    }

    /**
     * Bit mask of the DM_ constants whose values have been set; starts at 0.
     */
    private int _fields;
    private int _bitsPerPel;
    private int _pelsWidth;
    private int _pelsHeight;
    private int _displayFlags;
    private int _displayFrequency;

    /**
     * Single-bit field markers, each a distinct power of two so they combine in _fields; only the
     * five display bits are set by this class.
     */
    private static final int DM_ORIENTATION = 0x1;
    private static final int DM_PAPERSIZE = 0x2;
    private static final int DM_PAPERLENGTH = 0x4;
    private static final int DM_PAPERWIDTH = 0x8;
    private static final int DM_SCALE = 0x10;
    private static final int DM_POSITION = 0x20;
    private static final int DM_NUP = 0x40;
    private static final int DM_DISPLAYORIENTATION = 0x80;
    private static final int DM_COPIES = 0x100;
    private static final int DM_DEFAULTSOURCE = 0x200;
    private static final int DM_PRINTQUALITY = 0x400;
    private static final int DM_COLOR = 0x800;
    private static final int DM_DUPLEX = 0x1000;
    private static final int DM_YRESOLUTION = 0x2000;
    private static final int DM_TTOPTION = 0x4000;
    private static final int DM_COLLATE = 0x8000;
    private static final int DM_FORMNAME = 0x10000;
    private static final int DM_LOGPIXELS = 0x20000;
    private static final int DM_BITSPERPEL = 0x40000;
    private static final int DM_PELSWIDTH = 0x80000;
    private static final int DM_PELSHEIGHT = 0x100000;
    private static final int DM_DISPLAYFLAGS = 0x200000;
    private static final int DM_DISPLAYFREQUENCY = 0x400000;
    private static final int DM_ICMMETHOD = 0x800000;
    private static final int DM_ICMINTENT = 0x1000000;
    private static final int DM_MEDIATYPE = 0x2000000;
    private static final int DM_DITHERTYPE = 0x4000000;
    private static final int DM_PANNINGWIDTH = 0x8000000;
    private static final int DM_PANNINGHEIGHT = 0x10000000;
    private static final int DM_DISPLAYFIXEDOUTPUT = 0x20000000;
}
