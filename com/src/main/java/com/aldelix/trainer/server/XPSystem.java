package com.aldelix.trainer.server;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.RedundantCounterDescriptor;
import com.dalvinia.monitoring.windows.PredefinedWindowsCounterDescriptor;
import com.dalvinia.process.ProcessKiller;
import com.dalvinia.windows.TaskKiller;
import com.dalvinia.windows.security.UserToken;
import com.dalvinia.windows.ui.WindowsUISupport;

import java.io.IOException;
import java.util.Arrays;

/**
 * Provides an interface to functions available in
 * Windows XP and Windows 2003 systems.
 */
public class XPSystem extends WindowsSystem {
    public enum LogonType {
        BATCH(4), INTERACTIVE(2), NETWORK(3), NETWORK_CLEARTEXT(8), NEW_CREDENTIALS(9), SERVICE(5), UNLOCK(7);
        final int _native_type;

        LogonType(int native_type) {
            _native_type = native_type;
        }
    }

    public enum LogonProvider {
        DEFAULT(0), WINNT50(3), WINNT40(2);
        final int _native_value;

        LogonProvider(int native_value) {
            _native_value = native_value;
        }
    }

    XPSystem() {
    }

    @Override
    protected void loadNativeLibraries() {
        System.loadLibrary("WinV51Tools");
    }

    @Override
    public ProcessKiller getProcessKiller() {
        return new TaskKiller();
    }

    /**
     * Retrieves the time that the system was in the idle state since
     * unspecified moment.
     * Therefore, it should be called twice with some interval to determine
     * the idle percentage.
     *
     * @return idle time counted since the unspecified moment
     * @throws IOException if the API function returned an error
     */
    public final native long getSystemIdleTime() throws IOException;

    @Override
    protected CounterDescriptor getDefaultProcessorUtilizationCounter() {
        return new RedundantCounterDescriptor(PredefinedWindowsCounterDescriptor.W_PROCESSOR_UTILIZATION_LOCAL, super.getDefaultProcessorUtilizationCounter());
    }

    private static native UserToken logonUser(String username, String domain, char[] password,
                                              int logon_type, int logon_provider);

    /**
     * Logs on a user represented by the given name, with the given password,
     * to a local computer.
     * If the operation succeeds,
     * the function returns a {@code UserToken} object that can be
     * used for various most popular authorization operations with the target user.
     * <p/>
     * The functionality is based on original LogonUser() function.
     *
     * @param username       the name of the user to log on
     * @param domain         the domain name of the user
     * @param password       password of the use, as a {@code CharSequence}
     * @param logon_type     type of user's logon
     * @param logon_provider logon provider
     * @return {@code UserToken} object representing the user's security context
     * @throws NullPointerException if {@code password}, {@code logon_type}
     *                              or {@code logon_provider} is {@code null}
     */
    public UserToken logonUser(String username, String domain, CharSequence password, LogonType logon_type, LogonProvider logon_provider) {
        char[] pwd = getSZChars(password);
        try {
            return logonUser(username, domain, pwd, logon_type._native_type, logon_provider._native_value);
        } finally {
            Arrays.fill(pwd, '\u0000');
        }
    }

    private WindowsUISupport _ui_support;

    public synchronized WindowsUISupport getUiSupport() {
        if (_ui_support == null) {
            _ui_support = WindowsUISupport.createInstance(this);
        }
        return _ui_support;
    }
}
