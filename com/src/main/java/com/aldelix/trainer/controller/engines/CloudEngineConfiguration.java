/*
 * Base for engines running on cloud machines, reached through the host a subclass reports and
 * marked for automatic enabling on construction. The address is cached per hostname and rebuilt
 * only when the hostname changes. Registering a configuration manager also registers the engine
 * with its cloud engine manager, which handles termination: shutdown is diverted there until
 * termination has been initiated. A pending enable task and an automatic-connection flag are held
 * here for other code in this package to set, read and cancel.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.util.Debug;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.net.hostname.InvalidHostnameException;
import com.dalvinia.trainer.model.TestcaseType;

import java.rmi.registry.Registry;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

public abstract class CloudEngineConfiguration extends BaseRemoteEngineConfiguration {

	protected CloudEngineConfiguration(TestcaseType testcaseType) {
		_testcase_type= testcaseType;
		setAutoEnable(true);
	}

	@Override
	public HostPort getAddress() {
		String hostname = getHost();
		if (hostname == null) {
			return null;
		}
		HostPort hostport = _last_hostport;
		// The cached value is reused only while getHost still returns the same name; an invalid
		// hostname is logged and gives null.
		if (hostport != null && hostname.equals(hostport.getHostName().toString())) {
			return hostport;
		}
		try {
			// Engines are reached on the RMI registry port.
			hostport = new HostPort(hostname, Registry.REGISTRY_PORT);
			_last_hostport = hostport;
		} catch (InvalidHostnameException ex) {
			Debug.log.out("CloudEngineConfiguration.getAddress() - invalid hostname: " + hostname, ex);
			return null;
		}
		return hostport;
	}

	protected abstract String getHost();

	public abstract String getTooltip();

	public abstract boolean isRunning();
	
	public abstract boolean isFinishedRunning(); 

	public abstract boolean hasTerminationInitiated();
	
	public abstract CloudAccountConfiguration getAccount();

	@Override
	protected void initiateShutdown() {
		// Once termination has been initiated the method returns normally and the regular shutdown
		// proceeds.
		if (! hasTerminationInitiated()) {
			getConfigurationManager().getCloudEngineManager().scheduleEngineTermination(this);
			// Termination has been scheduled, so the regular shutdown of this engine is not continued.
			throw new AsychronousShutdownException();
		}
	}

	@Override
	protected synchronized void setConfigurationManager(EngineConfigurationManager value) {
		super.setConfigurationManager(value);
		if (value != null) {
			value.getCloudEngineManager().register(this);
		}
	}
	
	@Override
	public TestcaseType getOptimalTestcaseExecutionType() {
		return _testcase_type;
	}
	
	private final AtomicReference<Future<?>> _pending_connection_task = 
			new AtomicReference<Future<?>>();
	
	private final TestcaseType _testcase_type;
	private volatile HostPort _last_hostport;

	void setPendingEnableTask(Future<?> task) {
		_pending_connection_task.set(task);
	}
	
	boolean cancelPendingEnableTask() {
		// getAndSet clears the slot atomically, so of two concurrent callers only one gets the
		// task; cancel(true) may interrupt it if it is already running.
		Future<?> prev = _pending_connection_task.getAndSet(null);
		if (prev == null) {
			return false;
		}
		return prev.cancel(true);
	}
	
	private volatile boolean _auto_connection_pending;
	
	void setAutomaticConnectionPending(boolean value) {
		_auto_connection_pending = value;
	}
	
	public boolean isAutomaticConnectionPending() {
		return _auto_connection_pending;
	}
}
