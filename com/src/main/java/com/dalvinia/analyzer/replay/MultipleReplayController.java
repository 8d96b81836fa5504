/*
 * Runs the test cases of a group one after another through the shared Replayer. start resets the
 * counters and starts the first replay, and the controller registers itself as a replayer
 * listener. Each replayStopped records the result and starts a 2-second timer, whose timeElapsed
 * calls startNextReplay. The chain ends through finish, cancel or abort, and each of these stops
 * the timer, reports multipleReplayFinished and unregisters the controller.
 */
package com.dalvinia.analyzer.replay;

import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Timer;
import com.aldelix.util.TimerListener;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroup;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroupItem;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title: MultipleReplayController</p>
 * <p>Description: Helper class that iterates over a list of testcases, and synchronously executes their replays</p>
 */
public class MultipleReplayController implements ReplayerListener, TimerListener
{
	/**
	 * Instantiate a replay controller for a list of testcases
	 * @param group List of (testcase, repository) tuples.
	 */
	public MultipleReplayController(TestcaseGroup group)
	{
		_group = group;

		// Field initializers run before the constructor body, so _listener_manger already exists
		// when this listener is added.
		if (_debug_progress)
			addMultipleReplayListener(new MultipleReplayProgressLogger());
	}

	/**	initiate the replay process. */
	public void start()
	{
		UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_TEST_SUITE);
		
		// Each start() begins a fresh result list and fresh counters.
		this._replays = new ArrayList<HTTPTestCaseReplay>();
		// The group's list is fetched once per start, and its size fixes _total_replays.
		this._testcases = _group.getTestcases();

		// A null limit means no limit on the number of test cases.
		this._test_size_limit = PrivilegeManager.getInstance().getFunctionalTestPrivileges().getTestSuiteSizeLimit();

		Replayer replayer = Replayer.getInstance();
		replayer.setUsageLoggingEnabled(false);
		replayer.addReplayerListener(this);

		// -1 means nothing has started yet, so the first startNextReplay moves to index 0.
		_current_testcase = -1;
		_replays_complete = 0;
		_testcases_failed = 0;
		_cancelled = false;
		_total_replays = _testcases.size();

		_listener.multipleReplayStarted(_total_replays);

		startNextReplay();
	}

	/**
	 * Back-end of the one-thread asynchronous worklist
	 */
	private void startNextReplay()
	{
		if (_debug_progress)
		{
			Debug.log.out("MultipleReplayController.startNextReplay()");
		}

		// With a limit of 3, the check is made after index 2 finishes (2 == 3 - 1), and the run is
		// cancelled before a fourth test case starts.
		if ((_test_size_limit != null) && (_current_testcase == _test_size_limit.intValue() - 1))
		{
			cancel();
		}

		if (_cancelled)
			return; // method can be called while replayer is winding down
		// The last index has already run, so the group is complete.
		if (_current_testcase == _testcases.size() - 1)
		{
			// all done!
			finish();
			return;
		}

		_current_testcase++;
		TestcaseGroupItem item = _testcases.get(_current_testcase);

		if (_debug_progress)
		{
			Debug.log.out("MultipleReplayController.startNextReplay() -" +
				" starting replay of testcase '" + item._testcase.getName()
				+ "' in repository " + item._repository.getShortName());
		}

		// launch another replay
		Replayer replayer = Replayer.getInstance();
		replayer.setTestcase(item._repository, item._testcase);

		replayer.setFastMode(true);
		replayer.setReplayMode(ReplayMode.UNATTENDED);
		// Each test case runs in fast, unattended mode, in a play mode that breaks out of
		// unterminated loops.
		replayer.setPlayMode(PlayMode.TESTCASE_BREAK_UNTERMINATED_LOOP);

		try
		{
			replayer.play();
		}
		catch (Exception e)
		{
			// If play() fails, the whole run ends, and no progress-start event is sent for this
			// item.
			abort(e);
			return;
		}

		_listener.multipleReplayProgressStart(item._testcase.getName());
	}

	/** Terminate validation process due to unrecoverable error */
	private void abort(Exception e)
	{
		if (_debug_progress)
		{
			Debug.log.out("MultipleReplayController.abort()");
		}

		stopTimer();
		Replayer replayer = Replayer.getInstance();
		replayer.requestStop();
		_listener.multipleReplayFinished(_replays_complete, true, e);
		replayer.setUsageLoggingEnabled(false);
		replayer.removeReplayerListener(this);
	}

	/** Termination criteria reached (i.e., all testcases have been attempted) */
	private void finish()
	{
		if (_debug_progress)
		{
			Debug.log.out("MultipleReplayController.finish()");
		}

		stopTimer();
		_listener.multipleReplayFinished(_replays_complete, false, null);
		Replayer replayer = Replayer.getInstance();
		replayer.setUsageLoggingEnabled(false);
		replayer.removeReplayerListener(this);
	}

	/** Terminate validation process, leaving repositories with partial results */
	public void cancel()
	{
		if (_debug_progress)
		{
			Debug.log.out("MultipleReplayController.cancel()");
		}

		stopTimer();
		// The flag stops any later timer callback or replayStopped from counting or starting
		// further replays.
		_cancelled = true;
		Replayer replayer = Replayer.getInstance();
		replayer.requestStop();
		_listener.multipleReplayFinished(_replays_complete, true, null);
		replayer.setUsageLoggingEnabled(false);
		replayer.removeReplayerListener(this);
	}

	/**
	 * Cancels any pending delay so that no further startNextReplay call arrives.
	 */
	private void stopTimer()
	{
		if (_timer != null)
		{
			_timer.stopTimer();
			_timer.reset();
			_timer = null;
		}
	}

	public Repository getRepository()
	{
		try
		{
			TestcaseGroupItem item = _testcases.get(_current_testcase);
			return item._repository;
		}
		catch (Exception e)
		{
			// Before start, or at index -1, the lookup throws and null is returned.
			return null; // nothing running
		}
	}

	public HTTPTestCaseReplay[] getReplays()
	{
		return _replays.toArray(new HTTPTestCaseReplay[_replays.size()]);
	}

	// Timer Listener (pause 2 seconds before beginning the next replay)
	public void timeElapsed(Timer timer)
	{
		// The timer is single-use; replayStopped creates a new one after each replay.
		timer.stopTimer();
		startNextReplay();
	}

	//  ReplayerListener Interface
	public void isThinking(boolean thinking)
	{
		//
	}

	public void pageCompleted(Object locator)
	{
		//
	}

	public void aboutToStartReplay()
	{
		//
	}

	public void replayStarted()
	{
		// The replayer's error list is captured at start and checked for size when the replay
		// stops.
		_errors = Replayer.getInstance().getReplayErrors();
	}

	public void replayPaused()
	{
		//
	}

	public void replayStopped()
	{
		// A replay that stops because of a cancel is not counted as complete.
		if (!_cancelled) _replays_complete++;
		// A test case counts as failed if any error was recorded during its replay.
		if (_errors.size() > 0) _testcases_failed++;

		_listener.multipleReplayProgressFinish(
			_replays_complete, _total_replays, _testcases_failed);

		// The replay result is kept even after a cancel.
		_replays.add(Replayer.getInstance().getReplay());

		// The 2-second timer calls timeElapsed, which starts the next test case.
		_timer = new Timer(2000L);
		_timer.setListener(this);
		_timer.start();
	}

	// Observable support
	public void addMultipleReplayListener(MultipleReplayListener listener)
	{
		_listener_manger.addTarget(listener);
	}

	public void removeMultipleReplayListener(MultipleReplayListener listener)
	{
		_listener_manger.removeTarget(listener);
	}

	private MethodDispatcher _listener_manger = new MethodDispatcher(MultipleReplayListener.class);
	/**
	 * Events sent to _listener go through the dispatcher created on the line above.
	 */
	protected MultipleReplayListener _listener = (MultipleReplayListener) MethodDispatcher.getImplementation(_listener_manger);
	private TestcaseGroup _group;
	private List<TestcaseGroupItem> _testcases;

	private int _replays_complete;
	private int _current_testcase;
	private int _total_replays;
	private int _testcases_failed = 0;

	private Integer _test_size_limit = null;

	private boolean _cancelled;
	private Timer _timer;

	private List<HTTPTestCaseReplay> _replays;
	private List<com.aldelix.util.Error> _errors;

	/**
	 * Read once, when the class loads; it enables the progress logger and the debug output.
	 */
	public static boolean _debug_progress =
		DebugProperties.getDebugState("MultipleReplayController.progress");
}
