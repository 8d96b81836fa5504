/*
 * Holds the mock engines of one account connection in a synchronized set. updateEngineStates polls
 * each engine's remote state and tells the listener about changes. Terminating an engine marks it
 * as shutting down and asks the account's state changer to finish the shutdown after a delay.
 */
package com.aldelix.trainer.controller.engines.mock_provider;

import com.aldelix.trainer.controller.engines.AsychronousShutdownException;
import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineGroup;
import com.aldelix.trainer.controller.engines.CloudEngineStateChangeListener;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class MockCloudEngineGroup implements CloudEngineGroup<MockCloudEngineConfiguration> {
    private final Set<MockCloudEngineConfiguration> _engines;
    private final MockCloudAccountConnection _connection;

    MockCloudEngineGroup(MockCloudAccountConnection connection) {
        _connection = connection;
        // Wrapped in a synchronized set so that adds and state polls from different threads do not
        // corrupt it.
        _engines = Collections.synchronizedSet(new HashSet<MockCloudEngineConfiguration>());
    }

    @Override
    public Collection<MockCloudEngineConfiguration> getEngines() {
            // The view is read-only but backed by the live set, so later adds show through it.
            return Collections.unmodifiableSet(_engines);
        }

    @Override
    public void discoverActiveEngines(EngineConfigurationManager engine_config_manager) throws Exception {
        // Can't really discover engines today, from the websites web server or
        // anywhere else...
    }

    @Override
    public void updateEngineStates(CloudEngineStateChangeListener listener) throws Exception {
        // Copying to an array first lets the loop run without holding the set's lock while
        // listeners are called.
        MockCloudEngineConfiguration[] engines = _engines.toArray(new MockCloudEngineConfiguration[0]);
        for (MockCloudEngineConfiguration engine : engines) {
            if (engine.updateKnownState()) {
                listener.engineConfigurationStateChanged(engine);
            }
        }
    }

    @Override
    public void addEngine(CloudEngineConfiguration engine) {
            // A non-mock engine fails with ClassCastException, one from another account with
            // IllegalArgumentException, and adding the same engine again has no effect.
            MockCloudEngineConfiguration mock_engine = (MockCloudEngineConfiguration)engine;
            if (!mock_engine.getAccount().equals(this.getAccount())) {
                throw new IllegalArgumentException("wrong account");
            }
            _engines.add(mock_engine);
        }

    @Override
    public void terminateAllEngines(CloudEngineStateChangeListener display_ui_updater) throws Exception {
        for (MockCloudEngineConfiguration engine : _engines) {
            try {
                engine.initiateShutdown();
            } catch (AsychronousShutdownException ex) {
                // An AsychronousShutdownException is treated as the shutdown having started, so
                // the listener is told the state changed.
                display_ui_updater.engineConfigurationStateChanged(engine);
            }
        }

    }

    @Override
    public CloudAccountConfiguration getAccount() {
        // The account comes from the connection, so every check against it compares with the
        // connection's account.
        return _connection.getAccount();
    }

    @Override
    public void scheduleTermination(CloudEngineConfiguration engine_config) {
        MockCloudEngineConfiguration mock_engine = (MockCloudEngineConfiguration)engine_config;

        if (!(getAccount().equals(mock_engine.getAccount()))) {
            throw new IllegalArgumentException("engine associated to different account");
        }

        // The engine is marked first so that connections stop and its state reads SHUTTING_DOWN
        // before the TERMINATED change is scheduled.
        mock_engine.noticeShutdownInitiated();

        ((MockCloudAccountConfiguration)getAccount()).getStateChanger().beginShutdown(mock_engine);
    }
}
