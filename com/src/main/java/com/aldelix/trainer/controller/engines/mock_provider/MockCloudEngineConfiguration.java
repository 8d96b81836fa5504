/*
 * Represents one mock engine whose simulated remote state is written by the state changer's timer
 * thread and copied into a known state only when updateKnownState is polled. isRunning and
 * isFinishedRunning read the known state, so a state change becomes visible only after the group's
 * next state update. Connections are refused until the state changer allows them, and then use a
 * mock playback engine and the local agent application.
 */
package com.aldelix.trainer.controller.engines.mock_provider;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.trainer.model.TestcaseType;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements a configuration for a fake cloud test engine. Instead of a
 * remote connection, it uses a mock playback engine and the local agent
 * application inside this JVM.
 *
 */
class MockCloudEngineConfiguration extends CloudEngineConfiguration {
    /**
     * Shared by all instances, so ids start at 1 and are unique in this JVM, giving hosts such as
     * "mock-engine-1".
     */
    private static final AtomicInteger ID_COUNT = new AtomicInteger();

    private final int _id = ID_COUNT.incrementAndGet();
    
    private final CloudAccountConfiguration _account;
    
    // Represents the state we've communicated to the app, updated when we
    // notice a change to the _remote_state.
    private final AtomicReference<MockEngineState> _known_state = new AtomicReference<MockEngineState>(MockEngineState.PENDING);
    
    // The simulated state of the remote server.
    private volatile MockEngineState _remote_state = MockEngineState.PENDING;
    
    private volatile boolean _allow_connect = false;

    private volatile boolean _shutdown_initiated = false;

    private iPlaybackEngine _engine;

    protected MockCloudEngineConfiguration(TestcaseType test_case_type, CloudAccountConfiguration account) {
        super(test_case_type);
        this._account = account;
    }

    @Override
    protected String getHost() {
        return "mock-engine-" + _id;
    }

    @Override
    public String getTooltip() {
        return "Mock Cloud Engine #" + _id;
    }

    @Override
    public boolean isRunning() {
        return _known_state.get() == MockEngineState.RUNNING;
    }

    @Override
    public boolean isFinishedRunning() {
        // A failed start (SPLAT), a shutdown under way, and termination all count as finished; any
        // other state does not.
        MockEngineState state = _known_state.get();
        switch (state) {
            case SPLAT:
            case SHUTTING_DOWN:
            case TERMINATED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Redeclaring the protected method in this package lets MockCloudEngineGroup, in the same
     * package, call it.
     */
    @Override
    protected void initiateShutdown() {
        super.initiateShutdown();
    }

    /**
     * Connections are cut off and the cached engine dropped first, so no new connection succeeds
     * once the simulated state shows SHUTTING_DOWN.
     */
    void noticeShutdownInitiated() {
        _allow_connect = false;
        _engine = null;
        setRemoteState(MockEngineState.SHUTTING_DOWN);
        _shutdown_initiated = true;
    }

    @Override
    public CloudAccountConfiguration getAccount() {
        return _account;
    }

    @Override
    public String getEngineName() {
        return getHost();
    }

    @Override
    protected iPlaybackEngine connectToEngine() throws RemoteException, NotBoundException {
        // Until the state changer's connect task runs, every attempt fails with RemoteException,
        // as it would with a remote engine that has not booted yet.
        if (!_allow_connect) {
            throw new RemoteException("not ready yet");
        }
        if (_engine == null) {
            // One mock playback engine is made per configuration and reused until
            // noticeShutdownInitiated clears it.
            _engine = LocalPlaybackEngine.createMockInstance();
        }
        return _engine;
    }

    @Override
    public IAgentApplication getApplicationControl() throws RemoteException, NotBoundException {
        // All mock engines share the agent application of this JVM.
        return AgentApplication.getLocalInstance();
    }

    @Override
    public boolean hasTerminationInitiated() {
        return _shutdown_initiated;
    }

    boolean updateKnownState() {
        MockEngineState new_state = _remote_state;
        // The swap is atomic, so a change is reported once: after the remote state goes from
        // PENDING to RUNNING the first call returns true and the next returns false.
        MockEngineState old_state = _known_state.getAndSet(new_state);
        return old_state != new_state;
    }

    void setRemoteState(MockEngineState state) {
        _remote_state = state;
    }

    void setAllowConnect(boolean allow_connect) {
        _allow_connect = allow_connect;
    }
}
