package com.aldelix.util;

import com.aldelix.net.ssl.SystemCertificateStore;
import com.aldelix.trainer.server.ShutdownRequest;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.net.http.proxy.RemoteNetworkConfigurationLookup;
import com.dalvinia.process.ProcessKiller;
import com.dalvinia.process.RunningProcessList;

import java.io.IOException;

/**
 * Access to the resources of the operating system the program runs on; SystemFactory creates the
 * implementation that fits the platform.
 */
public interface iSystem
{
	/**
	 * Platform tests for the operating system this implementation was created for.
	 */
	public boolean isWindows();

	public boolean isLinux();

	public boolean isSolaris();

	public boolean isOSX();

	/**
	 * @return the current CPU utilization in percent (0-100), or -1 if it cannot be read.
	 */
	public int getLoad() throws Exception;

	/**
	 * @return the percentage of CPU time stolen by the hypervisor, or -1 if unknown.
	 */
	public int getStealPercent() throws Exception;

	/**
	 * @return the memory utilization of the host in percent, or -1 if unknown.
	 */
	public int getHostMemoryUsage() throws Exception;

	/**
	 * @return the disk utilization in percent.
	 */
	public int getDiskUtilization() throws Exception;

	/**
	 * Runs a short command and returns what it printed.
	 */
	public String executeAndRead(String command) throws RuntimeException, IOException;

	/**
	 * @return the raw output of the platform's process listing command.
	 */
	public String getTaskList() throws IOException;

	/**
	 * Name and version of this system object; this interface declares no getters for them.
	 */
	public void setName(String name);

	public void setVersion(String version);

	public String getTcpExecutableFileNameSuffix();

	public SystemPerformanceMonitor<?> getLocalPerformanceMonitor();

	public SystemCertificateStore getRootCertificateStore(boolean privileged) throws IOException;

	public String getLocalHostname();

	public ProcessKiller getProcessKiller();

	public ShutdownRequest createShutdownRequest();

	public String getBestRMIAddress();

	public RemoteNetworkConfigurationLookup getNetworkConfigLookup();

	/**
	 * Can fail with IOException when the process listing cannot be read, as getTaskList can.
	 */
	public RunningProcessList getRunningProcessList() throws IOException;
}
