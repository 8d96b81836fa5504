/*
 * Previews locators on a background worker while a replay is active, so the caller does not wait
 * for the highlight. A single instance, created when the class loads, registers as a Replayer
 * listener. It takes the execution context from a stepped browser replay and drops it when replay
 * stops. Callers post locators into an atomic slot, and the worker drains that slot into the
 * context's hiliter preview.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.Debug;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.util.WorkerThread;

import java.util.concurrent.atomic.AtomicReference;

public class ElementHiliterLiveEditQueue extends WorkerThread implements ReplayerListener {

	//////////////////////
	// Singleton Pattern
	//////////////////////
	
	public static ElementHiliterLiveEditQueue getInstance() {
		return INSTANCE;
	}

	private ElementHiliterLiveEditQueue() {
		Replayer.getInstance().addReplayerListener(this);
		// Picks up a replay already in progress at construction, because replayStarted would
		// otherwise arrive only with the next replay.
		if (Replayer.getInstance().isPlaying()) {
			this.replayStarted();
		}
		start();
	}

	///////////////////////////
	// Thread Interface
	///////////////////////////
	
	/**
	 * update visual locator on thread runner
	 * 
	 * @param inLocator locator to locate and hilite on worker thread
	 */
	public void hiliteLocator(ElementLocator inLocator) {
		if (_execution_context == null) {
			// skip updates when no replay is active
			return;
		}
		// Overwrites any locator not yet processed, so only the newest request is previewed: if A,
		// B and C arrive before the worker runs, only C is highlighted.
		_next_locator.set(inLocator);
		receivedWork();
	}

	@Override
	public boolean haveWorkToDo() {
		return (_next_locator.get() != null);
	}

	@Override
	public void doWork() {
		try {
			while (_next_locator.get() != null) {
				try {
					// getAndSet(null) consumes the locator atomically, so a locator posted during
					// the preview refills the slot and the loop handles it next.
					_execution_context.getHiliter().preview(_next_locator.getAndSet(null));
				} catch (TestcaseFailure tf) {
					// A TestcaseFailure from preview only skips to the next request; other
					// exceptions end the loop and are logged below.
					continue;
				}
			}	
		} catch (Exception e) {
			Debug.log.out("ElementHiliterLiveEditQueue.doWork() - unexpected failure", e);
		}
	}
	
	///////////////////////////
	// Replayer Listener calls
	///////////////////////////
	
	@Override
	public void replayStopped() {
		_execution_context = null;
	}

	@Override
	public void replayStarted() {
		// Only stepped browser virtual users supply a context; for other users the field keeps its
		// previous value.
		if (Replayer.getInstance().getVirtualUser() instanceof SteppedBrowserVirtualUser) {
			_execution_context = ((SteppedBrowserVirtualUser)Replayer.getInstance().getVirtualUser()).getExecutionContext();
		}
	}

	@Override
	public void aboutToStartReplay() {
	}

	@Override
	public void replayPaused() {
	}

	@Override
	public void isThinking(boolean inIsThinking) {
	}

	@Override
	public void pageCompleted(Object inPage) {
	}

	/////////////////
	// Implementation
	/////////////////
	
	/**
	 * execution context of the active replay, null when not replaying
	 */
	private SteppedTestcaseExecutionContext _execution_context = null;

	private AtomicReference<ElementLocator> _next_locator = new AtomicReference<ElementLocator>();

	/**
	 * singleton instance
	 */
	private static ElementHiliterLiveEditQueue INSTANCE = new ElementHiliterLiveEditQueue();

}
