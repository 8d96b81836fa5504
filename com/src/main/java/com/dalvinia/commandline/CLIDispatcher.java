/*
 * Dispatches a CLI invocation to a command handler chosen by its first argument and passes that
 * handler the remaining arguments. Both public entry points funnel into the private execute, which
 * warns on a launcher version mismatch and answers an empty or unknown command with the usage
 * text. Otherwise it sets the demo status providers, the application mode, the utils and config
 * locations and a version override taken from the utils folder name. It then prints the edition
 * banner and runs the handler, whose result becomes the process exit code in main.
 */
package com.dalvinia.commandline;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.TextFactory;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.DemoStatus;

import java.io.File;

/**
 * Main entry point for the command line interface version.
 */
public class CLIDispatcher {
    /**
     * A launcher version other than this only triggers a warning; execution continues.
     */
    private final static String EXPECTED_CLI_LAUNCHER_VERSION_STRING = "5.0-1";

    static public void main(String[] args) {
        CLIDispatcher inst = new CLIDispatcher();
        System.exit(inst.execute(args));
    }

    public CLIDispatcher() {
    }

    /**
     * Entry point when running cli starter in a single jar file
     */
    public int execute(String[] args) {
        // This string never equals the expected launcher version, so the single-jar path always
        // prints the mismatch warning; the utils folder is the parent of the absolute config file
        // location.
        String ver = "pre-4.2";
        return execute(args, ver,
                new File(SystemProperties.getConfigFileLocation()).getAbsoluteFile().getParentFile());
    }

    /*
     * Entry point when running via the cli_starter program
     */
    public int mainViaCliLauncher(String[] args, String version, File utils_folder) {
        return execute(args, version, utils_folder);
    }

    private int execute(String[] args, String version, File utils_folder) {
        // The logger is installed first so every later step, including handler setup, logs through
        // it.
        Debug.setLogger(new FileAndConsoleLogger());

        if (!EXPECTED_CLI_LAUNCHER_VERSION_STRING.equals(version)) {
            System.err.println(TextFactory.getText("CLIDispatcher.version_mismatch", new Object[] { EXPECTED_CLI_LAUNCHER_VERSION_STRING, version }));
        }

        if (args.length == 0)
            return printUsage();

        // Drops the command name, e.g. [replay, -w, ws, t1] becomes [-w, ws, t1]; the empty check
        // above keeps the array length from going negative.
        String[] sub_args = new String[args.length - 1];
        System.arraycopy(args, 1, sub_args, 0, sub_args.length);

        // Lower-casing makes command names case-insensitive; the checks are independent ifs, but
        // at most one can match.
        String command = args[0].toLowerCase();
        CLIHandler handler = null;

        if (command.equals("replay")) {
            handler = new ReplayHandler();
        }

        if (command.equals("execute")) {
            handler = new TestExecutionHandler();
        }

        if (command.equals("ssl")) {
            handler = new SSLCertAuthHandler();
        }

        if (handler == null) {
            return printUsage();
        }

        // Demo status and mode must be set before announceVersion, which reads the best licensed
        // mode.
        DemoStatus.setDemoStatusProvider(1, DemoStatus.FROM_FILE);
        DemoStatus.setDemoStatusProvider(0, DemoStatus.FROM_DEFAULT);
        ApplicationMode.getInstance().notifyNewMode();

        SystemProperties.setUtilsLocation(utils_folder.getPath());
        SystemProperties.setConfigFileLocation(new File(utils_folder, "config").getAbsolutePath() + File.separator);
        setVersionOverride(utils_folder);

        announceVersion();

        return handler.execute(sub_args);
    }

    private static void announceVersion() {
        System.out.println(TextFactory.getText("console.announce_edition", new Object[] { ApplicationMode.getInstance().getBestLicensedMode(), SystemProperties.getInstance().getSoftwareVersion() }));
    }

    /**
     * Keeps the folder name from its first digit on, e.g. utils5.0 gives 5.0.cli; a name without
     * digits gives unversioned.cli.
     */
    private void setVersionOverride(File utils_folder) {
        String folder_name = utils_folder.getName();
        int i = 0;
        while (i < folder_name.length()) {
            char ch = folder_name.charAt(i);
            if (!Character.isDigit(ch))
                ++i;
            else
                break;
        }
        String ver = folder_name.substring(i);
        if (ver.length() == 0) {
            ver = "unversioned";
        }
        String cli_version = ver + ".cli";
        SystemProperties.getInstance().setSoftwareVersionOverride(cli_version);
    }

    private int printUsage() {
        System.out.println("Usage: cli COMMAND [options]" + " [target [target2 [target3] ...]]");
        System.out.println("Commands:");
        System.out.println("  execute - execute a load test");
        System.out.println("  replay - replay one or more testcases");
        // The ssl command is only listed on OS X, although the dispatcher accepts it on any
        // system.
        if (SystemFactory.getInstance().getSystem().isOSX()) {
            System.out.println("  ssl - install certificate authority");
        }
        return -1;
    }
}
