/*
 * Records a session in a real browser as a stepped testcase. The shared recorder launches the
 * chosen browser at the start URL with a recording extension. A receiver registered in the
 * constructor parses each incoming browser event and, while recording is on, passes it to a
 * testcase builder. setRecording(true) creates a fresh builder, launches the browser and notifies
 * started; setRecording(false), or the user closing the browser when monitoring is enabled,
 * finishes the builder, closes the browser and notifies stopped. The browser must be set again
 * before each recording, because closing clears it.
 */
package com.dalvinia.realbrowsers.recording;

import com.aldelix.browser.Browser;
import com.aldelix.browser.Chrome;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.RecordingHealth;
import com.aldelix.trainer.recorder.iConnectionMonitor;
import com.aldelix.trainer.recorder.iRecorder;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.realbrowsers.RBIMessageResponse;
import com.dalvinia.realbrowsers.RBIMessageType;
import com.dalvinia.realbrowsers.RealBrowserIntegration;
import com.dalvinia.realbrowsers.RealBrowserMessageHandler;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseListener;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseMonitor;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.IOException;

public class RealBrowserRecorder implements iRecorder {
	/**
	 * Browser events reach this object only through the receiver registered here, so every
	 * constructed recorder gets its own listener on the integration.
	 */
	public RealBrowserRecorder() {
		_recording_activity_monitor = new RealBrowserConnectionMonitor();
		RealBrowserIntegration.getInstance().addListener(RBIMessageType.BrowserEvent, new BrowserEventReceiver());
	}

	public iConnectionMonitor getMonitor() {
		return _recording_activity_monitor;
	}

	/**
	 * The builder is replaced on every start, so a testcase from an earlier recording is no longer
	 * returned by getTestcase after the next start.
	 */
	protected void start() {
		_testcase_builder = new RealBrowserTestcaseBuilder();
		_is_recording = true;
		UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_RECORD_RB);
		// Launch failures clear the recording flag and close the browser, which notifies stopped,
		// before being rethrown; the started notification is skipped.
		try {
			launchBrowser();
		} catch (RuntimeException e) {
			_is_recording = false;
			closeBrowser();
			throw e;
		}
		_listener.started();
	}

	private void launchBrowser() {
		// With no browser set, start still marks recording on and notifies started, but nothing is
		// launched.
		if (_browser == null)
			return;
		BrowserContext context = new BrowserContext();
		context.setReplayMode(ReplayMode.UNATTENDED);
		context.setRecordingExtensionPath(Chrome.getBrowserExtensionLocation());

		// The context asks for unattended replay and loads the extension that reports browser
		// events back to the receiver.
		_instance = _browser.getBrowserInstance(context);

		try {
			_instance.getDriver().get(_start_url);
		} catch (TestcaseFailure e) {
			throw new RuntimeException("Unable to launch the browser for recording.", e);
		}

		// Only when the monitor is enabled does closing the browser by hand stop the recording;
		// otherwise the recorder stays on until told to stop.
		if (SystemProperties.getInstance().isRBBrowserMonitorEnabled()) {
			_browser_monitor = _instance.getCloseMonitor();
			_browser_monitor.addBrowserInstanceCloseListener(new BrowserInstanceCloseListener() {
				public void browserClosed(boolean external) {
					// Internal closes are skipped because closeBrowser tells the monitor first,
					// which keeps stop from running twice.
					if (external)
						stop();
				}
			});
		}
	}

	protected void stop() {
		// The guard keeps a second stop from finishing the builder again and avoids touching a
		// builder that was never created.
		if (_is_recording)
			_testcase_builder.finishRecording();
		_is_recording = false;
		closeBrowser();
	}

	/**
	 * This runs on every stop, even when nothing was launched, so listeners get stopped on each
	 * call.
	 */
	private void closeBrowser() {
		if (_browser_monitor != null) {
			_browser_monitor.closingInternally();
			_browser_monitor = null;
		}
		// Clearing the browser means the next start launches nothing until setBrowser is called
		// again.
		_browser = null;

		if (_instance != null) {
			_instance.close();
			_instance = null;
		}
		_listener.stopped();
	}

	public boolean getRecording() {
		return _is_recording;
	}

	public RecordingHealth getRecordingHealthInfo() {
		return _recording_health;
	}

	public Browser getBrowser() {
		return _browser;
	}

	public void setBrowser(Browser b) {
		_browser = b;
	}

	public void setRecordingStartUrl(String u) {
		_start_url = u;
	}

	public void setRecording(boolean r) {
		if (r) {
			if (_is_recording)
				throw new IllegalStateException("Recorder is already started");
			// A second start while recording is rejected above, but stop has no such check and may
			// be called at any time.
			start();
		} else {
			stop();
		}
	}

	/**
	 * Returns null until the first start; after a stop it still returns the testcase that was just
	 * finished.
	 */
	public SteppedTestcase getTestcase() {
		if (_testcase_builder == null)
			return null;
		return _testcase_builder.getTestcase();
	}

	public void setRepository(Repository r) {
		_repository = r;
	}

	public Repository getRepository() {
		return _repository;
	}

	public String getRecorderURL() {
		return _recording_url;
	}

	public void setRecorderURL(String u) {
		_recording_url = u;
	}

	/**
	 * Synchronized so events from the receiver are added to the builder one at a time.
	 */
	public synchronized void processEvent(RecordedBrowserEvent e) {
		_testcase_builder.processEvent(e);
	}

	private static RealBrowserRecorder INSTANCE;

	public static synchronized RealBrowserRecorder getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RealBrowserRecorder();
			// This debug mode starts recording at once, before any browser is set, so it only
			// collects events.
			if (_debug_recorder_without_ui)
				INSTANCE.start();
		}
		return INSTANCE;
	}

	public void addListener(RealBrowserRecorderListener l) {
		_listener_manager.addTarget(l);
	}

	private boolean _is_recording = false;
	private Browser _browser;
	private BrowserInstance _instance;
	private BrowserInstanceCloseMonitor _browser_monitor;
	private String _start_url;
	private Repository _repository;
	private String _recording_url;
	private iConnectionMonitor _recording_activity_monitor;
	private RealBrowserTestcaseBuilder _testcase_builder;
	private RecordingHealth _recording_health = new RecordingHealth();

	// Listener support
	private final MethodDispatcher _listener_manager = new ConcurrentMethodDispatcher(RealBrowserRecorderListener.class);
	/**
	 * started and stopped are called through this object to reach the listeners added by
	 * addListener.
	 */
	private final RealBrowserRecorderListener _listener = (RealBrowserRecorderListener) MethodDispatcher.getImplementation(_listener_manager);

	class BrowserEventReceiver implements RealBrowserMessageHandler {
		public RBIMessageResponse processEvent(String source_id, String event_nv_text) {
			if (_debug_events)
				Debug.log.out("BrowserEventReceiver.processEvent():\n" + event_nv_text);

			// The flag is set for any message received, including ones that fail to parse or
			// arrive while not recording.
			if (!_recording_health.getHealthFlags().contains(RecordingHealth.Flags.ANY_TRAFFIC_RECORDED))
				_recording_health.getHealthFlags().add(RecordingHealth.Flags.ANY_TRAFFIC_RECORDED);

			RecordedBrowserEvent event;
			try {
				event = RecordedBrowserEvent.parseEvent(event_nv_text);
			} catch (IOException e) {
				Debug.log.out("BrowserEventReceiver.processEvent() cannot parse the event: \n" + event_nv_text + "\n", e);
				return new RBIMessageResponse("FAIL");
			}

			// Events that arrive while not recording are parsed and acknowledged with OK but
			// dropped.
			if (_is_recording) {
				RealBrowserRecorder.this.processEvent(event);
			}
			return new RBIMessageResponse("OK");
		}
	}

	/*
	 * Development settings
	 */
	protected static boolean _debug_events = DebugProperties.getDebugState("RealBrowserRecorder.events");
	/**
	 * Both flags are read once, when the class loads.
	 */
	protected static boolean _debug_recorder_without_ui = DebugProperties.getDebugState("RealBrowserRecorder.debug_without_ui");
}
