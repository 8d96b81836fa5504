/*
 * Runs a load test from the command line without a GUI. execute first starts the local playback
 * engine. It then turns the single positional repository path and the parsed options into a
 * HeadlessLoadtestExecutor.Parameters, runs it, and maps the outcome to a process exit code.
 * addCommandLineOptions declares the options that execute later reads back from the CommandLine,
 * so the two must be changed together. Progress and problems go to System.err.
 */
package com.dalvinia.commandline;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.Duration;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class TestExecutionHandler extends BaseCLIHandler {

    /**
     * Name under which this handler is known, returned by getCommandName.
     */
    public static final String COMMAND_EXECUTE = "execute";

    @Override
    protected int execute(CommandLine commandLine) {
        // The -d option allows the engine and server agent version checks to be bypassed.
        SystemProperties.getInstance().mayBypassEngineVersionCheck(commandLine.hasOption("d"));
        SystemProperties.getInstance().mayBypassServerAgentVersionCheck(commandLine.hasOption("d"));

        // Ensure the local execution engine is created.
        try {
            // Called only to create the engine instance. A RemoteException is logged and execution
            // goes on without returning an error code.
            LocalPlaybackEngine.getInstance();

            System.err.println("Local: " + SystemProperties.getInstance().getEngineVersion().toString());
        }
        catch (RemoteException e) {
            Debug.log.out("While initializing local playback engine.", e);
        }


        // Determine arguments (required, non-option).
        String[] arguments = commandLine.getArgs();

        // Exactly one positional argument, the repository path, is required; none or several print
        // usage and return printHelp's result.
        if (arguments.length != 1) {
            return printHelp();
        }

        String LPR_path = arguments[0];

        // Determine options (optional).
        String test_profile_name = commandLine.getOptionValue("t");
        String _engines = commandLine.getOptionValue("e");
        String _servers = commandLine.getOptionValue("s");

        // Cloud agents are terminated unless explicitly disabled.
        boolean terminateCloudAgents = true;
        // -k and -nk share an exclusive group. With -k or with neither, agents are terminated;
        // only -nk turns termination off.
        if (commandLine.hasOption('k')) {
            terminateCloudAgents = true;
        }
        else if (commandLine.hasOption("nk")) {
            terminateCloudAgents = false;
        }

        // engines stays null when -e is absent, so the executor can tell "not given" apart from an
        // empty list. servers is always a list, possibly empty.
        List<String> engines = null;
        List<String> servers = new ArrayList<String>();

        // A missing test profile is only reported; execution continues with a null profile name.
        if (test_profile_name == null) {
            System.err.println("No test profile specified (use -t).");
        }

        // An empty string makes the tokenizer below yield no tokens, giving an empty server list.
        if (_servers == null) {
            _servers = "";
        }

        if (_engines != null) {
            System.err.println(TextFactory.getText("console.TestExecutionHandler.engine_option_not_recommended"));
            engines = new ArrayList<String>();
            // Tokenize the string.
            StringTokenizer st = new StringTokenizer(_engines, " ,;");
            // Spaces, commas and semicolons all separate names, and runs of them give no empty
            // entries, e.g. "hostA, hostB;hostC" gives [hostA, hostB, hostC].
            while (st.hasMoreTokens()) {
                engines.add(st.nextToken());
            }
        }

        // Tokenize the string.
        StringTokenizer st = new StringTokenizer(_servers, " ,;");
        while (st.hasMoreTokens()) {
            servers.add(st.nextToken());
        }

        Duration timeout = null;

        //we are interested in having a timeout value in minutes

        try{

        	if(commandLine.hasOption("timeout")){
        		// A value such as "30" becomes a 30-minute Duration. A non-integer value leaves
        		// timeout null, as does omitting the option.
        		timeout = Duration.scaleToDuration(Integer.parseInt(commandLine.getOptionValue("timeout", "0")), Duration.Unit.MINUTES);
        	}


        } catch (NumberFormatException e) {
        	timeout = null;
        }

        // Zero-user tests are monitored unless --no-monitor-zero is given.
        boolean monitorZeroUserTest = !commandLine.hasOption("no-monitor-zero");

        try {

        	HeadlessLoadtestExecutor.Parameters parameters = new HeadlessLoadtestExecutor.Parameters(LPR_path, test_profile_name,
                    commandLine.getOptionValue("o"),
                    commandLine.getOptionValue("r"),
                    engines, servers, timeout, monitorZeroUserTest, terminateCloudAgents);

        	// Success returns exit code 0. A HeadlessLoadTestException prints its message and
        	// returns the exception's own exit code; other exceptions propagate.
        	new HeadlessLoadtestExecutor().execute(parameters);

            return 0;
        }
        catch (HeadlessLoadtestExecutor.HeadlessLoadTestException e) {
            System.err.println(e.getMessage());
            return e.getExitCode();
        }
    }

    @Override
    protected String getCommandName() {
        return COMMAND_EXECUTE;
    }

    @Override
    protected void addCommandLineOptions(Options options) {
        options.addOption("o", "output", true, "file path to write the load test results (in .wpt format)");
        options.addOption("r", "report", true, "file path to write the report");

        options.addOption("t", "test-profile", true, "test profile to execute");
        options.addOption("e", "engines", true, "(Deprecated) load engines to use (by hostname or IP address)");
        options.addOption("s", "servers", true, "server monitors to observe (by hostname or IP address)");
        options.addOption("d", "debug", false, "debug mode");
        // add the option for cloud kill
        options.addOption("k", "kill-cloud-instances", true, "terminate cloud instances on completion");
        options.addOption("timeout", true, "timeout in minutes");

        // Long-only option with no short name.
        options.addOption(null, "no-monitor-zero", false, "don't terminate a zero-user test");

        // Sets of mutually exclusive options:
        final OptionGroup killCloudInstancesGroup = new OptionGroup();

        killCloudInstancesGroup.addOption(new Option("k", "kill-cloud-instances", false, "enable termination of cloud instances on completion"));
        killCloudInstancesGroup.addOption(new Option("nk", "no-kill-cloud-instances", false, "disable termination of cloud instances on completion"));

        // Registering the group lets the parser reject a command line that sets both -k and -nk.
        options.addOptionGroup(killCloudInstancesGroup);
    }

    @Override
    protected String getTargetsDescription() {
        return "repository";
    }
}
