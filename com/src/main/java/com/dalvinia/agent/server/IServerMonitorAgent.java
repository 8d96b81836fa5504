package com.dalvinia.agent.server;

import com.dalvinia.agent.MonitorConfiguration;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.util.Duration;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.UUID;

/** Interface used for communicating with one or more agents performing data collection during a test. */
public interface IServerMonitorAgent extends Remote
{
	/** Bind name for server monitor agents */
	public static final String RMI_ID = "PeltaNorServerMonitorAgent";
	
	/** Server name used when agent included in agent broadcast mode. */
	public static final String AGENT_BROADCAST_SERIAL = "Agent-Broadcast";
    
    /** Reserved identifier to use for manual tests that do not have an associated definition. */
    public static final UUID MANUAL_TEST_ID = new UUID(1224979098644775048L, 1432748032L);
    
    /**
     * Special value used to represent lack of a metric set id when one is required.
     */
    public static final int NO_TEST_METRIC_SET_ID = -1;
	
	/**
	 * Pause until a new live sample is available and returns the sample.
	 * 
	 * @return A metric sample.
	 * @throws InterruptedException
	 */
	public ISample waitForNextLiveSample(int metric_set) throws InterruptedException, PerformanceMonitorException, RemoteException;
	
	/** 
	 * Pause until a new sample is available and returns the sample.
	 * 
	 * @return Either a metric sampled during the test or an Exception object.
	 * @throws InterruptedException
	 */
	public Object waitForNextTestSample(int metric_set) throws InterruptedException, RemoteException;

	/**
	 * Get the available log file locations on this agent.
	 * 
	 * @return
	 */
	public Collection<LogFileDescription> getAvailableLogs() throws RemoteException;
	
	/**
	 * Changes the settings to be used by this agent when monitoring.
	 * 
	 * @param config
	 * @return the number of the configuration's counters that were enabled.
	 * @throws PerformanceMonitorException 
	 */
	public int setConfiguration(MonitorConfiguration config) throws IOException, PerformanceMonitorException;
	
	/**
	 * Gets the current configuration settings being used by the agent.
	 * Note: This does not include the assigned metric set id used for the agent.
	 * 
	 * @return
	 */
	public MonitorConfiguration getConfiguration() throws RemoteException;
	
	/**
	 * Initialize the agent to collect metric and error data for the specified test name and id. The agent
	 * will collect data for a time duration of maximum_duration.
	 * 
	 * @param description A short description of the test.
	 * @param test_id A universally unique identifier for the test.
	 * @param controller_set_id The local metric set used to reference metrics that will be collected during the test.
	 * @param maximum_duration The expected duration of the test.
	 * @return
	 * @throws PerformanceMonitorException
	 */
	public boolean prepareForTest(String description, UUID test_id, int controller_set_id, Duration maximum_duration) throws PerformanceMonitorException, RemoteException;
	
	/**
	 * Record metric samples on this computer for the given metric set after the given delay.
	 * 
	 * @param metric_set_id
	 * @param start_delay
	 * @return
	 */
	public int startTestIn(int metric_set_id, Duration start_delay) throws RemoteException;
	
	/**
	 * Prepares the agent to stop recording metric sampled for the tests with the given ids as soon as possible.
	 * 
	 * @param test_ids
	 * @return
	 * @throws PerformanceMonitorException
	 */
	public Boolean stopTest(Collection<UUID> test_ids) throws PerformanceMonitorException, RemoteException;
}
