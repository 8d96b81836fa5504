/*
 * Provides the shared skeleton for CLI commands. The constructor builds the option set with the
 * common -w option and then lets the subclass add its own. The final execute(String[]) parses the
 * arguments with a POSIX parser, sets the workspace and preference locations in SystemProperties
 * and switches to dumb controller mode. Only then does it hand the parsed line to the subclass's
 * execute(CommandLine). Any parse error prints help and yields -1 without touching
 * SystemProperties.
 */
package com.dalvinia.commandline;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.cli.UnrecognizedOptionException;

public abstract class BaseCLIHandler implements CLIHandler {

    protected String _config_file_location;

    protected String _workspace_location;

    protected Options _options;

    protected abstract int execute(CommandLine line);

    protected abstract void addCommandLineOptions(Options options);

    protected abstract String getCommandName();

    protected abstract String getTargetsDescription();

    /**
     * addCommandLineOptions runs inside this superclass constructor, so subclass field
     * initializers have not run yet when it is called.
     */
    protected BaseCLIHandler() {
        _options = createBaseOptions();
        addCommandLineOptions(_options);
    }

    @Override
    public final int execute(String[] args) {
        CommandLine line;
        try {
            line = new PosixParser().parse(_options, args);
        } catch (UnrecognizedOptionException e) {
            System.err.println(e.getLocalizedMessage());
            return printHelp();
        } catch (ParseException e) {
            e.printStackTrace();
            return printHelp();
        }
        Debug.log.setEchoToConsole(false);
        _workspace_location = line.getOptionValue("w");
        // Without -w the workspace defaults to a PeltaNor folder in the user's home
        // directory.
        if (_workspace_location == null) {
            _workspace_location = System.getProperty("user.home") + File.separator + "PeltaNor";
        }
        SystemProperties.setWorkspaceLocation(_workspace_location);
        // Preferences live under the workspace, e.g. -w /data/ws gives
        // /data/ws/.metadata/.plugins/com.dalvinia.util.
        SystemProperties.setPreferencesFileLocation(_workspace_location
                + File.separator + ".metadata" + File.separator + ".plugins" + File.separator + "com.dalvinia.util");
        SystemProperties.getInstance().setDumbControllerMode(true);

        return execute(line);
    }

    private Options createBaseOptions() {
        Options options = new Options();
        options.addOption("w", true, "workspace location (default is <home>/PeltaNor)");
        return options;
    }

    /**
     * Returns -1 so callers can return the help result directly as a failure status.
     */
    protected int printHelp() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("cli " + getCommandName() + " [options] "
                + getTargetsDescription(), _options);
        return -1;
    }
}
