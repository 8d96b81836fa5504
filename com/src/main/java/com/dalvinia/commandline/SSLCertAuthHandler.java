/*
 * Implements the ssl command, which accepts no positional arguments. It runs the external open
 * command on the root CA certificate file from CredentialsGenerator and waits for that process to
 * exit. Any exception while locating the file, starting the process or waiting is logged, printed
 * and counted, so the command returns 0 on success and 1 on failure. It also implements
 * MultipleReplayListener with callbacks that print replay progress and update the same error
 * count.
 */
package com.dalvinia.commandline;

import com.aldelix.net.ssl.CredentialsGenerator;
import com.aldelix.util.Debug;
import com.dalvinia.analyzer.replay.MultipleReplayListener;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class SSLCertAuthHandler extends BaseCLIHandler implements MultipleReplayListener
{
    public int execute(CommandLine inCmdLine)
    {
        String[] args = inCmdLine.getArgs();
        // Any positional argument prints help instead of running the command.
        if (args.length != 0)
        {
            return printHelp();
        }

        return execute();
    }

    protected String getCommandName()
    {
        return COMMAND_NAME;
    }

    protected String getTargetsDescription()
    {
        return "repository";
    }

    protected void addCommandLineOptions(Options inOptions)
    {
    }

    private int execute()
    {
        try
        {
            File fCerFile = CredentialsGenerator.getRootcaCerFile();

            // Command and path are separate list entries for ProcessBuilder, so a path containing
            // spaces reaches open as one argument.
            List<String> command = new ArrayList<String>();
            command.add("open");
            command.add(fCerFile.getAbsolutePath());

            ProcessBuilder pb = new ProcessBuilder(command);
            Process process = pb.start();
            // Blocks until open exits, so the command returns only after that process ends.
            process.waitFor();
        }
        catch (Exception ex)
        {
            _errors++;
            Debug.log.out("SSLCertAuthHandler.execute() - unable to open SSL keychain installer on rootCA.cer file", ex);
            System.out.println("unable to open SSL keychain installer on rootCA.cer file");
        }

        return _errors;
    }

    public static void main(String[] inArgs)
    {
        System.exit(new SSLCertAuthHandler().execute(inArgs));
    }

    public void multipleReplayStarted(int inTotalToRun)
    {
        System.out.println("replay started - " + inTotalToRun + " testcases total.");
    }

    public void multipleReplayFinished(int inCompleted, boolean inAborted, Exception inException)
    {
        System.out.println("replay finished - " + inCompleted + " testcases completed.");
        if (inAborted)
        {
            System.out.println("(ABORTED)");
        }

        if (inException != null)
        {
            Throwable theOut = null;
            if (inException instanceof ReplayValidationFailure)
            {
                theOut = inException.getCause();
            }
            if (theOut == null)
            {
                theOut = inException;
            }

            System.out.println("Exception encountered: " + theOut);
        }

        // An abort or an exception adds one to the count set by the last progress report.
        if (inAborted || (inException != null))
        {
            _errors++;
        }

        synchronized (this)
        {
            notify();
        }
    }

    public void multipleReplayProgressStart(String inName)
    {
        System.out.println("started testcase " + inName);
    }

    public void multipleReplayProgressFinish(int inCompleted, int inTotal, int inFailed)
    {
        System.out.println("finished testcase: " + inCompleted + " of " + inTotal + " testcases completed.");
        // Overwrites the error count with the failed count from the latest progress report.
        _errors = inFailed;
    }

    private int _errors = 0;


    public static final String COMMAND_NAME = "ssl";
}
