package com.aldelix.trainer.server;

import com.aldelix.net.ssl.SystemCertificateStore;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.net.http.proxy.RemoteNetworkConfigurationLookup;
import com.dalvinia.process.ProcessKiller;
import com.dalvinia.process.ProcessListParser;
import com.dalvinia.process.RunningProcessList;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * This is an abstract implementation of the System interface.
 */
public abstract class AbstractSystem implements iSystem
{
	/**
	 * Constructor
	 */
	public AbstractSystem()
	{
	}

	/**
	 * @return true if this is Windows, false if not.
	 */
	public boolean isWindows()
	{
		return(false);
	}

	/**
	 * @return true if this is Linux, false if not.
	 */
	public boolean isLinux()
	{
		return(false);
	}

	/**
	 * @return true if this is Solaris, false if not.
	 */
	public boolean isSolaris()
	{
		return(false);
	}

	/**
	 * @return true if this is OSX false if not.
	 */
	public boolean isOSX()
	{
		return(false);
	}


	/**
	 * @return the current percentage of CPU time stolen by the hypervisor.
	 * This can be broadly thought of as the amount of time that this
	 * system was begged to no longer use the CPU. The value returned
	 * is an integer between 0 and 100. The value returned will be
	 * -1 if the data cannot be obtained, such as could be the case for
	 * real hardware where no hypervisor exists and "steal" is not a
	 * concept. Additionally, older OS or drivers may not yet provide the
	 * "steal" metric.
	 */
	public int getStealPercent() throws Exception
	{
		return(-1);
	}

	/**
	 * @return the current percentage of disk utilization reported by the OS.
	 * The value returned is an integer between 0 and 100.
	 */
	public int getDiskUtilization() throws Exception
	{
		throw new Exception("Disk utilization not yet implemented for " + getClass().getSimpleName());
	}

	/**
	 * @return the platform-path to the keytool executable for this platform.
	 */
	public String getKeytool()
	{
		return(System.getProperties().getProperty("java.home") + "/bin/keytool");
	}

	/**
	 * Executes the specified command and returns the system output. Use
	 * this method only for quick commands that return a small amount
	 * of output.
	 */
	public String executeAndRead(String command) throws RuntimeException, IOException
	{
		// The command is split on whitespace by Runtime.exec, with no shell involved.
		Process proc = Runtime.getRuntime().exec(command);
		StringBuilder builder = new StringBuilder();
		LineNumberReader in = new LineNumberReader(new InputStreamReader(proc.getInputStream()));
		String line = in.readLine();
		while (line != null)
		{
			builder.append(line);
			builder.append('\n');
			line = in.readLine();
		}
		// Stderr is read only after stdout has reached EOF. A process that fills its stderr pipe
		// first can block, so this suits only small outputs. Stderr lines are appended after all
		// stdout lines.
		LineNumberReader err = new LineNumberReader(new InputStreamReader(proc.getErrorStream()));
		line = err.readLine();
		while (line != null)
		{
			builder.append(line);
			builder.append('\n');
			line = err.readLine();
		}
		err.close();
		return(builder.toString());
	}

	/**
	 * @return the user-friendly name of this system
	 */
	public String getName()
	{
		return(_name);
	}

	/**
	 * Sets the user-friendly name of this system
	 */
	public void setName(String name)
	{
		_name = name;
	}

	/**
	 * Returns the version of the OS (e.g. "5.1").
	 */
	public String getVersion()
	{
		return(_version);
	}

	/**
	 * Sets the version of the OS (e.g. "5.1").
	 */
	public void setVersion(String version)
	{
		_version = version;
	}

	/**
	 * @return an optional suffix that is to be added when searching for
	 * TCP Helper binaries on the filesystem. Return value may be a blank
	 * or null string if no suffix is to be used.
	 */
	public String getTcpExecutableFileNameSuffix()
	{
		return("");
	}

	/**
	 * @return a platform specific implementation of PerformanceMonitor. This
	 * method may return null if performance monitoring is not supported in
	 * the current platform.
	 */
	public SystemPerformanceMonitor<?> getLocalPerformanceMonitor()
	{
		return(null);
	}

	/**
	 * @return a store of root authority certificates for the local system, or
	 * null if not supported.
	 */
	public SystemCertificateStore getRootCertificateStore(boolean privileged) throws IOException
	{
		return(null);
	}

	/**
	 * @return the best name for this system that can be resolved.
	 */
	public String getLocalHostname()
	{
		String hostname;
		try
		{
			hostname = InetAddress.getLocalHost().getCanonicalHostName();
		}
		catch (UnknownHostException e)
		{
			Debug.log.out(TextFactory.getText("console.name_resolution_failed"));
			// The fallback output keeps its trailing newline. If running the command also fails,
			// "unknown" is used.
			try { hostname = this.executeAndRead("hostname"); }
			catch (Exception e2) { e2.printStackTrace(); hostname = "unknown"; }
		}
		return(hostname);
	}

	/**
	 * @return an object suitable for killing processes by a given name on
	 * the current platform. This method may return null if process termination
	 * is not supported.
	 */
	public ProcessKiller getProcessKiller()
	{
		return(null);
	}

	/**
	 * @return The object that handles issuing shutdown commands for this
	 * system, or null if not supported.
	 */
	public ShutdownRequest createShutdownRequest()
	{
		return(null);
	}

	/**
	 * @return the best host name or address under which the RMI registry can be
	 * published: the configured agent or engine RMI address, the resolvable local
	 * host name, or the first non-loopback IPv4 interface address. Returns null
	 * if none is found or if "java.rmi.server.hostname" is set.
	 */
	public String getBestRMIAddress()
	{
		String ip_addr = null;
		// When that property is set, null is returned so the explicit JVM setting takes effect.
		if (System.getProperty("java.rmi.server.hostname") == null)
		{
			SystemProperties config = SystemProperties.getInstance();
			ip_addr = config.getAgentRMIAddress();
			if (ip_addr != null) return(ip_addr);
			ip_addr = config.getEngineRMIAddress();
			if (ip_addr != null) return(ip_addr);

			/* Check if localhost is resolvable
			 */
			try
			{
				InetAddress localhost = InetAddress.getLocalHost();
				if (localhost.isLoopbackAddress() == false) return(localhost.getHostName());
			}
			catch (UnknownHostException e)
			{
				Debug.log.out(TextFactory.getText("console.name_resolution_failed"));
			}

			/* Scan over the system interfaces and use the first one that is not a loopback and
			 * is not IPv6...
			 */
			try
			{
				Enumeration<NetworkInterface> enums = NetworkInterface.getNetworkInterfaces();
				while (enums.hasMoreElements())
				{
					NetworkInterface iface = enums.nextElement();
					Enumeration<InetAddress> addresses = iface.getInetAddresses();
					while (addresses.hasMoreElements())
					{
						InetAddress address = addresses.nextElement();
						if (address.isLoopbackAddress() == false)
						{
							// A colon in the textual form is used to detect IPv6 addresses.
							boolean isIpv6 = address.getHostAddress().contains(":");
							if (isIpv6 == false)
							{
								// Returns the first qualifying address in interface enumeration
								// order, which the platform decides.
								return(address.getHostAddress());
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				Debug.log.out(TextFactory.getText("console.no_network"));
				e.printStackTrace();
			}
		}
		return(null);
	}


	/**
	 * @return the lookup used for remote network configuration, or null if
	 * not supported.
	 */
	public RemoteNetworkConfigurationLookup getNetworkConfigLookup()
	{
		return(null);
	}

	/**
	 * @return the current set of running processes
	 */
	public RunningProcessList getRunningProcessList() throws IOException
	{
		ProcessListParser parser = ProcessListParser.getParser(this);
		// Null means process listing is not supported for this system.
		if (parser == null) return(null);
		return(parser.parseProcessList(getTaskList()));
	}

	private String _name = null;
	private String _version = null;
}
