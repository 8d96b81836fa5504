/*
 * Wraps a native internet handle and reads or writes numbered options on it through synchronized
 * native methods, using option numbers from WinInetOptions. Loading the class runs
 * WindowsServices.winInit() and then builds GLOBAL_HANDLE with the no-argument constructor. The
 * Java getters and notifySettingsChanged each turn into a single native option call.
 */
package com.dalvinia.windows.inet;

import com.aldelix.browser.ConnectionOption;
import com.aldelix.win32.WindowsServices;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.windows.WindowsHandle;

import java.io.IOException;

public class InternetHandle extends WindowsHandle
{
	public static final InternetHandle GLOBAL_HANDLE;

	static
	{
		WindowsServices.winInit();
		GLOBAL_HANDLE = new InternetHandle();
	}

	protected InternetHandle(long handle)
	{
		super(handle);
	}
	protected InternetHandle()
	{
		super();
	}
	@Override
	public synchronized native void close() throws IOException;

	public int getMaxConnectionsPerServer(HttpVersion version) throws IOException
	{
		int option = WinInetOptions.INTERNET_OPTION_MAX_CONNS_PER_SERVER;
		// Only V10 selects the 1.0 option (74). Any other version, null included, keeps 73.
		if(version == HttpVersion.V10)
		{
			option = WinInetOptions.INTERNET_OPTION_MAX_CONNS_PER_1_0_SERVER;
		}
		return this.getIntOption(option);
	}
	public int getConnectRetries() throws IOException
	{
		return this.getIntOption(WinInetOptions.INTERNET_OPTION_CONNECT_RETRIES);
	}
	public void notifySettingsChanged() throws IOException
	{
		// Uses the setOption overload that takes no value, so only the option number is sent.
		this.setOption(WinInetOptions.INTERNET_OPTION_SETTINGS_CHANGED);
	}
	protected synchronized native int getIntOption(int optionId) throws IOException;
	protected synchronized native long getLongOption(int optionId) throws IOException;
	protected synchronized native void setOption(int optionId, String value) throws IOException;
	protected synchronized native void setOption(int optionId, int value) throws IOException;
	protected synchronized native void setOption(int optionId) throws IOException;
	public synchronized native void queryConnectionOptions(String connectionFriendlyName,
		ConnectionOption<?>[] options) throws IOException;
	public synchronized native void setConnectionOptions(String connectionFriendlyName,
		ConnectionOption<?>[] options) throws IOException;
}
