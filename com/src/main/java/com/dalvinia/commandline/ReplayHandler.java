/*
 * Implements the replay command, which takes one repository path and an optional -t testcase name.
 * It replays the selected testcases through a MultipleReplayController and blocks until that
 * controller reports completion. The handler registers itself as the controller's listener, so its
 * callbacks print progress and feed the _errors count. After the repository is saved, that count
 * becomes the command's return value. The waiting thread and the finished callback share _finished
 * under this object's monitor.
 */
package com.dalvinia.commandline;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.analyzer.replay.MultipleReplayController;
import com.dalvinia.analyzer.replay.MultipleReplayListener;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroup;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroupItem;
import com.dalvinia.repository.WptRepository;

import java.io.File;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class ReplayHandler extends BaseCLIHandler implements MultipleReplayListener
{
    @Override
    public int execute(CommandLine inCmdLine)
    {
        String[] args = inCmdLine.getArgs();
        // Any positional count other than one prints help and returns its result instead of
        // replaying.
        if (args.length != 1)
        {
            return printHelp();
        }
        _repository_name = args[0];
        _testcase_name = inCmdLine.getOptionValue("t");
        return execute();
    }

    @Override
    protected String getCommandName()
    {
        return COMMAND_REPLAY;
    }

    @Override
    protected String getTargetsDescription()
    {
        return "repository";
    }

    @Override
    protected void addCommandLineOptions(Options inOptions)
    {
        inOptions.addOption("t", true, "testcase to replay");
    }

    private int execute()
    {
        WptRepository theRepository = CLIUtils.OpenRepository(new File(_repository_name));
        if (theRepository == null)
        {
            return 1;
        }

        // Replay one [or more] testcases
        TestcaseGroup group = new TestcaseGroup();
        if (_testcase_name == null)
        {
            group.addAllTestcases(theRepository, TestcaseGroupItem.GroupType.ALL);
        }
        else
        {
            // The name is looked up both as an HTTP testcase and as a browser testcase; a match in
            // both adds both, and no match leaves the group empty.
            HTTPTestCase theTestCase = theRepository.getTestCase(_testcase_name);
            if (theTestCase != null)
            {
                group.addTestcase(theRepository, theTestCase);
            }

            BrowserTestcase theBrowserTestCase = theRepository.getBrowserTestcase(_testcase_name);
            if (theBrowserTestCase != null)
            {
                group.addTestcase(theRepository, theBrowserTestCase);
            }
        }

        MultipleReplayController replay = new MultipleReplayController(group);
        replay.addMultipleReplayListener(this);
        replay.start();

        // This blocks until multipleReplayFinished has set _finished and called notify.
        synchronized (this)
        {
            try
            {
                // Looping on _finished instead of a single wait covers a replay that finishes
                // before this thread reaches wait, and spurious wakeups.
                while (!_finished)
                {
                    wait();
                }
            }
            catch (InterruptedException ex)
            {
                Debug.log.out("ReplayCL.execute() interrupted.", ex);
            }
        }

        try
        {
            // Saved even after an interrupt or an aborted replay; a save failure is printed but
            // does not change the returned count.
            theRepository.save();
        }
        catch (IOException ex)
        {
            Debug.log.out("ReplayCL.execute() - unable to save file", ex);
            System.out.println("Unable to save file");
        }

        return _errors;
    }

    public static void main(String[] inArgs)
    {
        // Exits the process with whatever the inherited execute(String[]) returns.
        System.exit(new ReplayHandler().execute(inArgs));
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
            // For a ReplayValidationFailure its cause is printed when present, otherwise the
            // exception itself.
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

        // Progress reports set _errors to the failed count, and an abort or exception adds one
        // more: 2 failed testcases followed by an abort return 3.
        if (inAborted || (inException != null))
        {
            _errors++;
        }

        synchronized (this)
        {
            _finished = true;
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
        if (inFailed > 0)
        {
            System.out.println("failed testcases: " + inFailed);
        }
        // Assigns rather than adds, so the last reported failed count is the one kept.
        _errors = inFailed;
    }

    private int _errors = 0;
    private boolean _finished = false;
    private String _repository_name;
    private String _testcase_name;


    public static final String COMMAND_REPLAY = "replay";
}
