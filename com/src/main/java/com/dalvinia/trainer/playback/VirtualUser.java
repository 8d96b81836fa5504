/*
 * Plays one HTTP testcase page by page as a simulated user, with all playback work driven from its
 * own I/O runner thread. play() schedules startPage(), which hands URLs to playURL(). playURL()
 * resolves the host and URL, either through datasources or from the recorded request, takes a
 * connection handler from the pool and sends the request. The pool reports back through the
 * listener callbacks. responseCompleted() runs processors, validators and extractors, returns the
 * handler and calls urlCompleted(), which keeps calling playPage() until the page is done; then
 * come think time, the next page, a loop restart or the end of the testcase. BC repeat delay,
 * think time and page refresh all wait on one timed wakeup(), which tells them apart by the shared
 * flags _startup_delay, _page_delay_in_progress and _page_restart_parameters.
 */
package com.dalvinia.trainer.playback;

import com.aldelix.net.WebPage;
import com.aldelix.param.DatasetExhaustedError;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.UnresolvableFieldError;
import com.aldelix.trainer.model.ExtractionError;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.trainer.model.ServerTestAccessDeniedError;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.VUOutOfDataError;
import com.aldelix.trainer.model.ValidationError;
import com.aldelix.util.BaseLogger;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.net.ClientConnectionAbandonedError;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.hostname.CachingResolver;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.AuthenticationStateRegistry;
import com.dalvinia.net.http.auth.IdentitySupplier;
import com.dalvinia.net.http.auth.ProtectionDomainAuthenticationRegistry;
import com.dalvinia.net.http.auth.UncachedAuthenticationStateRegistry;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.filter.HeaderValueFilter;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerAccessDeniedException;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.parsing.FilterAssembler;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.processor.TransactionProcessorList;
import com.dalvinia.net.http.userstate.ContextualUserStateAdapter;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.net.http.userstate.IContextualUserState;
import com.dalvinia.net.http.userstate.LayeredUserState;
import com.dalvinia.net.http.userstate.SyntheticUserState;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.net.http.validator.HttpValidatorList;
import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.ConnectionFeedbackListener;
import com.dalvinia.net.io.DefaultConnectionFeedbackListener;
import com.dalvinia.net.io.IOChannelHandler;
import com.dalvinia.net.io.IOChannelRunnerErrorHandler;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.trainer.model.testarchive.ArchivedVU;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.url.TransactionProtocolSource;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;
import com.dalvinia.trainer.playback.fields.parsers.HttpUrlFieldParser;
import com.dalvinia.util.Duration;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.SoftwareError;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Map;

/**
 * A virtual user that plays a testcase (play() & stop()) on its own I/O runner thread.
 */

final public class VirtualUser implements IVirtualUser, ConnectionListener, TransactionListener,
                                          ScheduledWakeupTarget, IOChannelRunnerErrorHandler
{
	/**
	 * Constructor.  Creates the user with a fresh {@link UserState} and layers the given global
	 * state beneath it.
	 *
	 * @param group the group this user belongs to
	 * @param context the user context
	 * @param provider data for use during playback.
	 * @param set_def definition of the metric set for this user.
	 * @param accumulator Metric accumulator for recording results.
	 * @param initialState the global state used during playback.
	 */

	public VirtualUser(VUGroup group,
	                   UserContext context,
	                   ParameterProvider provider,
	                   ProfileEntryMetricSetDefinition set_def,
	                   VUMetricsAccumulator accumulator,
	                   IContextualUserState initialState)
	{
		// Delegates with a fresh UserState, then keeps the given state as the last layer used by
		// constructUserStateFor; through the other constructor _global_state stays null.
		this(group, context, provider, set_def, accumulator, new UserState());
		_global_state = initialState;
	}


	/**
	 * Wires the user together in a fixed order: the state, the connection pool with its
	 * authentication registry, the BCState and the listeners must all exist before reset() runs.
	 * The I/O thread is started only after the user has been registered with its group.
	 */
	public VirtualUser(VUGroup group,
	                   UserContext context,
	                   ParameterProvider provider,
	                   ProfileEntryMetricSetDefinition set_def,
	                   VUMetricsAccumulator accumulator,
	                   UserState state)
	{
		_set_def = set_def;

		_state = state;

		// The provider is read back through _state in playURL when a Host header filter names a
		// parameter ID.
		_state.setParameterProvider(provider);
		_user_context = context;
		_accumulator = accumulator;
		// The profile entry's testcase must be an HTTPTestCase; any other type fails this cast and
		// the user is never built.
		_testcase = (HTTPTestCase) set_def.getProfileEntry().getITestcase();
		_user_group = group;
		_state.setFileContentProvider(_user_group.getFileContentProvider());

		// checkCurrentThread and isCurrentThread compare callers against this runner's worker
		// thread. Because the thread is not a daemon, a running user keeps the JVM alive.
		_io_runner = new UserIORunner(this);
		_io_runner.setDaemon(false);
		_io_runner.setPriority(DEFAULT_VU_PRIORITY);

		// Server connection handler pool

		_connection_handler_pool = new ServerConnectionHandlerPool(_io_runner, _user_context.getNetworkContext(), this, _state);
		// Transaction events from every pooled handler are delivered to this object's
		// TransactionListener methods: requestStarted, responseCompleted, transactionFailure and
		// the rest.
		_connection_handler_pool.setTransactionListener(this);
		_connection_handler_pool.setDynamicRedirectSupport(_user_context.getDynamicRedirectSupport());

		// Authentication

		AuthenticationStateRegistry authContext = createServerAuthenticationState();

		// May be null, when datasource playback is off or the testcase has no identities.
		_connection_handler_pool.setServerAuthenticationRegistry(authContext);

		_bc_state = new BCState(_set_def, _user_context.getReplayContext(), accumulator);

		// Add known event listeners

		addVUEventListener(_bc_state);               // BCState tracks the user's current position
		// Every listener added here receives each call made on _event_listener and is also
		// registered as an error listener on the accumulator.
		addVUEventListener(new VUEVtoPPadapter(provider));

		// Clears resources and rewinds BCState to the first page, so the first play() starts from
		// a clean position.
		reset();

		// Start work thread

		_io_runner.setErrorHandler(this);

		// Registration happens before start(), so the group knows about the user before its thread
		// can run.
		_user_group.addVU(this);

		_io_runner.start();
	}

	/**
	 * Builds an authentication registry only when datasource playback is enabled and the testcase
	 * defines identities; otherwise it returns null. Speculative authentication selects the
	 * protection-domain registry, and any other setting selects the uncached one. Both registries
	 * draw on the same IdentitySupplier.
	 */
	private AuthenticationStateRegistry createServerAuthenticationState()
	{
		AuthenticationStateRegistry authContext = null;

		Map identities = _testcase.getIdentities();

		if (   !SystemProperties.getInstance().getVirtualUserRunWithDatasources()
		    || identities.isEmpty())
		{
			return null;
		}

		IdentitySupplier supplier = new IdentitySupplier(identities);

		if (_testcase.useSpeculativeAuthentication())
		{
			authContext = new ProtectionDomainAuthenticationRegistry(supplier);
		}
		else
		{
			authContext = new UncachedAuthenticationStateRegistry(supplier);
		}

		return authContext;
	}

	/**
	 * Returns the title and URL of the current testcase step.
	 *
	 * @return The step description
	 */

	public String getCurrentStepDescription()
	{
		// Builds "title (url)" from the current page; for a page titled Login whose URL is /login
		// the result is "Login (/login)".
		return (_testcase.getTitle(getCurrentTestcaseStep()) + " (" +
		        getCurrentTestcaseStep().getURL() + ")");
	}

	/**
	 * Returns the testcase this user is playing.
	 *
	 * @return The playing testcase
	 */

	public ITestcase getTestCase()
	{
		return _testcase;
	}

	/**
	 * Set the user context to use.
	 *
	 * @param user_context new context value
	 */

	public void setUserContext(UserContext user_context)
	{
		// The replacement context takes effect for the next decisions that read _user_context.
		_user_context = user_context;

		// Restart a pending repeat delay immediately.

		if (   (_repeats > 0)
		    && (_startup_delay > 0))
		{
			// When a BC repeat delay is pending (the user has repeated at least once and
			// _startup_delay is still positive), a wakeup is scheduled for now.
			// wakeupFromBcStartup then ends the delay and applies the new context's play mode at
			// once.
			_io_runner.scheduleWakeup(System.currentTimeMillis(), this);
		}
	}

	/**
	 * return the user context
	 */

	public UserContext getUserContext()
	{
		return _user_context;
	}

	/**
	 * return the User's {@link BCState}.
	 */

	public BCState getBCState()
	{
		return _bc_state;
	}

	/**
	 * return the User's {@link UserState}.
	 */

	public UserState getUserState()
	{
		return _state;
	}

	/**
	 * Sets the amount of time to wait before starting the businesscycle.  This may only be changed
	 * while the user is idle following construction or stop(); otherwise an
	 * IllegalStateException is thrown.
	 */

	public void setStartupDelay(long delay)     //INTERFACE
	{
		// _new_user is true after construction and after stop(), and becomes false when startPage
		// first reports the user as started.
		if (!_new_user)
		{
			throw new IllegalStateException("Cannot change startup delay on an active user (delay=" + delay + ")");
		}

		_startup_delay = delay;
	}

	/**
	 * Plays all pending transactions.
	 */

	public void play()     // INTERFACE
	{
		if (_debug_progress)
		{
			Debug.log.out("VirtualUser.play()");
		}

		// A user that is neither stopped nor paused is already playing, so play() only cuts short
		// any pending timed wait.
		if (!(_stop | _paused))
		{
			abortThinkTime();     // Wakes the user immediately.

			return;
		}

		// Both flags are cleared before scheduling so the work that follows sees a running user.
		// With a startup delay, the wakeup goes to wakeup() and then wakeupFromBcStartup.
		// Otherwise an anonymous target calls startPage() on the runner thread, which startPage's
		// checkCurrentThread expects.
		_stop = false;
		_paused = false;

		// Re-initialize trace system

		initializeTraceLogger();

		// If a delay between business cycles is configured, schedule a callback to start
		// the next run.

		if (!rescheduleForStartupDelay())
		{
			// Not running on a timer.  Schedule startPage() but do not run it directly.

			_io_runner.scheduleWakeup(System.currentTimeMillis(),
			                          new ScheduledWakeupTarget()
			                          {
				                          public void wakeup()
				                          {
					                          startPage();
				                          }
			                          });
		}
	}

	private void initializeTraceLogger()
	{
		// A trace logger exists only while an archive is set. Any previous logger is unregistered
		// first, so repeated play() calls leave exactly one VUTraceLogger receiving events.
		if (_archive == null)
		{
			// Testarchive not enabled, no logging.

			return;
		}

		if (_trace_logger != null)
		{
			removeVUEventListener(_trace_logger);
		}

		_trace_logger = new VUTraceLogger(VirtualUser.this, _archive);

		addVUEventListener(_trace_logger);
	}

	/**
	 * Runs one page, then pauses the user.
	 */

	public void step()
	{
		if (_debug_progress)
		{
			Debug.log.out("VirtualUser.step()");
		}

		// SINGLE_PAGE mode makes pageCompleted pause the user after this page. A paused user is
		// resumed through play(); a running one continues with playPage() directly.
		_user_context.setPlayMode(PlayMode.SINGLE_PAGE);

		if (_paused)
		{
			play();
		}
		else
		{
			playPage();
		}
	}

	/**
	 * Causes the VU to stop executing when the current transaction is finished.  Does NOT
	 * terminate outstanding connections or requests.
	 */

	public void pause()
	{
		if (_debug_progress)
		{
			Debug.log.out("VirtualUser.pause()");
		}

		// In SINGLE_URL mode, the checkPause in urlCompleted sets _paused after the current URL
		// finishes. That ends the playPage loop, and checkEnableParallelPlay also refuses to turn
		// parallel play on.
		_user_context.setPlayMode(PlayMode.SINGLE_URL);
	}

	public void checkCurrentThread()
	{
		// The flag is static and is set after the first mismatch, so only one warning is logged
		// across all users. The call itself goes ahead either way.
		if (!_has_warned_thread_identity)
		{
			if (!isCurrentThread())
			{
				Debug.log.out("VirtualUser: Someone called into me from the wrong thread."
				              + "  This warning will only appear once in any running instance"
				              + " of Load Tester. - ",
				              new Exception());

				_has_warned_thread_identity = true;
			}
		}
	}

	public boolean isCurrentThread()
	{
		return _io_runner.inWorker();
	}

	/**
	 * Stops all running transactions and resets the testcase to the first URL.
	 */

	public void stop()
	{
		// stop() is idempotent. Connections are closed while _stop is still false, so failure
		// callbacks raised by the close still reach the listeners and recycle their handlers,
		// while _in_reset keeps those callbacks from continuing the page.
		if (_stop)
		{
			return;
		}

		// Stop all I/O and put self to sleep.

		closeConnections(false);
		_stop = true;

		if (_bc_state.isBcInProgress())
		{
			// _stop is already true here, so finishTestcase reports the aborted business cycle but
			// schedules no repeat delay, and its own possible stop() call returns at once.
			finishTestcase(false);
		}

		_event_listener.stop();

		// userStopped is reported only when a matching userStarted was reported, which is what
		// clearing _new_user records.
		if (   (_accumulator != null)
		    && (!_new_user))
		{
			_accumulator.userStopped(_set_def.getSetId());
		}

		if (_debug_progress)
		{
			Debug.log.out("VirtualUser.stop()");
		}

		reset();

		// Marking the user as new again allows setStartupDelay, and makes the next startPage
		// report the start again.
		_new_user = true;
	}

	/**
	 * Return true if this user has been stopped.
	 */

	public boolean isStopped()
	{
		return (_stop);
	}

	/**
	 * @see IVirtualUser
	 */

	public StackTraceElement[] getStackTrace()
	{
		return _io_runner.getStackTrace();
	}

	/**
	 * Resets user resources and changes the current testcase step to the first step in the
	 * testcase.
	 */

	public void reset()
	{
		// Whether user state, connections and authentication are cleared depends on the testcase's
		// keep-after-testcase setting. BCState is always rewound to the first page.
		resetResources(!_testcase.isKeepUserStateAfterTestcase());

		_bc_state.reset();
	}

	private void resetForNextLoop()
	{
		// Same as reset() but uses the keep-after-loop setting and rewinds BCState only to the
		// loop's first page.
		resetResources(!_testcase.isKeepUserStateAfterLoop());

		_bc_state.resetLoopFromPage(_bc_state.getFirstPageInLoopIndex());
	}

	private void resetResources(boolean resetState)
	{
		if (_debug_progress)
		{
			Debug.log.out("VirtualUser.reset()");
		}

		// When resetState is false, variables, open connections and authentication state carry
		// over; only the think-time flag below is cleared.
		if (resetState)
		{
			_state.reset();
			// With handler caching enabled, cached handlers survive this close.
			closeConnections(SERVER_CONNECTION_HANDLER_CACHING);
			_connection_handler_pool.resetAuthenticationState();
		}

		_page_delay_in_progress = false;
	}

	/**
	 * Closes the pool's handlers under the _in_reset guard. A nested call while a close is already
	 * running is refused with a state dump. _in_reset is cleared in finally, so an exception from
	 * closeAll does not leave the user marked as resetting. Afterwards BCState is asked for URLs
	 * still active, limited to DIAG_CT_TX_LIMIT entries, and any report is logged.
	 */
	private void closeConnections(boolean keepCachedHandlers)
	{
		if (_connection_handler_pool == null)
		{
			return;
		}

		if (_in_reset)
		{
			dumpState(new IllegalStateException("VirtualUser.closeConnections() - already performing reset"));

			return;
		}

		try
		{
			_in_reset = true;
			_connection_handler_pool.closeAll(keepCachedHandlers);
		}
		finally
		{
			_in_reset = false;
		}

		final String invariantResult =
			_bc_state.diagnoseActiveUrls("VirtualUser.closeConnections() - returning"
			                             + " with active transactions", DIAG_CT_TX_LIMIT);

		if (invariantResult != null)
		{
			Debug.log.out(invariantResult);
		}
	}

	public void refreshCurrentTransaction(HttpTransaction txn,
	                                      ServerConnectionHandler handler,
	                                      int delay,
	                                      Duration.Unit delay_units,
	                                      boolean block_remaining_urls,
	                                      boolean reload_all_urls)
	{
		// The URL index is looked up from the handler before the transaction is completed.
		int handlerTxnIndex =
			_bc_state.lookupTransactionIndex(handler);

		// In SINGLE_URL mode the transaction is simply queued for retry, with no delay.
		_bc_state.completeTransaction(txn, handler, TransactionTerminationState.SUCCESS);

		// In single URL mode, just clear the UrlState for the txn and retry it later.

		if (_user_context.getPlayMode() == PlayMode.SINGLE_URL)
		{
			_bc_state.retryTransaction(handlerTxnIndex);

			return;
		}

		// The wait is delay times the unit's milliseconds; for example, 5 units of 1000 ms gives
		// now plus 5000.
		long waitUntil =
			System.currentTimeMillis()
			+ (delay * delay_units.getMilliSeconds());

		// The URL is marked not completed so the page cannot finish while the refresh is pending.
		// The stored command is later consumed by wakeupFromPageRefresh when this wakeup fires.
		_bc_state.markCompleted(handlerTxnIndex, false);

		assert _bc_state.isUrlStarted(handlerTxnIndex);

		_page_restart_parameters =
			new PageRefreshCommand(txn, block_remaining_urls, reload_all_urls);

		_io_runner.scheduleWakeup(waitUntil, this);
	}

	/**
	 * Begins playing the first url in the testcase.
	 */

	/*
	 * THREADING: called on work thread only
	 */

	private void startPage()
	{
		checkCurrentThread();

		// If starting from standby mode, notify observer that the user is now an active
		// entity.

		assert _startup_delay <= 0;

		// Reporting the user start comes first, so the accumulator sees userStarted before any
		// business cycle or page event.
		checkUserStartNotified();

		// A page that has ended or is already under way is handled by continuePageInProgress, so
		// startPage only begins fresh pages.
		if (_stop
		    || continuePageInProgress())
		{
			return;
		}

		if (!_bc_state.isBcInProgress())
		{
			_event_listener.bcStarted();
		}

		int this_page_index = _bc_state.getCurrentPageIndex();

		// loopStarted fires only when the page index lies between the loop's first and last pages,
		// as tested by Utils.checkBoundries, and no loop pass is already in progress.
		if (   Utils.checkBoundries(_bc_state.getFirstPageInLoopIndex(),
		                            this_page_index,
		                            _bc_state.getLastPageInLoopIndex())
		    && (!_bc_state.isBcLoopInProgress()))
		{
			_event_listener.loopStarted();
		}

		_event_listener.pageStarted(this_page_index);

		WebPage step = _testcase.getPage(this_page_index);

		// The index of the page's main transaction; checkEnableParallelPlay watches it to decide
		// when parallel play may begin.
		_page_url_index = step.findPageTransaction();

		_play_parallel = false;

		try
		{
			// Only the first URL is started here; the remaining URLs are started by playPage as
			// responses complete. A PlayUrlException means finishTestcase has already run.
			playURL(step, 0);
		}
		catch (PlayUrlException e)
		{
			return;
		}

		return;
	}

	/**
	 * Returns true when it handled the step: an ended page moves to the next page, and a started
	 * page resumes with playPage. Returns false only for a page not yet started, which startPage
	 * then begins itself.
	 */
	private boolean continuePageInProgress()
	{
		// Determine what to do next

		if (_bc_state.isPageEnded())
		{
			// Start the next page

			startNextPage();

			return true;
		}

		if (_bc_state.isPageStarted())
		{
			// Continue with the rest of the page.

			playPage();

			return true;
		}

		return false;
	}

	private boolean rescheduleForStartupDelay()
	{
		// Returns false when no delay is set; otherwise schedules wakeup() after the delay, which
		// goes through wakeupFromBcStartup.
		if (_startup_delay <= 0)
		{
			return false;
		}

		_io_runner.scheduleWakeup(System.currentTimeMillis() + _startup_delay,
		                          this);

		if (_debug_progress)
		{
			Debug.log.out("VirtualUser.rescheduleForStartupDelay()"
			              + " - waiting " + _startup_delay + "ms for startup delay");
		}

		return true;
	}

	private void checkUserStartNotified()
	{
		// Fires at most once per start of the user, because _new_user is cleared here and set
		// again only by stop().
		if (_new_user)
		{
			if (_accumulator != null)
			{
				_accumulator.userStarted(_set_def.getSetId());
			}

			_new_user = false;

			_event_listener.started();
		}
	}

	/**
	 * Starts the next page in the testcase when the current page completes, resets to the first page
	 * if the testcase has been completed.
	 */

	private void startNextPage()
	{
		if (_stop)
		{
			return;
		}

		_play_parallel = false;

		// At the last page of a configured loop that may be re-entered, only the loop's pages are
		// rewound and the repeat count is increased.
		if (shouldRestartAtFirstPageInLoop())
		{
			resetForNextLoop();

			++_repeats;
		}
		else
		{
			// Example: with 3 pages and the current index at 2, next is 3, which is not below the
			// size. The testcase then restarts at page 0 if the play mode allows it; otherwise the
			// user stops.
			int next = _bc_state.getCurrentPageIndex() + 1;

			if (next < _testcase.getCompositeSize())
			{
				_bc_state.gotoPage(next);
			}
			else if (_user_context.getPlayMode().allowTestcaseRestart())
			{
				_bc_state.reset();
			}
			else
			{
				stop();

				return;
			}
		}

		startPage();
	}

	/**
	 * All four conditions must hold: looping is configured, the play mode allows it (given whether
	 * the loop ends on its own), the current page is the loop's last page, and BCState accepts
	 * another pass for the current user state.
	 */
	private boolean shouldRestartAtFirstPageInLoop()
	{
		return (_bc_state.isLoopingConfigured()
			&& (_user_context.getPlayMode().allowTestcaseLooping(_bc_state.hasSelfTerminatingLoopConfigured()))
			&& (_bc_state.getCurrentPageIndex()
				== _bc_state.getLastPageInLoopIndex())
			&& _bc_state.canEnterBcLoop(_state));
	}

	/**
	 * True only for a loop with no self-termination that the user is currently inside and that the
	 * play mode lets run; such a user repeats until stopped.
	 */
	public boolean isLoopingUntilStopped()
	{
		return (_bc_state.isLoopingConfigured()
			&& _bc_state.isPageWithinBcLoop()
			&& !_bc_state.hasSelfTerminatingLoopConfigured()
			&& _user_context.getPlayMode().allowTestcaseLooping(false));
	}

	/**
	 * Starts playing a page (all urls that may occur in parallel.)
	 */

	/*
	 * THREADING: This method will only be called on the thread for this virtual user.  It should not
	 * be called from the constructor.
	 */

	private void playPage()
	{
		// Returns early while stopped or while connections are being reset, so that close-time
		// callbacks never start new requests.
		if (_stop | _in_reset)
		{
			return;
		}

		checkCurrentThread();

		// Resume current page

		if (_bc_state.isPageComplete())
		{
			// pageCompleted returns true only when think time was skipped, in which case the next
			// page starts now; otherwise a scheduled wakeup moves on later.
			if (pageCompleted(PAGE_DELAY_USE_DEFAULT_THINK_TIME))
			{
				startNextPage();
			}

			return;
		}

		checkEnableParallelPlay(_user_context.getParallelMode());

		// Start all un-started urls.

		int cnt = 0;

		// URLs already started are skipped. playURL returns false for a URL whose prerequisites
		// are incomplete or that has no handler, and it is retried on a later pass. In sequential
		// play the loop stops after the first URL it starts; in parallel play it keeps going until
		// the page is exhausted or the user pauses.
		WebPage step = getCurrentTestcaseStep();

		for (int url = 0;
		     (url < step.getCompositeSize())
		     && !_paused;
		     url++)
		{
			if (_bc_state.isUrlStarted(url))
			{
				continue;
			}

			try
			{
				if (playURL(step, url))
				{
					cnt++;

					if (_play_parallel)
					{
						// Pause parallel execution if step mode is active

						checkPause(PlayMode.SINGLE_URL);
					}
					else
					{
						break;
					}
				}
			}
			catch (PlayUrlException e)
			{
				break;
			}
		}

		if (_debug_progress)
		{
			Debug.log.out("VirtualUser.playPage()"
			              + " - started " + cnt + " urls");
		}
	}

	/**
	 * Turns parallel play on at most once per page, and only when the given setting equals the
	 * context's parallel mode and the mode is not SINGLE_URL. The return value is true only when
	 * this call enabled it, because an already-enabled state returns false at the first test.
	 */
	private boolean checkEnableParallelPlay(int setting)
	{
		// Handle events from a parallelized base URL.

		if (_play_parallel
		    || (setting != _user_context.getParallelMode())
		    || (_user_context.getPlayMode() == PlayMode.SINGLE_URL))
		{
			// Auto-parallelization already enabled or alternate event found.

			return false;
		}

		// Setting 1 waits for the main page transaction to complete, and setting 2 waits only for
		// it to start; any other value leaves play sequential.
		switch (setting)
		{
			case 1:     // Parallel once the page URL has completed
			{
				if (_bc_state.isUrlComplete(_page_url_index))
				{
					_play_parallel = true;
				}

				break;
			}

			case 2:     // Parallel once the page URL has started
			{
				if (_bc_state.isUrlStarted(_page_url_index))
				{
					_play_parallel = true;
				}

				break;
			}
		}

		return _play_parallel;
	}

	/**
	 * Reports the page end, plus the loop end when this is the loop's last page. It then decides
	 * whether to finish the testcase, pause, or think before the next page. It returns true only
	 * when the caller should start the next page immediately.
	 */
	private boolean pageCompleted(int delay)
	{
		checkCurrentThread();

		int this_page_index = _bc_state.getCurrentPageIndex();

		_event_listener.pageEnded(this_page_index, true);

		if (this_page_index == _bc_state.getLastPageInLoopIndex())
		{
			_event_listener.loopEnded(true);
		}

		// Handle passage of the end of page boundary

		if (_bc_state.isLastPage())
		{
			// When looping back, the BC repeat delay replaces the page's think time unless the
			// caller passed an explicit delay. For example, a configured repeat delay of 200 ms
			// becomes 1000 ms.
			if (shouldRestartAtFirstPageInLoop())
			{
				// Use the BC repeat delay as think time

				if (delay == PAGE_DELAY_USE_DEFAULT_THINK_TIME)
				{
					delay = getNextBcRepeatDelayMs();
				}
			}
			else
			{
				// Testcase complete

				finishTestcase(true);

				return false;
			}
		}

		// Pause here in single-page mode

		checkPause(PlayMode.SINGLE_PAGE);

		// A pause set by the SINGLE_PAGE check above holds the user here; a later play() or step()
		// resumes it.
		if (_paused)
		{
			return false;
		}

		return performPageThinkTime(delay);
	}

	/**
	 * Computes think time, returns true if thinking should be skipped.
	 */

	private boolean performPageThinkTime(int delay)
	{
		// Returns false without scheduling when a think time is already running, so one page end
		// never schedules two wakeups.
		if (_page_delay_in_progress)
		{
			return false;
		}

		// Compute think time

		long think_time;

		// The generator turns the page's recorded delay into a think time.
		if (delay == PAGE_DELAY_USE_DEFAULT_THINK_TIME)
		{
			think_time = _user_context.getThinkTimeGenerator().getThinkTime(getCurrentTestcaseStep()
			                                                                .getTimeDelay());
		}
		else
		{
			think_time = delay;
		}

		// Think times of 100ms or less are skipped.

		if (think_time <= 100)
		{
			// For example, 80 ms returns true and the next page starts at once, while 2500 ms
			// schedules wakeupFromPageDelay for 2500 ms from now.
			return true;
		}

		_page_delay_in_progress = true;
		_page_delay_wakeup_time = System.currentTimeMillis() + think_time;

		_io_runner.scheduleWakeup(_page_delay_wakeup_time,
		                          this);

		if (_debug_progress)
		{
			Debug.log.out("VirtualUser.performPageThinkTime()"
			              + " - starting think time of " + think_time + "ms");
		}

		_event_listener.thinking(true);

		return false;
	}

	public boolean isThinking()
	{
		return _page_delay_in_progress;
	}

	public long getThinkWakeupTime()
	{
		return _page_delay_wakeup_time;
	}

	public void abortThinkTime()
	{
		if (_debug_progress)
		{
			Debug.log.out(("VirtualUser.abortThinkTime()"
			               + " - "));
		}

		// The pending wakeup is cancelled and wakeup() is called on the calling thread. It ends
		// whichever wait its flags show; with no wait pending it does nothing.
		_io_runner.cancelWakeup();

		wakeup();                                              // Invoke the timed-wakeup directly.
	}

	/**
	 * Closes out the business cycle: reports an unfinished page and loop as failed, counts the
	 * repeat, closes connections and optionally resets the hostname cache. It then either stops
	 * the user or schedules the BC repeat delay, whose wakeup goes through wakeupFromBcStartup.
	 */
	private void finishTestcase(boolean successful)
	{
		// Handle an incomplete page, if present.

		if (!_bc_state.isPageEnded())
		{
			// A pending refresh is cancelled so its later wakeup does not replay a transaction on
			// a finished page.
			cancelPageRefresh();
			_event_listener.pageEnded(_bc_state.getCurrentPageIndex(), false);
		}

		if (_bc_state.isBcLoopInProgress())
		{
			_event_listener.loopEnded(false);
		}

		_repeats++;
		closeConnections(SERVER_CONNECTION_HANDLER_CACHING);

		if (_user_context.getResetHostnameCacheOnBcRepeat())
		{
			// Only a resolver of type CachingResolver can be reset; any other resolver throws
			// ClassCastException here, which is logged and otherwise ignored.
			try
			{
				((CachingResolver) _user_context.getNetworkContext().getHostnameResolver()).reset();
			}
			catch (ClassCastException e)
			{
				Debug.log.out("VirtualUser.finishTestcase - unable to reset hostname resolver", e);
			}
		}

		_event_listener.bcEnded(successful);

		if (!_user_context.getPlayMode().allowTestcaseRestart())
		{
			stop();
		}

		// Skipped when the user is stopped, including when finishTestcase was called from stop().
		if (!_stop)
		{
			performBCRepeatDelay();
		}
	}

	private void cancelPageRefresh()
	{
		if (_page_restart_parameters != null)
		{
			// The refreshing transaction is marked completed so the page can end, and the command
			// is dropped so wakeupFromPageRefresh finds nothing to do.
			_bc_state.markCompleted(_bc_state.findTransactionIndex(_page_restart_parameters._txn), true);
			_page_restart_parameters = null;
		}
	}

	private int getNextBcRepeatDelayMs()
	{
		// Never below 1000 ms: a configured 0 gives 1000, and 5000 stays 5000.
		return Math.max(_user_context.getBcRepeatDelay(), MINIMUM_BC_REPEAT_DELAY_MS);
	}

	private void performBCRepeatDelay()
	{
		// _startup_delay also serves as the flag that wakeupFromBcStartup and diagnoseIoEvent test
		// for a pending BC repeat delay.
		_startup_delay = getNextBcRepeatDelayMs();

		_io_runner.scheduleWakeup(System.currentTimeMillis() + _startup_delay,
		                          this);

		if (_debug_progress)
		{
			Debug.log.out("VirtualUser.performBCRepeatDelay()"
			              + " - starting post-BC delay of " + _startup_delay + "ms");
		}
	}

	/**
	 * Returns the current page (testcase step) for this virtual user.
	 */

	public WebPage getCurrentTestcaseStep()
	{
		return _testcase.getPage(_bc_state.getCurrentPageIndex());
	}

	/*
	 * Play the actual url (no delays)
	 */

	private boolean playURL(WebPage step, int url_id) throws PlayUrlException
	{
		// Returns true only when a request was sent. It returns false with no state change when
		// prerequisites are incomplete or no handler is available. It also returns false after the
		// stop paths, and throws PlayUrlException after finishTestcase.
		if (_stop)
		{
			return false;
		}

		// Process transaction dependencies

		HttpTransaction txn = null;         // Current transaction being processed.
		ServerConnectionHandler handler = null;

		try
		{
			txn = step.getTransaction(url_id);

			int[] prereqs = txn.getPrerequisiteTransactionIndicies();

			// If any prerequisite transaction on the page is incomplete, the URL is left
			// unstarted.
			for (int i = prereqs.length - 1; i >= 0; i--)
			{
				if (!_bc_state.isUrlComplete(prereqs[i]))
				{
					return false;
				}
			}

			// Acquire a connection handler for the request host.

			DataSourceAssembler ds_assembler = null;

			try
			{
				String host_port;
				String full_url;
				boolean is_secure;

				// In datasource mode the host, protocol and URL come from the request's
				// datasources, evaluated against a state that layers the user state, the
				// per-transaction variables and the global state.
				if (SystemProperties.getInstance().getVirtualUserRunWithDatasources())
				{
					IContextualUserState ctxUserState =
						constructUserStateFor(_state, step, url_id);

					ds_assembler = new DataSourceAssembler(ctxUserState, _state);
					ds_assembler.setTransaction(txn);

					// Execute priority class 3 processors before the request is assembled

					runTransactionProcessors(txn, null, ds_assembler, 3);

					RequestDataSource rqDS = txn.getRequestDataSource();
					DataSource dsURL = rqDS.getUrlSource();

					if (   (dsURL instanceof UrlDataSource)
					    && (   ((UrlDataSource)dsURL).getProtocolSource()
					        instanceof TransactionProtocolSource))
					{
						is_secure = txn.isSecure();
					}
					else
					{
						// Protocol supplied by a datasource.  Resolve the protocol field and
						// assign is_secure explicitly.

						String protocol = HttpUrlFieldParser.getValueAsString(rqDS.getUrlSource(),
						                                                      HttpUrlFieldParser.UrlField.Protocol,
						                                                      ds_assembler);

						if ("https://".equalsIgnoreCase(protocol))
						{
							is_secure = true;
						}
						else if ("http://".equalsIgnoreCase(protocol))
						{
							is_secure = false;
						}
						else
						{
							throw new UnresolvableFieldError(TextFactory.getText("VirtualUser.unsupported_protocol",
							                                                     new Object[]{protocol}));
						}
					}

					host_port = HttpUrlFieldParser.getValueAsString(dsURL,
					                                                HttpUrlFieldParser.UrlField.HostPort,
					                                                ds_assembler);

					host_port = HttpConstants.makeHostPortExplicit(host_port, is_secure);

					// Get line in source format

					full_url = DataSourceAssembler.getValueAsString(ds_assembler, dsURL);
				}
				else
				{
					// Without datasources, a Host header value filter supplies the host from a
					// parameter ID, a user variable or a constant, in that order of precedence.
					// With no filter, the recorded Host header gives host and port.
					is_secure = txn.isSecure();
					HeaderValueFilter hv = txn.getFilters().findHeaderValueFilter(txn.getRequest().getHeaders()
					                                                              .findHeaderByID(HeaderID.HOST));

					if (hv == null)
					{
						host_port = txn.getRequest().getHeaders().getHostPort(is_secure);
					}
					else
					{
						String host_header;

						if (hv.getParamID() != null)
						{
							host_header = _state.getParameterProvider().getValue(hv.getParamID());
						}
						else if (hv.getVariableName() != null)
						{
							host_header = new String(_state.getVariable(hv.getVariableName()));
						}
						else
						{
							host_header = new String(hv.getConstant());
						}

						host_port = HttpConstants.makeHostPortExplicit(host_header, is_secure);
					}

					full_url = txn.getRequest().getFullURL(is_secure);
				}

				// The pool is keyed by host and port, and the full URL and assembler are passed
				// along for the handler's use.
				handler = _connection_handler_pool.getHandlerDirect(host_port,
				                                                    full_url,
				                                                    is_secure,
				                                                    ds_assembler);
			}
			catch (OutOfDataError e)
			{
				// The metric set ID is looked up by current page index and URL index. The
				// out-of-data error is recorded, then rethrown to the outer handler, which
				// finishes the testcase.
				int setId = _set_def.getPageTransactionToMetricSetIdMap()
					[_bc_state.getCurrentPageIndex()]
					[url_id];

				VUOutOfDataError ooex = new VUOutOfDataError(_accumulator.getElapsedTime(),
				                                             e,
				                                             setId);

				_accumulator.recordError(ooex);

				throw e;
			}

			// Bind connection to initiate processing

			if (handler == null)
			{
				// With no handler, the URL stays unstarted and a later playPage pass tries it
				// again.
				return false;
			}

			// The URL index is bound to its transaction and handler in BCState before sending, so
			// that later callbacks carrying only the handler can be mapped back to this URL.
			_bc_state.assignHandler(url_id, txn, handler);

			if (_debug_progress)
			{
				Debug.log.out("VirtualUser.playURL()"
				              + " - starting URL: " + txn.getRequest().getRequestLine().toString()
				              + ", handler=" + handler.toString());
			}

			// Assemble the request

			try
			{
				// A FilterAssembler also receives the transaction's filter map and the user and
				// network context, so it can substitute values while assembling.
				HttpAssembler assembler = handler.getAssembler();
				assembler.setMessage(txn.getRequest(), txn);

				if (assembler instanceof FilterAssembler)
				{
					FilterAssembler fa = (FilterAssembler) assembler;

					fa.setFilterMap(txn.getFilterMap());
					fa.setContext(_state, _user_context.getNetworkContext());
				}

				assembler.init();
			}
			catch (OutOfDataError e)
			{
				// Here the handler is already bound, so the error goes out as a transaction
				// failure and the handler returns to the pool before the testcase is finished.
				int setId = _set_def.getPageTransactionToMetricSetIdMap()
					[_bc_state.getCurrentPageIndex()]
					[url_id];

				VUOutOfDataError ooex = new VUOutOfDataError(_accumulator.getElapsedTime(),
				                                             e,
				                                             setId);

				_event_listener.transactionFailure(txn, handler, ooex);

				recycleHandler(handler);

				throw e;
			}

			// The outcome arrives later, through requestStarted, responseCompleted or
			// transactionFailure.
			handler.sendRequest(txn);

			return true;
		}
		catch (DatasetExhaustedError e)
		{
			// An exhausted dataset stops the user outright instead of finishing just this business
			// cycle.
			stop();
		}
		catch (OutOfDataError e)
		{
			// Handle an error reported from the assembler or datasource, and shut down the testcase.

			finishTestcase(false);
			// Callers such as startPage and playPage stop their URL loops on this exception,
			// because the business cycle has already ended.
			throw new PlayUrlException(e);
		}
		catch (ServerAccessDeniedException e)
		{
			// Server refused access to this server-cluster.

			int setId = _set_def.getPageTransactionToMetricSetIdMap()
				[_bc_state.getCurrentPageIndex()]
				[url_id];

			// A server refusing access is recorded against this URL's metric set and stops the
			// user.
			ServerTestAccessDeniedError accessError =
				new ServerTestAccessDeniedError(_accumulator.getElapsedTime(),
				                                e,
				                                setId);

			_accumulator.recordError(accessError);

			stop();
		}
		catch (Throwable e)
		{
			// Report unexpected errors

			String msg = TextFactory.getText("VirtualUser.internal_error");

			// For any other throwable, the error is reported against the transaction when a
			// handler was bound, and the handler is then discarded, detached from this user and
			// closed. Otherwise the error goes to the accumulator, as a PlaybackError when the
			// transaction is known and as a SoftwareError when it is not.
			Debug.log.out(msg, e);

			if ((txn != null) && (handler != null))
			{
				// Report error in context via transaction error.

				_event_listener.transactionFailure(txn,
				                                   handler,
				                                   new SoftwareError(_accumulator.getElapsedTime(),
				                                                     msg,
				                                                     e));

				_connection_handler_pool.discardHandler(handler);
				handler.removeTransactionListener(this);
				handler.removeConnectionListener(this);
				handler.close();
			}
			else
			{
				// Report the error out of context.

				com.aldelix.util.Error err = null;

				if (txn != null)
				{
					int setId = _set_def.getPageTransactionToMetricSetIdMap()
						[_bc_state.getCurrentPageIndex()]
						[url_id];

					err = new PlaybackError(_accumulator.getElapsedTime(), msg, setId);

					err.setException(e);
				}
				else
				{
					err = new SoftwareError(_accumulator.getElapsedTime(), msg, e);
				}

				_accumulator.recordError(err);
			}

			stop();

			// ThreadDeath is rethrown after cleanup so that the thread can still terminate.
			if (e instanceof ThreadDeath)
			{
				throw (ThreadDeath) e;
			}
		}

		return false;
	}

	private IContextualUserState constructUserStateFor(final UserState userState,
	                                                   final WebPage pageStep,
	                                                   final int url_id)
		throws OutOfDataError
	{
		// Per-transaction variables are set on a synthetic state, for example
		// $current_transaction_index "1" for URL index 0.
		final ContextualUserStateFacade synthState =
			new ContextualUserStateFacade(new SyntheticUserState(), userState);

		synthState.setUserVariable("$current_transaction_name",
		                           pageStep.getTransactions().get(url_id)
		                           .getTitle());
		synthState.setUserVariable("$current_transaction_index",
		                           Integer.toString(url_id + 1));   // 0-relative => 1-relative

		// The page name is the user-defined title when one is set, and the page transaction's
		// title otherwise.
		synthState.setUserVariable("$current_page_name",
		                           (pageStep.getUserDefinedTitle() != null)
		                           ? pageStep.getUserDefinedTitle()
		                           : pageStep.getPageTransaction().getTitle());

		synthState.setUserVariable("$current_testcase_name",
		                           _testcase.getName());

		// Layer the user state adapter, the synthetic context variables and the global state.

		final ContextualUserStateAdapter userStateAdapter =
					 new ContextualUserStateAdapter(userState);

		// The layers are userStateAdapter, then the synthetic context variables, then the global
		// state; the adapter is also passed as a separate argument to the layered state.
		final LayeredUserState compositeState =
			new LayeredUserState(new IContextualUserState[]
			                     {
				                     userStateAdapter,
				                     synthState.getImplementation(),
				                     _global_state
			                     },
			                     userStateAdapter);

		// The result wraps the three layers (user-state adapter, synthetic variables, global
		// state) in a facade over the real UserState; the datasource assembler in playURL
		// evaluates values against it.
		final IContextualUserState stateFacade =
			new ContextualUserStateFacade(compositeState, userState);

		return stateFacade;
	}

	public void dispose()
	{
		// Disposes of the I/O runner, if one exists.
		if (_io_runner != null)
		{
			_io_runner.dispose();
		}
	}

	/**
	 * Set this VU's testarchive for recording.  If no ArchivedVU is set then the user will not
	 * record into a testarchive.
	 */

	public void setArchive(ArchivedVU testcase_archive)
	{
		_archive = testcase_archive;
	}

	public void wakeup()
	{
		// One target serves three waits, checked in fixed order: the BC startup or repeat delay
		// first, then page think time, then a pending page refresh. A stopped user ignores all of
		// them.
		if (_stop)
		{
			return;
		}

		if (   wakeupFromBcStartup()
		    || wakeupFromPageDelay())
		{
			return;
		}

		wakeupFromPageRefresh();
	}

	private boolean wakeupFromBcStartup()
	{
		// Returns false when no startup or repeat delay is pending.
		if (_startup_delay <= 0)
		{
			return false;
		}

		{
			// The delay is cleared before acting, so a second wakeup does not restart the business
			// cycle again.
			_startup_delay = 0;
		}

		// When the play mode allows a restart, a full reset() rewinds to the first page and
		// startPage begins the next business cycle; otherwise the user stops.
		if (!_user_context.getPlayMode().allowTestcaseRestart())
		{
			stop();
		}
		else
		{
			reset();
			startPage();
		}

		return true;
	}

	private boolean wakeupFromPageDelay()
	{
		// Think time ends by clearing the flag, reporting thinking(false) and moving to the next
		// page.
		if (!_page_delay_in_progress)
		{
			return false;
		}

		{
			_page_delay_in_progress = false;
		}

		_event_listener.thinking(false);

		startNextPage();

		return true;
	}

	private boolean wakeupFromPageRefresh()
	{
		// The command is consumed once. Reloading all URLs closes the active handlers and resets
		// every URL of the page; otherwise only the refreshed transaction is retried. playPage
		// then starts whatever is unstarted.
		final PageRefreshCommand cmd = _page_restart_parameters;

		if (cmd == null)
		{
			return false;
		}

		_page_restart_parameters = null;

		if (cmd._reload_all_urls)
		{
			// Reset all the urls, closing any active handlers.

			_connection_handler_pool.closeActiveHandlers(true);

			_bc_state.resetUrls();
		}
		else
		{
			_bc_state.retryTransaction(_bc_state.findTransactionIndex(cmd._txn));
		}

		playPage();

		return true;
	}

	public void requestStarted(final HttpTransaction txn,
	                           final ChannelConnectionHandler handler)
	{
		// Arrival during a delay or reset is only diagnosed; the event is still processed unless
		// the user is stopped.
		diagnoseIoEvent(DIAG_IO_EVENT_RQ_STARTED, handler);

		if (_stop)
		{
			return;
		}

		_event_listener.requestStarted(txn, handler);

		if (_debug_progress)
		{
			Debug.log.out("VirtualUser.requestStarted()"
			              + " - "
			              + txn.getRequest().getRequestLine().toString()
			              + ", handler=" + handler.toString());
		}
	}

	public void requestCompleted(final HttpTransaction txn,
	                             final ChannelConnectionHandler handler)
	{
		diagnoseIoEvent(DIAG_IO_EVENT_RQ_COMPLETED, handler);

		if (_stop)
		{
			return;
		}

		_event_listener.requestCompleted(txn, handler);

		if (_debug_progress)
		{
			Debug.log.out("VirtualUser.requestCompleted()"
			              + " - "
			              + txn.getRequest().getRequestLine().toString()
			              + ", handler=" + handler.toString());
		}
	}

	public void responseStarted(final HttpTransaction txn,
	                            final ChannelConnectionHandler handler)
	{
		diagnoseIoEvent(DIAG_IO_EVENT_RS_STARTED, handler);

		if (_stop)
		{
			return;
		}

		_event_listener.responseStarted(txn, handler);

		if (_debug_progress)
		{
			Debug.log.out("VirtualUser.responseStarted()"
			              + " - "
			              + txn.getRequest().getRequestLine().toString()
			              + ", handler=" + handler.toString());
		}

		// Only parallel mode 2 can be switched on here; when it is, the remaining URLs start while
		// the page response is still arriving.
		if (checkEnableParallelPlay(2))
		{
			playPage();
		}
	}

	/**
	 * Returns true for events expected at this point. During a BC repeat delay, a think time or a
	 * connection reset, it dumps the user's state and returns false. The exception is a
	 * transaction failure during reset, which closing connections normally produces.
	 */
	private boolean diagnoseIoEvent(int event, final ChannelConnectionHandler handler)
	{
		String reason;

		if (_startup_delay > 0)
		{
			reason = "during a BC repeat delay";
		}
		else if (_page_delay_in_progress)
		{
			reason = "during page think-time";
		}
		else
		{
			if (!_in_reset)
			{
				return true;
			}

			if (event == DIAG_IO_EVENT_TX_FAILED)
			{
				return true;
			}

			reason = "during connection reset";
		}

		dumpState(new IllegalStateException("VirtualUser.diagnoseIoEvent(" + handler + ") - " + reason));

		return false;
	}

	public void responseCompleted(final HttpTransaction txn,
	                              final ChannelConnectionHandler handler)
	{
		// The diagnosis result only decides whether a later runtime exception still needs a state
		// dump.
		final boolean diag =
			diagnoseIoEvent(DIAG_IO_EVENT_RS_COMPLETED, handler);

		try
		{
			processCompletedTransaction(txn, (ServerConnectionHandler) handler);
		}
		catch (RuntimeException e)
		{
			// Report all RuntimeExceptions that do not occur during reset.

			if (diag)
			{
				// The state is dumped only if diagnoseIoEvent has not already dumped it for this
				// event.
				dumpState(e);
			}

			// Outside a reset, a runtime exception while processing the response ends the business
			// cycle as failed; during a reset it is left to the reset in progress.
			if (!_in_reset)
			{
				finishTestcase(false);
			}
		}
		catch (Error e)
		{
			// An Error stops the user rather than just ending the business cycle.
			Debug.log.out("VirtualUser.responseCompleted()", e);

			stop();
		}
	}

	public void transactionRestartedForCAN(final HttpTransaction txn,
	                                       final ChannelConnectionHandler handler)
	{
		// Forwarded to the listeners without the _stop check used by the other callbacks.
		_event_listener.transactionRestartedForCAN(txn, handler);
	}

	/**
	 * Only an HttpAssemblerAdapter carries a datasource assembler; for any other assembler this
	 * returns null.
	 */
	private static DataSourceAssembler getDataSourceAssembler(ServerConnectionHandler handler)
	{
		DataSourceAssembler dsEngine = null;

		final HttpAssembler assembler =
			handler.getAssembler();

		if (assembler instanceof HttpAssemblerAdapter)
		{
			dsEngine =
				((HttpAssemblerAdapter) assembler).getAssembler();
		}

		return dsEngine;
	}

	/**
	 * Runs the processors, validators and extractors for a completed transaction, records any
	 * errors, returns the handler to the pool and continues the page.
	 *
	 * @param transaction transaction which has been completed
	 * @param handler the handler corresponding to the transaction
	 */

	private void processCompletedTransaction(final HttpTransaction transaction,
	                                         final ServerConnectionHandler handler)
	{
		// Runs in this order: priority-0 processors, validators, extractors, priority-2
		// processors, then completion in BCState. If any priority-0 processor returns true,
		// everything up to completion is skipped. The handler is always recycled and urlCompleted
		// always runs.
		checkCurrentThread();

		if (_stop)
		{
			return;
		}

		if (_debug_progress)
		{
			Debug.log.out("VirtualUser.responseCompleted()"
			              + " - "
			              + transaction.getRequest().getRequestLine().toString()
			              + ", handler=" + handler.toString());
		}

		_event_listener.responseCompleted(transaction, handler);

		PlaybackError vex = null;
		DataSourceAssembler ds_engine = getDataSourceAssembler(handler);
		boolean activateResetForSaaS = false;

		// Without a handler-supplied assembler, extractors and processors work against a fresh
		// assembler over the user state.
		if (ds_engine == null)
		{
			ds_engine = new DataSourceAssembler(_state);
		}

		if (!runTransactionProcessors(transaction,
		                              handler,
		                              ds_engine,
		                              0))
		{
			TransactionTerminationState termination = TransactionTerminationState.SUCCESS;
			/*
			 * (1) VALIDATION - if any Validators are defined for this transaction, run them.
			 */

			final HttpValidatorList validators = transaction.getValidators();

			if (validators != null)
			{
				for (int validatorIndex = 0;
				     validatorIndex < validators.size();
				     validatorIndex++)
				{
					final HttpValidator item = validators.getValidator(validatorIndex);

					if (item != null)
					{
						final String err =
							item.validate(transaction, _state, handler.peekResponse());

						// The first failing validator records a ValidationError and stops
						// validation; later validators do not run. Response content is captured
						// only when error page saving is enabled.
						if (err != null)
						{
							int setId = _set_def.getPageTransactionToMetricSetIdMap()
								[_bc_state.getCurrentPageIndex()]
								[_bc_state.findTransactionIndex(transaction)];

							vex = new ValidationError(_accumulator.getElapsedTime(),
							                          err,
							                          setId);

							if (_user_context.getReplayContext().isErrorPageSavingEnabled())
							{
								handler.captureContent(vex);
							}

							if (_debug_progress)
							{
								Debug.log.out("VirtualUser.responseCompleted() "
								              + handler + " - validation failed: " + vex);
							}

							_bc_state.recordError(handler, vex);
							termination = TransactionTerminationState.FAILURE;

							break;
						}
					}
				}
			}

			/*
			 * (2) EXTRACTION - run the active Extractors.
			 */

			StringBuilder failedDescription = null;         // String version of failed extractor

			// Each extractor failure marks the transaction as failed and requests a reset. Missing
			// sources are gathered into one message, while other exceptions each record their own
			// PlaybackError.
			for (HttpExtractor extractor : transaction.getExtractors().getActiveExtractors())
			{
				try
				{
					extractor.extractData(transaction.getRequest(),
					                      handler.peekResponse(),
					                      _state, ds_engine);

					// A successful extractor skips the failure marking at the end of the loop
					// body.
					continue;
				}
				catch (ExtractorSourceNotFoundException e)
				{
					// Collect extractors whose source was not found into a single extraction error.

					if (failedDescription == null)
					{
						// The first missing source starts the message, and each later one is
						// appended after ", ".
						failedDescription =
							new StringBuilder(500)
							.append(TextFactory.getText("VirtualUser.extractor.message"));
					}
					else
					{
						failedDescription.append(", ");
					}

					failedDescription.append(StringUtils.formatForHumansViaToString(extractor.getMatchComponents()));
				}
				catch (Exception e)
				{
					// Report the extractor failure.

					final String matchComponentAsString=StringUtils.formatForHumansViaToString(extractor.getMatchComponents());
					final String msg = TextFactory.getText("VirtualUser.extractor.message2",
					                                       new Object[]{matchComponentAsString,
					                                                    e.getLocalizedMessage()});

					int setId = _set_def.getPageTransactionToMetricSetIdMap()
						[_bc_state.getCurrentPageIndex()]
						[_bc_state.findTransactionIndex(transaction)];

					PlaybackError epex = new PlaybackError(_accumulator.getElapsedTime(),
					                                       msg,
					                                       setId);

					epex.setException(e);

					// Response content is captured once, by the first error; later errors copy its
					// request, response and transaction chain.
					if (vex != null)
					{
						copyCapturedContent(vex, epex);
					}
					else
					{
						handler.captureContent(epex);

						vex = epex;
					}

					_bc_state.recordError(handler, epex);
				}

				termination = TransactionTerminationState.FAILURE;
				activateResetForSaaS = true;

				// With reset-on-extractor-failure enabled, extraction stops at the first failure,
				// and urlCompleted(true) then finishes the testcase as failed.
				if (SystemProperties.getInstance().isPlaybackResetOnExtractorFailure())
				{
					break;
				}
			}

			if (failedDescription != null)
			{
				int setId = _set_def.getPageTransactionToMetricSetIdMap()
					[_bc_state.getCurrentPageIndex()]
					[_bc_state.findTransactionIndex(transaction)];

				ExtractionError extractionError =
					new ExtractionError(_accumulator.getElapsedTime(),
					                    failedDescription.toString(),
					                    setId);

				if (vex != null)
				{
					copyCapturedContent(vex, extractionError);
				}
				else
				{
					handler.captureContent(extractionError);
				}

				if (_debug_progress)
				{
					Debug.log.out("VirtualUser.responseCompleted() "
					              + handler + " - extraction failed: " + extractionError);
				}

				_bc_state.recordError(handler, extractionError);
			}

			// Execute priority class 2 processors

			runTransactionProcessors(transaction,
			                         handler,
			                         ds_engine,
			                         2);

			// Validation or extraction failures complete the transaction as FAILURE; otherwise it
			// completes as SUCCESS.
			_bc_state.completeTransaction(transaction, handler, termination);
		}

		recycleHandler(handler);

		// A pending page refresh must keep the page incomplete, as refreshCurrentTransaction
		// arranges by marking the URL not completed.
		assert       ((_page_restart_parameters == null)
			          || (!_bc_state.isPageComplete()));

		urlCompleted(activateResetForSaaS
			         && SystemProperties.getInstance().isPlaybackResetOnExtractorFailure());
	}

	/**
	 * Copies the captured request, response and transaction chain from the error that holds the
	 * content to another error, so that both report the same content.
	 */
	private static void copyCapturedContent(final PlaybackError toReport,
	                                        final PlaybackError toExclude)
	{
		toExclude.setRequest(toReport.getRequest());
		toExclude.setResponse(toReport.getResponse());
		toExclude.setTransactionChain(toReport.getTransactionChain());
	}

	/**
	 * Signals completion of the specified URL (service).  Checks to see if the page is complete, and
	 * starts the next one.
	 */

	private void urlCompleted(boolean reset_produced)
	{
		// Pause here in single-URL mode.

		checkPause(PlayMode.SINGLE_URL);

		// A reset forced by extractor failure ends the business cycle. Otherwise the page
		// continues, unless a pending refresh blocks the remaining URLs until its wakeup.
		if (reset_produced)
		{
			finishTestcase(false);
		}
		else
		{
			boolean blockRemainingUrlsOnPage =
				(_page_restart_parameters != null)
				&& _page_restart_parameters._block_remaining_urls;

			if (!blockRemainingUrlsOnPage)
			{
				playPage();
			}
		}
	}

	/**
	 * Execute priority based bufferchain processors.
	 *
	 * @param txn transaction for which to execute processors.
	 * @param handler current connection handler
	 * @param data_assembler data assembler for current state
	 * @param priority_level priority level of the processors to execute
	 */

	private boolean runTransactionProcessors(final HttpTransaction txn,
	                                         final ServerConnectionHandler handler,
	                                         final DataSourceAssembler data_assembler,
	                                         final int priority_level)
	{
		// Runs only the processors whose priority class equals the level, in list order, and ORs
		// their results. For example, classes [0, 2, 0] at level 0 run the first and third
		// processors. For the playback flow, true from level 0 means the standard validation and
		// extraction are skipped.
		TransactionProcessorList processors = txn.getPostProcessors();

		int processor_count = processors.size();
		HttpResponse response = null;
		boolean status = false;

		if (handler != null)
		{
			response = handler.peekResponse();
		}

		for (int ctr = 0; ctr < processor_count; ctr++)
		{
			TransactionProcessor processor = processors.getProcessor(ctr);

			if (processor.getPriorityClass() == priority_level)
			{
				// The |= keeps running the remaining processors after one returns true.
				status |= processor.processTransaction(txn,
				                                       response,
				                                       _state,
				                                       handler,
				                                       this,
				                                       data_assembler);
			}
		}

		return status;
	}

	/**
	 * Resets the connection's byte counters and returns it to the pool.
	 */

	private void recycleHandler(ServerConnectionHandler handler)
	{
		// Byte counters are zeroed before the handler returns to the pool, so the next transaction
		// on it counts from zero.
		handler.resetBytesRead();
		handler.resetBytesWritten();
		_connection_handler_pool.returnHandler(handler);
	}

	/**
	 * Handles a failed transaction and continues playing the page.
	 *
	 * @see TransactionListener
	 */

	public void transactionFailure(HttpTransaction transaction,
	                               ChannelConnectionHandler handler,
	                               com.aldelix.util.Error error)
	{
		// Reports the failure, returns the handler to the pool, may close idle connections to the
		// same host, and then continues the page.
		diagnoseIoEvent(DIAG_IO_EVENT_TX_FAILED, handler);

		if (_stop)
		{
			return;
		}

		_event_listener.transactionFailure(transaction, handler, error);

		ServerConnectionHandler sch =
			(ServerConnectionHandler) handler;

		recycleHandler(sch);

		if (_debug_progress)
		{
			Debug.log.out(("VirtualUser.transactionfailure()"
			               + " - "
			               + transaction.getRequest().getRequestLine().toString()));
		}

		// Failures produced by closing connections during a reset stop here, so they never restart
		// page play.
		if (_in_reset)
		{
			return;
		}

		// Depending on the error, idle connections to the failed host and port are closed before
		// the page moves on.
		cleanupNetworkConnections(sch.getHostPort(), error);

		urlCompleted(false);
	}

	private void cleanupNetworkConnections(final String hostPort,
	                                       final com.aldelix.util.Error error)
	{
		// Closes idle handlers for the host while marking the user as resetting, so the failure
		// callbacks of those handlers return early. The previous _in_reset value is restored
		// rather than cleared.
		if (!shouldTerminateRemainingConnectionsAfterError(error))
		{
			return;
		}

		boolean oldInReset = _in_reset;

		try
		{
			_in_reset = true;

			_connection_handler_pool.closeIdleHandlers(hostPort, true);
		}
		finally
		{
			_in_reset = oldInReset;
		}
	}

	private static boolean shouldTerminateRemainingConnectionsAfterError(final com.aldelix.util.Error error)
	{
		// Only network errors qualify, and never an abandoned client connection.
		if ((error instanceof ClientConnectionAbandonedError) ||
		     !(error instanceof NetworkError))
		{
			// This doesn't warrant closing all connections.

			return false;
		}

		final Throwable exc = error.getException();

		// A network error with no cause closes the remaining idle connections.
		if (exc == null)
		{
			// Pull all remaining connections.

			return true;
		}

		// BindException and ConnectException are SocketException subclasses in java.net, so they
		// must be tested before the general SocketException case below. A failed connect leaves no
		// idle connections to that host to close.
		if (   (exc instanceof BindException)
		    || (exc instanceof ConnectException))
		{
			// Can't connect to this host, so there aren't any idle connections to worry about.

			return false;
		}

		// Any other socket failure closes idle connections; a network error with any other cause
		// does not.
		return ((exc instanceof SocketException));
	}

	/**
	 * Pauses only when the context's play mode equals the given mode, and returns whether it did.
	 * _paused ends the playPage loop and makes the next play() resume.
	 */
	private boolean checkPause(PlayMode mode)
	{
		if (_user_context.getPlayMode() != mode)
		{
			return false;
		}

		_event_listener.paused();

		if (_debug_progress)
		{
			Debug.log.out("VirtualUser.checkPause(" + mode + ") - pausing");
		}

		_paused = true;

		return true;
	}

	public void connectionInitiated(final ChannelConnectionHandler handler)
	{
		if (_stop)
		{
			return;
		}

		// Only server connection handlers are counted by the accumulator and receive the feedback
		// listener. That listener records failed attempts to individual addresses.
		if (   (_accumulator != null)
		    && (handler instanceof ServerConnectionHandler))
		{
			_accumulator.registerNewConnection(handler);
		}

		if (handler instanceof ServerConnectionHandler)
		{
			ServerConnectionHandler sch = (ServerConnectionHandler) handler;

			sch.getUnderlyingChannelHandler()
				.setConnectionFeedbackListener(_connection_feedback_listener);
		}

		_event_listener.connectionInitiated(handler);

		if (_debug_progress)
		{
			Debug.log.out("VirtualUser.connectionInitiated()"
			              + " - " + handler.toString());
		}
	}

	public void connectionOpened(final ChannelConnectionHandler handler)
	{
		if (_stop)
		{
			return;
		}

		_event_listener.connectionOpened(handler);
	}

	public void connectionClosed(final ChannelConnectionHandler handler, final com.aldelix.util.Error error)
	{
		if (_stop)
		{
			return;
		}

		_event_listener.connectionClosed(handler, error);

		boolean discarded =   // For debug
			false;

		// Remove the handler from the handler record (only needed for non-caching handlers.)

		if (   !SERVER_CONNECTION_HANDLER_CACHING
		    && !_in_reset)
		{
			// Without handler caching, a closed handler is dropped from the pool if inactive.
			// During a reset, closeAll handles the pool itself.
			discarded = _connection_handler_pool.discardIfInactive(handler);
		}

		if (_debug_progress)
		{
			Debug.log.out("VirtualUser.connectionClosed()"
			              + " - " + handler
			              + ", discarded=" + discarded);
		}
	}

	public Thread getThread()
	{
		return _io_runner.getWorkerThread();
	}

	/**
	 * Records an error reported by the I/O runner and stops the user.  If the error cannot be
	 * recorded against the channel's transaction, it is recorded with the accumulator.
	 */

	public void handleError(Throwable t, IOChannelHandler channel_handler)
	{
		// The error is recorded against the channel's transaction in BCState; if that throws, it
		// is recorded with the accumulator instead. The user stops either way.
		try
		{
			_bc_state.recordError(channel_handler, new SoftwareError(_accumulator.getElapsedTime(), t));
			stop();
		}
		catch (Exception e)
		{
			_accumulator.recordError(new SoftwareError(_accumulator.getElapsedTime(), t));
			stop();
		}
	}

	void recordIpConnectionFailure(BaseChannelHandler handler,
	                               InetAddress failedDestinationAddr,
	                               InetAddress successfulDestinationAddr,
	                               SocketException se)
	{
		// Recorded as a warning on the handler's transaction, naming the host, the failed address
		// and the address that succeeded.
		NetworkError error =
			new NetworkError(_accumulator.getElapsedTime(),
			                 TextFactory.getText("NetworkError.connect_ip_attempt_failed",
			                                     new Object[]
			                                     {
				                                     handler.getHostname(),
				                                     failedDestinationAddr.getHostAddress(),
				                                     successfulDestinationAddr.getHostAddress()
			                                     }),
			                 se);

		error.setWarningOnly(true);

		_bc_state.recordError(handler, error);
	}

	public VUMetricsAccumulator getAccumulator()
	{
		return _accumulator;
	}

	public void addVUEventListener(VUEventListener listener)
	{
		// A listener receives both the dispatched VU events and the accumulator's error callbacks;
		// removeVUEventListener undoes both registrations.
		_event_listener_manger.addTarget(listener);
		_accumulator.addVUErrorListener(listener);
	}

	public void removeVUEventListener(VUEventListener listener)
	{
		_event_listener_manger.removeTarget(listener);
		_accumulator.removeVUErrorListener(listener);
	}

	/**
	 * Field initializers run in textual order before any constructor body, so the dispatcher
	 * exists before the proxy below is built, and both exist before the constructor adds
	 * listeners.
	 */
	private final MethodDispatcher _event_listener_manger =
		new MethodDispatcher(VUEventListener.class);
	/**
	 * Every call on this proxy is forwarded to each target registered with the dispatcher.
	 */
	protected final VUEventListener _event_listener =
		(VUEventListener) MethodDispatcher.getImplementation(_event_listener_manger);

	public void dumpState(PrintWriter out, int indent)
	{
		BaseLogger.tabOut(indent, out);
		out.println("---- Virtual User ----");
		BaseLogger.tabOut(indent, out);
		out.print("Flags: [");
		// One letter per flag, upper case when the flag is set: New user, Think time, Refresh
		// pending, Paused, paraLlel, Closing (in reset), Stopped. A freshly built user prints
		// [NtrPlcs].
		out.print(_new_user ? 'N' : 'n');
		out.print(_page_delay_in_progress ? 'T' : 't');
		out.print((_page_restart_parameters != null) ? 'R' : 'r');
		out.print(_paused ? 'P' : 'p');
		out.print(_play_parallel ? 'L' : 'l');
		out.print(_in_reset ? 'C' : 'c');
		out.print(_stop ? 'S' : 's');
		out.print("], repeats=");
		out.print(_repeats);
		out.print(", Startup in ");
		out.print(_startup_delay);
		out.println("ms");
		// The BCState dump is added only when detail diagnostics are enabled.
		if (_debug_detail_diagnostics)
		{
			_bc_state.dumpState(out, indent + 1);
		}
		BaseLogger.tabOut(indent, out);
		out.println("---- ------------ ----");
	}

	public String toString()
	{
		return (toString(null));
	}

	public String toString(final Throwable thr)
	{
		final StringWriter sout = new StringWriter(1024);
		final PrintWriter out = new PrintWriter(sout);

		// The stack trace, if one is given, is printed before the state dump, and the result is
		// returned as a single string.
		if (thr != null)
		{
			thr.printStackTrace(out);
		}

		dumpState(out, 0);

		out.close();

		return (sout.toString());
	}

	public void dumpState(final Throwable thr)
	{
		Debug.log.out(toString(thr));
	}

	/**
	 * Guards every callback and timed step. It is set by stop() and cleared by play().
	 */
	private boolean _stop = false;
	private final ProfileEntryMetricSetDefinition _set_def;
	private final HTTPTestCase _testcase;
	private final VUMetricsAccumulator _accumulator;
	private final BCState _bc_state;
	private UserState _state = null;
	private IContextualUserState _global_state = null;
	/**
	 * Starts true so that the first play() gets past its "already running" test.
	 */
	private boolean _paused = true;
	private UserContext _user_context = null; // May be replaced
	// during execution, therefore it cannot be final.
	final UserIORunner _io_runner;
	private final ServerConnectionHandlerPool _connection_handler_pool;
	/**
	 * True from scheduling a think time until wakeupFromPageDelay ends it; reset also clears it.
	 */
	private boolean _page_delay_in_progress = false;
	/**
	 * Absolute wakeup time in epoch milliseconds, from System.currentTimeMillis.
	 */
	private long _page_delay_wakeup_time;                          // milliseconds
	/**
	 * Non-null while a page refresh is pending. It is consumed by wakeupFromPageRefresh and
	 * dropped by cancelPageRefresh.
	 */
	private PageRefreshCommand _page_restart_parameters = null;
	private boolean _new_user = true;
	/**
	 * Index of the page's main transaction, as set by startPage.
	 */
	private int _page_url_index;
	/**
	 * Counts finished business cycles and loop restarts; setUserContext only tests whether it is
	 * above zero.
	 */
	private int _repeats = 0;
	/**
	 * True while connections are being closed; callbacks and playPage test it to avoid starting
	 * work mid-close.
	 */
	private boolean _in_reset = false;
	/**
	 * Cleared at the start of each page; set by checkEnableParallelPlay.
	 */
	private boolean _play_parallel = false;
	private ArchivedVU _archive = null;

	private VUEventListener _trace_logger = new BaseVUListener();
	/**
	 * Holds both the initial startup delay and each BC repeat delay; a positive value means a
	 * delay wakeup is pending.
	 */
	private long _startup_delay = 0;
	private final ConnectionFeedbackListener _connection_feedback_listener =
		new DefaultConnectionFeedbackListener()
		{
			public void connectionToAddressFailed(BaseChannelHandler handler,
			                                      InetAddress failedDestinationAddr,
			                                      InetAddress successfulDestinationAddr,
			                                      SocketException se)
			{
				// A failed address attempt is recorded only when demoteConnectionsToAddress
				// returns true for it.
				if (demoteConnectionsToAddress(handler, failedDestinationAddr))
				{
					recordIpConnectionFailure(handler,
					                          failedDestinationAddr,
					                          successfulDestinationAddr,
					                          se);
				}
			}
		};

	/**
	 * Read once when the class loads; it decides whether closes keep cached handlers and whether
	 * closed handlers are discarded.
	 */
	final static private boolean SERVER_CONNECTION_HANDLER_CACHING =
		SystemProperties.getInstance().getVUServerConnectionHandlerCaching();
	public static final int MINIMUM_BC_REPEAT_DELAY_MS = 1000;

	// Statics

	private static final int PAGE_DELAY_USE_DEFAULT_THINK_TIME = -1;
	final VUGroup _user_group;
	/**
	 * Java thread priorities run from 1 to 10 with 5 as normal, so user threads run above normal
	 * priority.
	 */
	private static final int DEFAULT_VU_PRIORITY = 7;
	private static final int DIAG_CT_TX_LIMIT = 1;
	/**
	 * Event codes passed to diagnoseIoEvent; only the transaction-failed code changes its result,
	 * during a reset.
	 */
	private static final int DIAG_IO_EVENT_RQ_STARTED = 1;
	private static final int DIAG_IO_EVENT_RQ_COMPLETED = 2;
	private static final int DIAG_IO_EVENT_RS_STARTED = 3;
	private static final int DIAG_IO_EVENT_RS_COMPLETED = 4;
	private static final int DIAG_IO_EVENT_TX_FAILED = 5;

	/*
	 * Debug flags
	 */

	public static boolean _debug_progress =
		DebugProperties.getDebugState("VirtualUser.progress");
	/**
	 * Debug switches read once at class load; they are public, non-final statics.
	 */
	public static boolean _debug_detail_diagnostics =
		DebugProperties.getDebugState("VirtualUser.detail_diagnostics");

	/**
	 * Static and volatile, so one warning covers all users and is visible across threads.
	 */
	public static volatile boolean _has_warned_thread_identity = false;

	/**
	 * A pending page refresh: the transaction to replay, whether the page's other URLs wait for
	 * it, and whether all URLs reload.
	 */
	static class PageRefreshCommand
	{
		public PageRefreshCommand(HttpTransaction txn, boolean block_remaining_urls, boolean reload_all_urls)
		{
			_txn = txn;
			_block_remaining_urls = block_remaining_urls;
			_reload_all_urls = reload_all_urls;
		}

		final boolean _block_remaining_urls;
		final boolean _reload_all_urls;
		final HttpTransaction _txn;
	}
}
