package com.dalvinia.windows.process;

/**
 * The STARTUPINFO of a process to create (WindowsSystem.createProcess): the desktop it starts on
 * and how its main window is shown. The fields are read by the native CreateProcess and must not
 * be renamed; null (the default) leaves them to Windows.
 */
public final class StartupInfo
{
    public void setDesktop(String desktop)
    {
        _desktop = desktop;
    }

    public String getDesktop()
    {
        return _desktop;
    }

    /**
     * @param show_window a SW_* constant; sets STARTF_USESHOWWINDOW
     */
    public void setShowWindow(int show_window)
    {
        _show_window = show_window;
        _flags |= STARTF_USESHOWWINDOW;
    }

    public static final int SW_HIDE = 0;
    public static final int SW_SHOWNORMAL = 1;
    public static final int SW_SHOWMINIMIZED = 2;
    public static final int SW_SHOWMAXIMIZED = 3;

    private static final int STARTF_USESHOWWINDOW = 0x00000001;

    @SuppressWarnings("unused") //used by JNI
    private String _desktop = null;
    @SuppressWarnings("unused") //used by JNI
    private int _flags = 0;
    @SuppressWarnings("unused") //used by JNI
    private int _show_window = 0;
}
