/*
 * Sets up a mock cloud account whose state changer never fails and uses fixed pending (200 ms),
 * running (200 ms) and shutdown (100 ms) times, and schedules an engine's state changes. An engine
 * group made from the same account then schedules that engine's termination at once, while it is
 * still pending. After a wait, connecting to the engine must throw RemoteException.
 */
package com.aldelix.trainer.controller.engines.mock_provider;

import static org.junit.Assert.fail;

import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A mock cloud engine shut down while it is still starting, as the account's engine group
 * terminates it.
 */
public class MockEngineRemoteStateChangerTest
{
    @Test(timeout = 10000)
    public void engineShutDownBeforeItAcceptsConnectionsStaysClosed() throws Exception
    {
        MockCloudAccountConfiguration account = new MockCloudAccountConfiguration();
        MockEngineRemoteStateChanger changer = account.getStateChanger();
        changer.setFailureRate(0.0);
        changer.setPendingTime(200, 200, TimeUnit.MILLISECONDS);
        changer.setRunningTime(200, 200, TimeUnit.MILLISECONDS);
        changer.setShutdownTime(100, 100, TimeUnit.MILLISECONDS);
        MockCloudEngineConfiguration engine = new MockCloudEngineConfiguration(null, account);
        changer.scheduleRemoteStateChanges(engine);

        new MockCloudEngineGroup(new MockCloudAccountConnection(account)).scheduleTermination(engine);
        // The one-second wait is longer than the 200, 200 and 100 ms set above added together,
        // which is 500 ms.
        Thread.sleep(1000);

        try {
            engine.connectToEngine();
            fail("connected to an engine that was shut down");
        } catch (RemoteException expected) {
        }
    }
}
