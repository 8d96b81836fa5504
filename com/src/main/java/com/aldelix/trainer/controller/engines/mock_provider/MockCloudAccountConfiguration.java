/*
 * Simulates a hosting account whose engines run inside this JVM. The launcher it creates blocks
 * for a simulated API delay and then creates and registers mock engine configurations. It hands
 * each new engine to the account's single MockEngineRemoteStateChanger, which moves the engine's
 * simulated remote state over time. Engine groups reach the same state changer through
 * getStateChanger when they schedule a termination.
 */
package com.aldelix.trainer.controller.engines.mock_provider;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccountConnection;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Represents a fake hosting provider + account for allocating test engines.
 *
 */
public class MockCloudAccountConfiguration extends CloudAccountConfiguration {
    /**
     * Returned as the account type identifier.
     */
    public static final String ID = "Mock-";

    /**
     * Created lazily by getStateChanger and shared by every launcher and engine group of this
     * account.
     */
    private MockEngineRemoteStateChanger _state_changer;

    public MockCloudAccountConfiguration() {
        setName("Mock Cloud Provider");
    }

    /**
     * Settings come from the given file through load, and an IOException from the read is passed
     * on.
     */
    public MockCloudAccountConfiguration(File config_file) throws IOException {
        load(config_file);
    }
    
    /**
     * Left empty, so mock accounts keep their names unchanged when compared with other
     * configurations.
     */
    @Override
    public void differentiate(List<CloudAccountConfiguration> configs) {
    }

    @Override
    public CloudDatacenter getDatacenter() {
        return MockCloudDatacenter.CLOUD_9;
    }

    @Override
    public String getAccountTypeIdentifier() {
        return ID;
    }

    @Override
    public CloudAccountConfiguration clone() {
        // The copy starts with no state changer of its own, and regenerateInternalId gives it a
        // separate identity from this account.
        MockCloudAccountConfiguration new_account = new MockCloudAccountConfiguration();
        new_account.importProperties(this);
        new_account.regenerateInternalId();
        return new_account;
    }

    @Override
    public CloudAccountConnection<? extends CloudEngineConfiguration> createConnection() {
        return new MockCloudAccountConnection(this);
    }

    /**
     * Synchronized so that concurrent launchers and groups all get one instance, which keeps every
     * engine's timers on one scheduler.
     */
    synchronized MockEngineRemoteStateChanger getStateChanger() {
        if (_state_changer == null) {
            _state_changer = new MockEngineRemoteStateChanger(this);
        }
        return _state_changer;
    }

    @Override
    public CloudEngineLauncher createCloudEngineLauncher(final ICloudMachineLaunchRecipeProvider provider, int cloud_engine_count, final CloudEngineConnectionMonitor connection_monitor) {
        // A negative count is rejected; a count of zero still waits for the simulated API call and
        // then returns an empty list.
        if (cloud_engine_count < 0) {
            throw new IllegalArgumentException();
        }

        final Set<TestcaseType> engine_reqs = provider.getExpectedTestcaseTypes();
        // Every engine in the launch gets the same type, the first expected type, or null when the
        // provider expects none.
        final TestcaseType pref_type = engine_reqs.isEmpty() ? null : CollectionUtils.first(engine_reqs);

        return new CloudEngineLauncher(cloud_engine_count) {
            @Override
            public List<CloudEngineConfiguration> launchEngines() throws Exception {
                List<CloudEngineConfiguration> launched_engines = new ArrayList<CloudEngineConfiguration>();

                MockEngineRemoteStateChanger state_changer = getStateChanger();

                // One simulated API delay covers the whole batch, not each engine.
                state_changer.delayForStartEngineApiCall();
                for (int i = 0; i < _cloud_engine_count; ++i) {
                    MockCloudEngineConfiguration new_engine_config = new MockCloudEngineConfiguration(pref_type, MockCloudAccountConfiguration.this);

                    // Each engine is registered with the manager and the connection monitor before
                    // its state changes are scheduled, so the first change cannot come before it
                    // is tracked.
                    EngineConfigurationManager.INSTANCE.addConfiguration(new_engine_config);

                    connection_monitor.registerPendingCloudEngineConnection(new_engine_config);

                    state_changer.scheduleRemoteStateChanges(new_engine_config);

                    launched_engines.add(new_engine_config);
                }

                return launched_engines;
            }

            @Override
            public List<String> validateCanLaunchEngines() throws Exception {
                MockEngineRemoteStateChanger state_changer = getStateChanger();
                // Only the simulated delay is applied; validation cannot fail here, and the
                // message is fixed.
                state_changer.delayForStartEngineApiCall();
                return Collections.singletonList("Validated launching some mock engines.");
            }
        };
    }
}
