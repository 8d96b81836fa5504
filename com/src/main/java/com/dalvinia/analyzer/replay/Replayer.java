/*
 * Controller for replaying one testcase with one virtual user, normally reached through
 * getInstance(). It turns the user's events into listener notifications and stored metrics. A
 * caller sets the repository and testcase first; play() then calls start() whenever no replay is
 * active. start() prepares the testcase, creates a fresh replay record for HTTP testcases, builds
 * a one-entry load profile, the result objects and the virtual user, and registers this object for
 * the user's events. The user reports back through started, paused, pageEnded, bcEnded and stop.
 * stop() runs finish(), which records the last sample and resets the flags, either at once or on
 * the testcase builder's updater.
 */
package com.dalvinia.analyzer.replay;

import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.net.ssl.ClientCertificateManager;
import com.aldelix.param.DataSet;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestcaseFactory;
import com.aldelix.trainer.model.TestcaseFactoryListener;
import com.aldelix.trainer.model.replay.NoTTG;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.analyzer.testvalidation.TestcasePreparation;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.collection.VUSampler;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.net.http.userstate.IContextualUserState;
import com.dalvinia.net.http.userstate.SyntheticUserState;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.dalvinia.trainer.playback.ReplayContext;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.trainer.playback.VUGroup;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.ListObserver;

public class Replayer implements VUEventListener, RepositoryListener, TestcaseFactory {

    /**
     * Private so that instances come only from getInstance(), or from createTestReplayer() for
     * tests.
     */
    private Replayer() {
    }

    public boolean isPlaying() {
        return _playing;
    }

    public boolean isPaused() {
        return _paused;
    }

    public boolean isStopped() {
        // A missing virtual user also counts as stopped, so a replayer that has never played is
        // treated like a stopped one.
        return _stopped || _vuser == null;
    }

    public HTTPTestCase getCurrentTestcase() {
        HTTPTestCase httptc = null;
        // finish() never clears _replay_testcase, so without this check the last finished replay
        // would still be returned after the replay ends.
        if (isPlaying()) {
            httptc = getReplayTestcase();
        }
        return httptc;
    }

    public void addFactoryListener(TestcaseFactoryListener listener) {
        _factory_listeners.addTarget(listener);
    }

    public void removeFactoryListener(TestcaseFactoryListener listener) {
        _factory_listeners.removeTarget(listener);
    }

    public void addTransactionListener(TransactionListener listener) {
        _transaction_listeners.addTarget(listener);
    }

    public void removeTransactionListener(TransactionListener listener) {
        _transaction_listeners.removeTarget(listener);
    }

    /**
     * Builds everything one replay needs and returns the new virtual user without starting it;
     * play() calls this only when stopped or when no user exists. If preparation throws, the
     * playing and stopped flags have not been touched yet.
     */
    private IVirtualUser start(ReplayMode mode) throws IOException, ReplayValidationFailure {
        logUsage();
        if (_debug_progress) {
            Debug.log.out("Replayer.start()");
        }
        // Check testcase structure
        //
        TestcasePreparation.prepareForReplay(_testcase);

        // Create a new Replay
        //
        _playing = true;
        _stopped = false;
        String replayName = null; // not used for SteppedTestcase
        if (_testcase instanceof HTTPTestCase) { // create a new replay in the testcase, for the results
            HTTPTestCase httptc = (HTTPTestCase)_testcase;
            String baseName = DateUtil.toTimeDateString(new Date()) + " " + TextFactory.getText("replay");
            replayName = baseName;
            // Gives the replay a name not already used in the testcase: if the base name exists,
            // it tries "base [2]", then "base [3]", and so on, because n starts at 1 and is
            // incremented before use.
            int n = 1;
            while (httptc.replayExists(replayName)) {
                replayName = baseName + " [" + (++n) + ']';
            }
            // This empty testcase receives the pages the testcase builder produces during the
            // replay and keeps the original's default duration goal.
            _replay_testcase = new HTTPTestCase(replayName);
            _replay_testcase.setDefaultDurationGoal(httptc.getDefaultDurationGoal());
            // The record returned here is the one the LoadtestResult is attached to further down.
            _replay = httptc.addReplay(_replay_testcase);
            // Make sure we start a new list of completed pages
            _last_completed_page = null;
        }

        // Setup load profile
        //
        LoadProfileEntry entry = new LoadProfileEntry(_testcase);
        // The think-time generator set here is the stored default; play() then sets NoTTG or _ttg
        // on the live user context according to fast mode.
        entry.setThinkTimeGenerator(_ttg);
        entry.setSpeed(_network_speed);
        BrowserSpecification specification = _browser_spec;
        // The field starts as Chrome, so this fallback is used only after
        // setBrowserSpecification(null).
        if (specification == null) {
            specification = new BrowserSpecification(BrowserConfigurationManager.getInstance().getDefaultBrowser());
        }

        // The profile's parameter sets come from getProvider(), which may rebuild the provider at
        // this point.
        LoadProfile profile = LoadProfile.prepareSingleEntryProfile("replay profile", entry, getProvider().getParameterSetProvider());
        profile.setDefaultBrowserSpec(specification);
        profile.prepareForTest();

        // Setup result objects
        //
        _results = new LoadtestResult(profile);
        // The result is attached to a replay record only when one exists.
        if (_replay != null) {
            _replay.setResult(_results);
        }

        // Create the virtual user
        //
        UserContext context = entry.createUserContext(null, mode);
        context.setReplayContext(new ReplayContext());
        context.setPlayMode(PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE);
        VUGroup group = new VUGroup();
        // The group serves upload file content found through the profile's file usages in the
        // current repository.
        group.setFileContentProvider(UploadFileManager.findFileUsages(profile, _repository).loadContentProvider());
        _vugroup = group;
        _accumulator = new VUMetricsAccumulator(new VUConfigurationData(_results), context.getReplayContext(), null);
        // Takes the metric definition for the profile's first entry, the one built from this
        // testcase above.
        ProfileEntryMetricSetDefinition definition = _results.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(0);
        if(_testcase instanceof HTTPTestCase){
            // An overridden user state replaces the global constants that would otherwise supply
            // $current_loadtest_name.
            if (_overridden_user_state_implementation == null) {
                _vuser = new VirtualUser(_vugroup, context, getProvider(), definition, _accumulator, constructGlobalConstants());
            } else {
                _vuser = new VirtualUser(_vugroup, context, getProvider(), definition, _accumulator, _overridden_user_state_implementation);
            }
        } else if(_testcase instanceof SteppedTestcase){
            _vuser = new SteppedBrowserVirtualUser(_vugroup, definition, entry.getBrowserSpecification(), context, getProvider(), _accumulator);
        }

        // getReplayErrors() reads from this capture until the next start() replaces it.
        _errors = new ReplayErrorCapture(_vuser);

        // IE - Do we need to do pre-play tabbing?
        if(specification.getType().equals(BrowserType.InternetExplorer) && context.getReplayMode().equals(ReplayMode.INTERACTIVE)){
            // A new tabber is made for each interactive Internet Explorer replay. Its first
            // execute() does nothing, so Alt+Tab is sent only on later play() calls of the same
            // replay.
            _tabber = new PrePlayAltTabber();
        }

        // stop() removes this registration before tearing the replay down.
        _vuser.addVUEventListener(this);
        _vugroup._threads.setDaemon(true);

        // Setup to process results
        //
        _listener.aboutToStartReplay();
        if (_vuser instanceof VirtualUser) { // if the virtual-user is a HTTP/Ajax replay, then prepare a background thread
            // The builder turns the HTTP user's output into pages of _replay_testcase; stop()
            // queues the final update on the builder's updater.
            _testcase_builder = new VUTestcaseBuilder((VirtualUser)_vuser, _replay_testcase);
        }
        // One timestamp starts both the results and the accumulator, so the elapsed time in
        // collectSample() measures from the same origin.
        long time = System.currentTimeMillis();
        _results.setStartTime(time);
        _accumulator.setStartTime(time);
        if (_debug_progress) {
            Debug.log.out("Replayer.start() - ready to replay testase " + replayName);
        }

        // testcaseCompleted is sent only from the update that stop() queues on the builder, so it
        // follows only when a builder exists.
        _factory_listener.testcaseStarted(this, _replay_testcase);

        return _vuser;
    }

    /**
     * Bumps session usage counters, one for browser or non-browser replay plus one more when the
     * testcase has a human-authored data source.
     */
    private void logUsage() {
        if(_usage_logging_enabled){
            if (_testcase instanceof BrowserTestcase) {
                UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPLAY_RB);
            } else {
                UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPLAY);
            }
            if(_testcase.hasDataSourceAuthor(HumanDataSourceAuthor.class)){
                UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPLAY_WITH_DATASET);
            }
        }
    }

    public void setUsageLoggingEnabled(boolean enabled){
        _usage_logging_enabled = enabled;

    }
    /**
     * Begins a replay if none is active, then applies the current fast-mode, think-time and
     * play-mode settings to the user context and tells the user to play; it is also how a paused
     * replay resumes.
     */
    public void play() throws IOException, ReplayValidationFailure {
        if(_debug_progress){
            Debug.log.out("Replayer.play()");
        }
        if (_stopped || _vuser == null) {
            _vuser = start(_replay_mode);
        }
        // Fast mode puts NoTTG on the live context; clearing fast mode restores _ttg on the next
        // play().
        if (_fast_mode) {
            _vuser.getUserContext().setThinkTimeGenerator(new NoTTG());
        } else {
            _vuser.getUserContext().setThinkTimeGenerator(_ttg);
        }
        // pause() forces SINGLE_URL, so reapplying _play_mode here restores the chosen mode on
        // resume.
        _vuser.getUserContext().setPlayMode(_play_mode);
        // _paused is set by the paused() callback; clearing it here makes isPaused() false before
        // the user actually resumes.
        if (isPaused()) {
            _paused = false;
        }
        if(_tabber != null){
            _tabber.execute();
        }
        _vuser.play();
    }

    /**
     * Pauses by switching the live context to SINGLE_URL and cutting any current think time short;
     * _paused becomes true only when the user calls paused().
     */
    public void pause() {
        if(_debug_progress){
            Debug.log.out("Replayer.pause()");
        }
        _vuser.getUserContext().setPlayMode(PlayMode.SINGLE_URL);
        _vuser.abortThinkTime();
    }

    /**
     * Only asks the group to stop; teardown happens when the virtual user calls stop(). It does
     * nothing when no replay is active.
     */
    public void requestStop() {
        if(_debug_progress){
            Debug.log.out("Replayer.requestStop()");
        }
        if (_stopped || _vuser == null) {
            return;
        }
        _vugroup.initiateStop();
    }

    /**
     * Teardown shared by both paths of stop(): it records a final sample and the stop time, sets
     * the flags to stopped, and drops the user and group so the next play() starts afresh. It also
     * disposes of the builder's updater.
     */
    private void finish(long time) {
        // record stop time
        collectSample(time);
        _results.setStopTime(time);

        // housekeeping
        _playing = false;
        _paused = false;
        _stopped = true;
        _vugroup = null;
        _vuser = null;

        // dispose of the background thread used to convert VU output into a testcase (if any)
        if (_testcase_builder != null) {
            _testcase_builder.getUpdater().dispose();
        }
        _testcase_builder = null;
    }

    /**
     * Samples the accumulator at the time elapsed since the start, e.g. a start of 1000 and a time
     * of 4500 give 3500 ms. The samples are added under the storage service's modification lock so
     * they don't interleave with other metric changes.
     */
    public void collectSample(long time) {
        long elapsed = time - _results.getStartTime();
        EngineSampleList list = new VUSampler(elapsed, _accumulator).sampleNow(elapsed);
        synchronized (MetricStorageService.getModificationLock()){
            list.addSamplesToMetricSets(_results.getMetricSetMap());
        }
    }

    private boolean _fast_mode = false;   // playback simply as fast as possible

    public void setFastMode(boolean b) {
        _fast_mode = b;
    }

    /**
     * Read only by start(), so a change takes effect at the next replay.
     */
    private ReplayMode _replay_mode = ReplayMode.INTERACTIVE;

    public void setReplayMode(ReplayMode mode) {
        _replay_mode = mode;
    }

    public IVirtualUser getVirtualUser() {
        return _vuser;
    }

    /**
     * The repository is set first because setRepository() compares the incoming testcase with the
     * old _testcase to decide whether to drop the provider.
     */
    public void setTestcase(Repository repository, ITestcase testcase) {
        setRepository(repository, testcase);
        _testcase = testcase;
    }

    /**
     * Moves the listener registration to the new repository. When the repository or testcase
     * changes, it also discards the cached provider and passes the new repository's datasets to
     * the client certificate manager.
     */
    private void setRepository(Repository repository, Object testcase) {
        if (_repository != repository) {
            if (_repository != null) { // clean up from previous repository
                _repository.removeRepositoryListener(this);
            }
            repository.addRepositoryListener(this);
        }
        if (_debug_progress) {
            Debug.log.out("Replayer.setTestcase() - " + repository.getFilePath() + " " + testcase);
        }
        // Compares with the old field values, so this has to run before _repository and _testcase
        // are assigned.
        if (repository != _repository || testcase != _testcase) {
            _provider = null;
            ClientCertificateManager.getInstance().setDatasets(repository.getDatasetList());
        }
        _repository = repository;
    }

    public ITestcase getTestcase() {
        return _testcase;
    }

    public Repository getRepository() {
        return _repository;
    }

    public LoadtestResult getResult() {
        return _results;
    }

    /**
     * Rebuilds the provider when there is none, when remembering dataset state is off (each call
     * then gets a fresh provider), or when a dataset changed since the last rebuild.
     */
    private ParameterProvider getProvider() {
        if (_provider == null || !SystemProperties.getInstance().isRememberDatasetStateEnabled() || isProviderRefreshRequired()) {
            _provider = new ParameterProvider(new ParameterSetProvider(_repository.getDatasetList(), false));
            _last_provider_refresh = System.currentTimeMillis();
        }
        return _provider;
    }

    /**
     * Returns true if any dataset's last-modified time is later than the last rebuild; e.g. a
     * rebuild at 5000 and a dataset modified at 6000 force a new provider. An empty dataset list
     * returns false.
     */
    private boolean isProviderRefreshRequired() {
        for (DataSet set : _repository.getDatasetList()) {
            if (set.getLastModified() > _last_provider_refresh) {
                return true;
            }
        }
        return false;
    }

    public void resetParameterProvider() {
        _provider = null;
    }

    public HTTPTestCase getReplayTestcase() {
        return _replay_testcase;
    }

    public HTTPTestCaseReplay getReplay() {
        return _replay;
    }

    public boolean isThinking() {
        if (_vuser == null)
            return false;
        else
            return _vuser.isThinking();
    }

    public void addReplayerListener(ReplayerListener listener) {
        _listener_manger.addTarget(listener);
    }

    public void removeReplayerListener(ReplayerListener listener) {
        _listener_manger.removeTarget(listener);
    }

    /**
     * Virtual-user callback; it clears the paused flag before notifying listeners.
     */
    public void started() {
        if(_debug_progress){
            Debug.log.out("Replayer.started()");
        }
        _paused = false;
        _listener.replayStarted();
    }

    public void paused() {
        if(_debug_progress){
            Debug.log.out("Replayer.paused()");
        }
        _paused = true;
        _listener.replayPaused();
    }

    /**
     * Virtual-user callback that ends the replay. The end time is taken here, before any queued
     * builder work, so the recorded stop time is when the user stopped.
     */
    public void stop() {
        if (_vuser == null) {
            return; // occurs if the VU is stopped before it even starts
        }
        if(_debug_progress){
            Debug.log.out("Replayer.stopped()");
        }

        // capture replay end time
        final long end_time = System.currentTimeMillis();

        // stop receiving events from the virtual user
        _vuser.removeVUEventListener(this);

        // build the testcase in it's own thread, so it doesn't block Swing
        if (_testcase_builder != null) {
            _testcase_builder.getUpdater().scheduleUpdate(new TestcaseUpdate(null){ // last update with no page
                public void update(HTTPTestCase httptc) {
                    // finish() runs inside this queued update, so the user and the flags are
                    // cleared only when the updater reaches it.
                    finish(end_time);
                    try {
                        // Waits up to 30 seconds for the metric flusher before reporting
                        // completion; a timeout or an interruption is only logged, and completion
                        // is still reported.
                        if (!MetricStorageService.getFlusher().finish(30L,TimeUnit.SECONDS)){
                            Debug.log.out("Replayer.stopped - MetricStorageService taking too long to flush sample notification events (waited 30 seconds)");
                        }
                    } catch (InterruptedException e) {
                        Debug.log.out("Replayer.stopped - interrupted while waiting for MetricStorageService to flush",e);
                    }
                    _factory_listener.testcaseCompleted(Replayer.this, httptc);
                    _listener.replayStopped();
                }
            });
        }
        else {
            // Without a builder there is no testcase to complete, so only finish() runs and
            // listeners hear replayStopped.
            finish(end_time);
            _listener.replayStopped();
        }
    }

    public void thinking(boolean thinking) {
        _listener.isThinking(thinking);
    }

    /*=====================================================
     * Not reacting to these right now
     *===================================================== */

    public void bcStarted() {
    }

    public void loopStarted() {
    }

    public void loopEnded(boolean was_interrupted) {
    }

    public void errorRecorded(com.aldelix.util.Error error) {
    }

    public void pageStarted(Object page) {
    }

    public void pageEnded(Object page, boolean success) {
        if(_debug_progress){
            Debug.log.out("Replayer.pageEnded()");
        }

        // The success flag is not used; every ended page becomes the last completed page.
        _last_completed_page = page; // mark the last page as complete
        _listener.pageCompleted(page);
    }


    /**
     * The transaction callbacks below pass each event unchanged to the registered transaction
     * listeners.
     */
    public void requestStarted(HttpTransaction transaction, ChannelConnectionHandler channel_info) {
        _transaction_listener.requestStarted(transaction, channel_info);
    }

    public void requestCompleted(HttpTransaction transaction, ChannelConnectionHandler channel_info) {
        _transaction_listener.requestCompleted(transaction, channel_info);
    }

    public void responseStarted(HttpTransaction transaction, ChannelConnectionHandler channel_info) {
        _transaction_listener.responseStarted(transaction, channel_info);
    }

    public void responseCompleted(HttpTransaction transaction, ChannelConnectionHandler channel_info) {
        _transaction_listener.responseCompleted(transaction, channel_info);
    }

    public void transactionRestartedForCAN(HttpTransaction transaction, ChannelConnectionHandler channel_info) {
        _transaction_listener.transactionRestartedForCAN(transaction, channel_info);
    }

    public void transactionFailure(HttpTransaction transaction, ChannelConnectionHandler channel_info, com.aldelix.util.Error error) {
        _transaction_listener.transactionFailure(transaction, channel_info, error);
    }

    public void connectionInitiated(ChannelConnectionHandler channel_info) {
    }

    public void connectionOpened(ChannelConnectionHandler channel_info)
    {
        if(_debug_progress){
            Debug.log.out("Replayer.connectionOpened()");
        }
    }

    public void connectionClosed(ChannelConnectionHandler channel_info, com.aldelix.util.Error error) {
        if(_debug_progress){
            Debug.log.out("Replayer.connectionClosed()");
        }
    }

    /**
     * Records a successful replay for usage logging, then requests a stop for HTTP users so the
     * replay ends after this pass; stepped browser users are not stopped here.
     */
    public void bcEnded(boolean success) {
        if(_debug_progress){
            Debug.log.out("Replayer.bcEnded()");
        }
        if(_usage_logging_enabled){
            if(Replayer.getInstance().getVirtualUser() instanceof VirtualUser){
                // For HTTP users, success needs the user's flag and no errors in the replay
                // result; with no replay record, only the flag counts.
                if(success && (_replay == null || _replay.getResult().getErrors().size() == 0)){ // if no replay, don't make assumptions
                    UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPLAY_SUCCESS);
                }
            } else if(Replayer.getInstance().getVirtualUser() instanceof SteppedBrowserVirtualUser){
                // For stepped browser users, only the error count of the user's own replay decides
                // success.
                if(((SteppedBrowserVirtualUser)Replayer.getInstance().getVirtualUser()).getReplay().getErrors().size() == 0){
                    UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPLAY_RB_SUCCESS);
                }
            }
        }
        if (_vuser instanceof VirtualUser) {
            requestStop();
        }
    }

    /**
     * Applies to a live user at once and is stored for the next play().
     */
    public void setPlayMode(PlayMode mode) {
        _play_mode = mode;
        if (_vuser != null) {
            _vuser.getUserContext().setPlayMode(mode);
        }
    }

    /**
     * A live user gets the setting as its incoming bandwidth limit; the next start() also puts it
     * on the new profile entry.
     */
    public void setNetworkSpeed(NetworkSpeedSetting setting) {
        _network_speed = setting;
        if (_vuser != null) {
            _vuser.getUserContext().getNetworkContext().setIncomingBandwidthLimit(_network_speed);
        }
    }

    /**
     * Takes effect on the next play(), unless fast mode is on.
     */
    public void setThinkTimeGenerator(ThinkTimeGenerator generator) {
        _ttg = generator;
    }

    /**
     * Used only by start() for HTTP testcases, in place of the global constants.
     */
    public void overrideUserStateImplementation(UserState state) {
        _overridden_user_state_implementation = state;
    }

    public Object getLastCompletedPage() {
        return _last_completed_page;
    }

    /**
     * Adding or removing a dataset forces getProvider() to rebuild the provider.
     */
    public void itemAdded(Repository repository, Object item) {
        if (item instanceof DataSet) {
            resetParameterProvider();
        }
    }

    public void itemRemoved(Repository repository, Object item) {
        if (item instanceof DataSet) {
            resetParameterProvider();
        }
    }

    /**
     * Builds a synthetic user state whose $current_loadtest_name variable holds the current date
     * and time in the default locale format.
     */
    private IContextualUserState constructGlobalConstants() {
        String stamp = DateFormat.getDateTimeInstance().format(new Date());
        ContextualUserStateFacade ucs = new ContextualUserStateFacade(new SyntheticUserState());
        ucs.setUserVariable("$current_loadtest_name", stamp);
        return ucs;
    }

    public void setBrowserSpecification(BrowserSpecification specification) {
        _browser_spec = specification;
    }

    private MethodDispatcher _listener_manger = new MethodDispatcher(ReplayerListener.class);
    /**
     * _listener is the object every notification goes through; it is obtained from the dispatcher
     * that addReplayerListener adds targets to.
     */
    protected ReplayerListener _listener = (ReplayerListener) MethodDispatcher.getImplementation(_listener_manger);

    private static Replayer REPLAYER_INSTANCE = null;

    /**
     * Creates the shared instance lazily under the class lock. On creation it registers a
     * repository-list observer, so that removing the current repository clears it and requests a
     * stop.
     */
    public static synchronized Replayer getInstance() {
        if (REPLAYER_INSTANCE == null) {
            REPLAYER_INSTANCE = new Replayer();
            RepositoryManager.getInstance().getRepositoryList().addObserver(new ListObserver() {
                public void elementsRetained(List list, Collection collection) {
                }

                public void elementsRemoved(List list, Collection collection) {
                }

                public void elementsRemoved(List list) {
                }

                public void elementsAdded(List list, int i, int i1) {
                }

                public void elementReplaced(List list, int i) {
                }

                public void elementRemoved(List list, Object o, int i) {
                    // Only removal of the current repository matters. Clearing _repository before
                    // requestStop() is harmless, since requestStop() checks only _stopped and
                    // _vuser.
                    if (o == REPLAYER_INSTANCE._repository) {
                        REPLAYER_INSTANCE._repository = null;
                        REPLAYER_INSTANCE.requestStop();
                    }
                }

                public void error(List list, String s, int i) {
                }
            });
        }
        return REPLAYER_INSTANCE;
    }

    /**
     * Test purposes only.
     *
     * @return replayer instance
     */
    public static Replayer createTestReplayer() {
        // Unlike getInstance(), this instance gets no repository-list observer.
        return new Replayer();
    }

    /**
     * Accesses Replayer errors from last replay
     *
     * @return last replay errors
     */
    public List<com.aldelix.util.Error> getReplayErrors() {
        return _errors.getErrors();
    }

    private final MethodDispatcher _factory_listeners = new ConcurrentMethodDispatcher(TestcaseFactoryListener.class);
    private final TestcaseFactoryListener _factory_listener = (TestcaseFactoryListener) MethodDispatcher.getImplementation(_factory_listeners);

    /**
     * Written by setRepository() and by the repository-list observer in getInstance().
     */
    volatile Repository _repository;
    private ITestcase _testcase;  // could change at will
    private HTTPTestCase _replay_testcase; // current replay
    private HTTPTestCaseReplay _replay;
    private NetworkSpeedSetting _network_speed = NetworkSpeedSettingManager.getInstance().getReplayDefaultSetting();
    private ThinkTimeGenerator _ttg = ThinkTimeGenerator.getDefaultGenerator();
    volatile boolean _playing = false;
    volatile boolean _paused = false;
    /**
     * Starts true so the first play() calls start().
     */
    volatile boolean _stopped = true;
    private Object _last_completed_page = null;
    /**
     * Until setPlayMode() is called, play() applies SINGLE_URL.
     */
    private PlayMode _play_mode = PlayMode.SINGLE_URL;
    private IVirtualUser _vuser = null;
    VUGroup _vugroup = null;
    private BrowserSpecification _browser_spec = new BrowserSpecification(BrowserType.Chrome);
    private UserState _overridden_user_state_implementation = null;
    private ParameterProvider _provider;
    /**
     * The time of the last provider rebuild, compared with each dataset's last-modified time.
     */
    private long _last_provider_refresh;
    /**
     * Read once from the "Replayer.progress" debug property; it gates every progress log line in
     * this class.
     */
    public static boolean _debug_progress = DebugProperties.getDebugState("Replayer.progress"); // Show detailed replay progress events
    private LoadtestResult _results;
    private ReplayErrorCapture _errors;
    private VUTestcaseBuilder _testcase_builder; // only used when replaying an HTTPTestCase
    private VUMetricsAccumulator _accumulator;

    private final MethodDispatcher _transaction_listeners = new ConcurrentMethodDispatcher(TransactionListener.class);
    private final TransactionListener _transaction_listener = (TransactionListener) MethodDispatcher.getImplementation(_transaction_listeners);
    private boolean _usage_logging_enabled = true;
    private PrePlayAltTabber _tabber = null;

    /**
     * Sends an Alt+Tab key press before each play after the first one, to move focus away from the UI.
     */
    class PrePlayAltTabber {
        public void execute() {
            if (_first) { // first call does nothing
                _first = false;
            } else {
                try {
                    // Presses Alt then Tab, waits 20 ms and releases them in reverse order; any
                    // exception, such as Robot being unavailable, is logged and ignored.
                    Robot robot = new Robot();
                    robot.keyPress(KeyEvent.VK_ALT);
                    robot.keyPress(KeyEvent.VK_TAB);
                    robot.delay(20);
                    robot.keyRelease(KeyEvent.VK_TAB);
                    robot.keyRelease(KeyEvent.VK_ALT);
                    robot.delay(20); // give the OS some time to adjust
                } catch (Exception e) {
                    Debug.log.out("SteppedBrowserVirtualUser$PrePlayExecutor.execute()", e);
                }
            }
        }

        /**
         * A fresh tabber is made per replay, so the first play() of each replay sends no key
         * press.
         */
        private boolean _first = true;
    }
}
