package com.aldelix.trainer.server;

import com.aldelix.net.ssl.SystemCertificateStore;
import com.aldelix.util.Debug;
import com.aldelix.win32.WindowsServices;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.windows.PredefinedWindowsCounterDescriptor;
import com.dalvinia.monitoring.windows.WindowsMonitor;
import com.dalvinia.monitoring.windows.WindowsMonitorPool;
import com.dalvinia.net.http.proxy.RemoteNetworkConfigurationLookup;
import com.dalvinia.process.WindowsProcess;
import com.dalvinia.util.Version;
import com.dalvinia.util.threads.ThreadUtils;
import com.dalvinia.windows.process.StartupInfo;
import com.dalvinia.windows.ras.RasSupport;
import com.dalvinia.windows.security.WindowsCertificateStore;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class WindowsSystem extends PerformanceMonitoredSystem {
    private final WindowsMonitor _local_monitor;
    private WindowsNetworkingSupport _advanced_networking_support;

    /**
     * Creates a "logon with profile" logon session when creating a new process.
     */
    public static final int LOGON_WITH_PROFILE = 0x1;

    /**
     * Logs on as an "impersonation" token to access remote resources specified
     * in the new process under the credentials provided for the process.
     */
    public static final int LOGON_NETCREDENTIALS_ONLY = 0x2;

    WindowsSystem() {
        loadNativeLibraries();
        WindowsServices.systemLibrariesLoaded(this);
        WindowsMonitor monitor = null;
        try {
            monitor = new WindowsMonitorPool(ThreadUtils.getWpiUtilsGroup()).getLocalMonitor();
        } catch (Exception e) {
            Debug.log.out("Error initializing local monitor: ", e);
        }
        _local_monitor = monitor;
    }

    protected void loadNativeLibraries() throws UnsatisfiedLinkError {
        System.loadLibrary("Win32API");
    }

    protected WindowsNetworkingSupport createAdvancedNetworkingSupport() {
        return new WindowsNetworkingSupport();
    }

    public synchronized WindowsNetworkingSupport getAdvancedNetworkingSupport() {
        if (_advanced_networking_support == null) {
            _advanced_networking_support = createAdvancedNetworkingSupport();
        }
        return _advanced_networking_support;
    }

    /**
     * @return {@code true} if and only if this system
     * is running in 64-bit mode.
     */
    public boolean is64bit() {
        String _64_suffix = "64";
        String arch = System.getenv("PROCESSOR_ARCHITECTURE");
        String wow_arch = System.getenv("PROCESSOR_ARCHITEW6432");
        return arch.endsWith(_64_suffix) || wow_arch != null && wow_arch.endsWith(_64_suffix);
    }

    @Override
    public final boolean isWindows() {
        return true;
    }

    @Override
    public WindowsMonitor getLocalPerformanceMonitor() {
        return _local_monitor;
    }

    @Override
    public String getTcpExecutableFileNameSuffix() {
        return ".exe";
    }

    public native WindowsProcess getCurrentProcess();

    public native WindowsProcess getProcessById(int process_id, int access_flags) throws IOException;

    public native String getCommandLine() throws IOException;

    /**
     * Splits command-line string into an array of
     * separate arguments, parsing quotes and escaped characters.
     *
     * @param command_line command-line string to parse
     * @return array of arguments from the given command-line
     * @throws IOException if error occurs inside parser
     */
    public native String[] parseCommandLineArguments(String command_line) throws IOException;

    /**
     * @return array of all arguments passed to
     * the application through a command-line.
     * The return value is a convenience shortcut for
     * {@link #parseCommandLineArguments(String)
     * parseCommandLineArguments}({@link #getCommandLine() getCommandLine}()).
     * @throws IOException if error occurs during parsing a command-line
     */
    public String[] getCommandLineArguments() throws IOException {
        return parseCommandLineArguments(getCommandLine());
    }

    public native int getProcessorCount();

    /**
     * Replaces all occurrences in
     * {@code input} of names of environment
     * strings enclosed in percent symbols with current values of
     * the specified environment strings.
     * For example, the string "%USERNAME%@%USERDOMAIN%"
     * will be expanded to "logname@userdomain",
     * corresponding to the current user.
     *
     * @param input string to expand environment variables in
     * @return string with environment variables expanded to their
     *         values, or {@code input} if unchanged,
     *         or {@code null} if {@code input} is {@code null}
     * @throws IOException if error occurs in operating system while
     *                     expanding environment strings
     */
    public native String expandEnvironmentString(String input) throws IOException;

    protected CounterDescriptor getDefaultProcessorUtilizationCounter() {
        return PredefinedWindowsCounterDescriptor.W_PROCESSOR_UTILIZATION_PDH;
    }

    @Override
    public SystemCertificateStore getRootCertificateStore(boolean from_local_machine) throws IOException {
        return WindowsCertificateStore.getRootStore(from_local_machine);
    }

    /**
     * Initialization method.
     */
    void init() {
        if (_local_monitor != null) {
            try {
                _local_monitor.getCounter(getDefaultProcessorUtilizationCounter());
                _local_monitor.getCounter(PredefinedWindowsCounterDescriptor.W_IO_TIME_UTILIZED);
            } catch (PerformanceMonitorException e) {
                Debug.log.out("Error initializing counters for local performance monitor", e);
            }
        }
    }

    /**
     * Creates a system class of the provided version.
     *
     * @param version the version to create, in dotted format (e.g. "5.0")
     * @return a system instance of the provided version
     */
    static WindowsSystem createWindowsSystem(String version) {
        for (Map.Entry<Version, Class<? extends WindowsSystem>> entry : getVersionTable().tailMap(new Version(version)).entrySet()) {
            Class<? extends WindowsSystem> system_class = entry.getValue();
            try {
                return system_class.newInstance();
            } catch (Exception e) {
                Debug.log.out("WindowsSystem: Unable to initialize system class " + system_class, e);
                // fall-through to create more simple system
            } catch (UnsatisfiedLinkError e) {
                Debug.log.out("WindowsSystem: Unable to link library (check service pack)", e);
                // fall-through to create more simple system
            }
        }
        return new WindowsSystem();
    }

    /**
     * Returns a version table to quickly lookup class with descendant version capabilities.
     *
     * @return a version table to map versions to classes
     */
    private static SortedMap<Version, Class<? extends WindowsSystem>> getVersionTable() {
        TreeMap<Version, Class<? extends WindowsSystem>> result = new TreeMap<Version, Class<? extends WindowsSystem>>(Collections.reverseOrder());
        result.put(new Version(6), VistaSystem.class);
        result.put(new Version(5, 1), XPSystem.class);
        return result;
    }

    @Override
    public String getTaskList() throws IOException {
        return executeAndRead("tasklist");
    }

    @Override
    public int getDiskUtilization() throws Exception {
        return lookupLastValue(PredefinedWindowsCounterDescriptor.W_IO_TIME_UTILIZED);
    }

    private static native WindowsProcess CreateProcessWithLogon(String username, String domain, char[] password,
                                                                int logon_flags, String app, String cmdline, int create_flags, String environment, String dir,
                                                                StartupInfo si) throws IOException;

    public WindowsProcess createProcessWithLogon(String username, String domain, CharSequence password, int logon_flags, File application, List<String> command_arguments, int create_flags, Map<String, String> environment, File current_directory, StartupInfo startup_info) throws IOException {
        String app = application.getAbsolutePath();
        char[] passwd = getSZChars(password);
        try {
            return CreateProcessWithLogon(username, domain, passwd, logon_flags, app, command_arguments != null ? toCommandLine(app, command_arguments) : null, create_flags, toEnvironmentBlock(environment), current_directory != null ? current_directory.getAbsolutePath() : null, startup_info);
        } finally {
            Arrays.fill(passwd, '\u0000');
        }
    }

    private static native WindowsProcess CreateProcess(String app, String cmdline,
                                                       boolean inheritHandles, int create_flags, String environment, String dir,
                                                       StartupInfo si) throws IOException;

    public WindowsProcess createProcess(File application, List<String> command_arguments,
                                        boolean inherit_handles, int create_flags,
                                        Map<String, String> environment, File current_directory,
                                        StartupInfo startup_info) throws IOException {
        String app = application.getAbsolutePath();
        return CreateProcess(app, command_arguments != null ? toCommandLine(app, command_arguments) : null,
                inherit_handles, create_flags, toEnvironmentBlock(environment),
                current_directory != null ? current_directory.getAbsolutePath() : null,
                startup_info);
    }

    /**
     * Returns a character array containing
     * content of the specified {@code CharSequence}
     * with the null terminator at the end of array.
     *
     * @param sequence sequence of characters, must not be {@code null}
     * @return a new zero-terminated character array, containing
     *         the characters of the given sequence
     */
    protected static char[] getSZChars(CharSequence sequence) {
        final int len = sequence.length();
        char[] chars = new char[len + 1];
        if (sequence instanceof String) {
            ((String) sequence).getChars(0, len, chars, 0);
        } else if (sequence instanceof StringBuilder) {
            ((StringBuilder) sequence).getChars(0, len, chars, 0);
        } else if (sequence instanceof StringBuffer) {
            ((StringBuffer) sequence).getChars(0, len, chars, 0);
        } else {
            for (int ix = len - 1; ix >= 0; ix--) {
                chars[ix] = sequence.charAt(ix);
            }
        }
        chars[len] = '\u0000';
        return chars;
    }

    /**
     * Converts application with command arguments to a Windows command-line.
     * Arguments containing spaces are enclosed in quotes.
     *
     * @param application       application applicable to CreateProcess()
     * @param command_arguments list of command arguments
     * @return a command-line passable to CreateProcess(), CreateProcessAsUser() or CreateProcessWithLogonW()
     * @throws NullPointerException     if {@code application}
     *                                  or {@code command_arguments} is {@code null}
     * @throws IllegalArgumentException if any of the command arguments
     *                                  contains a quote (U+0022) symbol
     */
    private static String toCommandLine(String application, List<String> command_arguments) {
        StringBuilder sb = new StringBuilder(256);
        appendArg(sb, application);
        for (String arg : command_arguments) {
            sb.append(' ');
            appendArg(sb, arg);
        }
        return sb.toString();
    }

    private static void appendArg(StringBuilder command_line, String arg) {
        if (arg.indexOf('"') >= 0) {
            throw new IllegalArgumentException("quote present in argument: " + arg);
        }
        if (arg.indexOf(' ') >= 0) {
            command_line.append('"').append(arg).append('"');
        } else {
            command_line.append(arg);
        }
    }

    /**
     * Creates a string representing environment block
     * in ANSI format, with zero-terminated string at its end, suitable
     * to pass in CreateProcessAsUser() or CreateProcessWithLogon().
     * Treats {@code null} reference as absent environment block
     * and returns {@code null}.
     *
     * @param environment environment mapping in {@code Map<String, String>}
     *                    format, or {@code null} to use the current one
     * @return ansi-formatted environment string suitable to pass
     *         to CreateProcessAsUser() or CreateProcessWithLogon(),
     *         or {@code null} if the {@code environment}
     *         parameter is {@code null}
     * @throws NullPointerException     if {@code environment}
     *                                  contains a {@code null} name
     * @throws IllegalArgumentException if any of the environment
     *                                  variable names contains an equality (ASCII 0x3D) symbol
     */
    private static String toEnvironmentBlock(Map<String, String> environment) {
        if (environment == null) {
            return null;
        }
        if (environment.isEmpty()) {
            return "\000";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : environment.entrySet()) {
            String name = entry.getKey();
            if (name.indexOf('=') >= 0) {
                throw new IllegalArgumentException("Illegal name for environment variable: " + name);
            }
            sb.append(name).append('=').append(entry.getValue()).append('\u0000');
        }
        return sb.toString();
    }

    @Override
    public ShutdownRequest createShutdownRequest() {
        return new ShutdownRequest(new String[]{"shutdown.exe"}, "/s", "/r");
    }

    private RasSupport _ras_support;

    public synchronized RasSupport getRasSupport() {
        if (_ras_support == null) {
            _ras_support = new RasSupport(this);
        }
        return _ras_support;
    }

    @Override
    public RemoteNetworkConfigurationLookup getNetworkConfigLookup() {
        return getRasSupport().getNetworkLookup();
    }
}
