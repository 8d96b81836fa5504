package com.dalvinia.windows.process;

/**
 * The STARTUPINFO of a process to create (WindowsSystem.createProcess): the desktop it starts on
 * and how its main window is shown. The fields are read by the native CreateProcess and must not
 * be renamed; null (the default) leaves them to Windows.
 */
public final class StartupInfo
{
    @SuppressWarnings("unused") //used by JNI
    private String _desktop = null;
    @SuppressWarnings("unused") //used by JNI
    private int _flags = 0;
    /**
     * Like the fields above, JNI finds this by its exact name, so a rename fails only at run time.
     */
    @SuppressWarnings("unused") //used by JNI
    private int _show_window = 0;
}
