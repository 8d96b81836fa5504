/*
 * Stops the load test that is active at construction on a remote monitor agent, retrying until the
 * remote call returns. The constructor takes the test id and name under the monitor's
 * model-modification lock, along with the current agent and configuration. run stops the test,
 * logs the outcome when debugging is on, and may re-enable the configuration. _result carries the
 * agent's answer from stopTest to the two later steps, so they must run in this order.
 */
package com.dalvinia.servers;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.agent.server.IServerMonitorAgent;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

class AgentStopper implements Runnable {
    AgentStopper(RemoteAgentServerMonitor configuration)
    {
        // Reading id and name under one hold of the lock keeps both from the same active test.
        synchronized(configuration.getModelModificationLock()) {
            LoadtestResult active_test = configuration._manager.getActiveService().getTest();
            // Only this test id is sent, so a test started after construction is not stopped.
            _stopped_tests = Collections.singleton(active_test.getTestId());
            _test_name = active_test.getName();
        }
        _agent = configuration.peekAgent();
        _configuration = (RemoteAgentServerMonitorConfiguration)configuration._configuration;
    }

    @Override
    public void run() {
        stopTest();
        echoSuccessDiagnostic();
        restoreConfigurationState();
    }

    private void stopTest() {
        boolean failed;
        // No retry limit: any Throwable, errors included, leads to another attempt, and the loop
        // exits only when stopTest returns.
        do {
            failed = false;
            try {
                reconnectToAgent();
                _result = _agent.stopTest(_stopped_tests);
            } catch (final Throwable t) {
                if (DEBUG_AGENT_STOPPER)
                    Debug.log.out("AgentStopper - communication failure with agent", t);
                // Dropping the agent makes the next attempt fetch a fresh one instead of reusing
                // the one that failed; a null agent from peekAgent is handled the same way.
                _agent = null;
                failed = true;
                pauseForRetry();
            }
        } while(failed);
    }

    private void reconnectToAgent() throws RemoteException, NotBoundException {
        if (_agent==null)
            _agent = ServerMonitorAgent.getMonitorAgent(_configuration);
    }

    private static void pauseForRetry() {
        try {
            Thread.sleep(AGENT_STOP_RETRY_DELAY_MS);
        } catch (InterruptedException e) {
            if (DEBUG_AGENT_STOPPER)
                Debug.log.out("AgentStopper - interrupted during retry delay", e);
        }
    }

    private void echoSuccessDiagnostic()
    {
        if (!DEBUG_AGENT_STOPPER)
            return;
        // Anything but TRUE, including FALSE or null, is logged as the test no longer running.
        if (Boolean.TRUE.equals(_result))
            Debug.log.out("AgentStopper - stopped test " + _test_name + " on engine " + _configuration.getHost());
        else
            Debug.log.out("AgentStopper - reconnected to engine " + _configuration.getHost() + ", but test " + _test_name + " is no longer running");
    }

    private void restoreConfigurationState() {
        // Re-enabling happens only when the agent did not answer FALSE, the configuration is
        // currently disabled and auto-enable is set; a null or TRUE result both qualify.
        if (Boolean.FALSE.equals(_result)
         || _configuration.isEnabled()
         || !_configuration.getAutoEnable())
            return;
        try {
            _configuration.enable();
        } catch (Exception e) {
            Debug.log.out("AgentStopper: re-established connection to agent but unable to restore configuration", e);
        }
    }

    private Boolean _result = null;
    private IServerMonitorAgent _agent;
    private final RemoteAgentServerMonitorConfiguration _configuration;
    private final String _test_name;
    private final Collection<UUID> _stopped_tests;
    public static boolean DEBUG_AGENT_STOPPER = DebugProperties.getDebugState("AgentStopper.progress");
    static final long AGENT_STOP_RETRY_DELAY_MS
        = SystemProperties.getInstance()
            .getAgentPostMortemStopRetryDelay().toMilliSeconds();
}
