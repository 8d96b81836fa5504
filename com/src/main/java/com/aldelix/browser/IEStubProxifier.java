/*
 * Makes the next launched instance of a browser use a given proxy through the native SetProxy
 * stubs, then waits for confirmation. Call proxyNextLaunch, launch the browser, then call
 * waitForLaunch. The native callbacks onSetProxy and onTimeout set flags under this object's
 * monitor and wake the waiting thread. The native library is loaded lazily, at most once across
 * all instances.
 */
package com.aldelix.browser;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.io.File;
import java.util.concurrent.TimeUnit;

import peltanor.SetProxy;

public class IEStubProxifier extends SetProxy {

	public IEStubProxifier() {
		setTimeout(60, TimeUnit.SECONDS);
	}

	/**
	 * The default is 60 seconds. A null unit or a non-positive time is rejected before any field
	 * changes.
	 */
	public void setTimeout(long time_out, TimeUnit unit) {

		if (unit == null) {
			throw new NullPointerException();
		}
		if (time_out <= 0) {
			throw new IllegalArgumentException(Long.toString(time_out));
		}

		_timeout = time_out;
		_timeout_unit = unit;
	}

	@Override
	public void onSetProxy() {
		if (_debug_progress) {
			Debug.log.out("IEStubProxifier - proxy configuration applied");
		}
		synchronized (this) {
			_proxy_changed = true;
			this.notifyAll();
		}
		super.onSetProxy();
	}

	@Override
	public void onTimeout() {
		if (_debug_progress) {
			Debug.log.out("IEStubProxifier - timed out");
		}
		synchronized (this) {
			_timeout_received = true;
			this.notifyAll();
		}
		super.onTimeout();
	}

	/**
	 * When HTTP and HTTPS share host and port, the result is just "p:8080". If only the HTTPS port
	 * differs, say 8443, it becomes "http=p:8080 https=p:8443". A null HTTP host throws
	 * NullPointerException at the equals check.
	 */
	private static String getProxificationString(BrowserProxySettings settings) {

		String httpHost = settings.getHttpProxyHost();
		int httpPort = settings.getHttpProxyPort();

		String httpsHost = settings.getHttpsProxyHost();
		int httpsPort = settings.getHttpsProxyPort();

		StringBuilder buffer = new StringBuilder(100);

		appendHostPort(buffer, httpHost, httpPort);

		if (httpPort != httpsPort || !httpHost.equals(httpsHost)) {

			buffer.insert(0, "http=");
			buffer.append(" ");
			buffer.append("https=");
			appendHostPort(buffer, httpsHost, httpsPort);
		}

		return buffer.toString();
	}

	private static void appendHostPort(StringBuilder buffer, String domain, int port) {
		buffer.append(domain);
		buffer.append(':');
		buffer.append(port);
	}

	/**
	 * The flags are reset before the stub is armed, so a signal left from an earlier launch cannot
	 * end the next wait. The extension is stripped from the executable name, so "iexplore.exe"
	 * becomes "iexplore". The timeout is passed in whole seconds, so a 500 ms timeout becomes 0.
	 */
	public void proxyNextLaunch(Browser browser, BrowserProxySettings settings) throws Exception {

		prepForProxification();

		synchronized (this) {
			_proxy_changed = false;
			_timeout_received = false;
		}

		String browserPath = browser.getPath();

		File browserFile = new File(browserPath);

		String name = browserFile.getName();

		int lastDot = name.lastIndexOf('.');

		if (lastDot >= 0) {
			name = name.substring(0, lastDot);
		}

		setNextInstanceProxyServer(name, 1, (int) _timeout_unit.toSeconds(_timeout), getProxificationString(settings));
	}

	@Override
	public void setNextInstanceProxyServer(String name, int type, int timeout, String proxy) throws Exception {
		if (_debug_progress) {
			Debug.log.out("IEStubProxifier - preparing proxification for " + name + ", " + type + ", " + timeout + ", " + proxy);
		}
		super.setNextInstanceProxyServer(name, type, timeout, proxy);
	}

	/**
	 * Waits at most the configured timeout, measured from this call. After each wake-up the time
	 * left is recomputed, so early or spurious wake-ups do not stretch the wait. Returns true only
	 * if onSetProxy arrived; a timeout callback or the time running out gives false.
	 */
	public synchronized boolean waitForLaunch() throws InterruptedException {

		long duration = _timeout_unit.toNanos(_timeout);

		long end = System.nanoTime() + duration;

		while (duration > 0L) {

			if (_proxy_changed | _timeout_received) {
				break;
			}

			TimeUnit.NANOSECONDS.timedWait(this, duration);
			duration = end - System.nanoTime();

		}
		return _proxy_changed;
	}

	/**
	 * The flag is set only after loadLibrary succeeds, so a failed load throws
	 * UnsatisfiedLinkError and the next call tries again.
	 */
	private static synchronized void prepForProxification() {
		if (!_stubs_loaded) {
			System.loadLibrary("PeltaNorProxy");
			_stubs_loaded = true;
		}
	}

	/**
	 * Turns a failed native load into false instead of an error.
	 */
	public static synchronized boolean isSupported() {

		try {
			prepForProxification();
		} catch (UnsatisfiedLinkError ule) {
			return false;
		}

		return _stubs_loaded;
	}

	/**
	 * Applies the proxy string to the current process through a fresh SetProxy, loading the native
	 * stubs first if needed.
	 */
	public static synchronized void setInProcessProxyServer(BrowserProxySettings settings) throws Exception {

		prepForProxification();

		String proxyValues = getProxificationString(settings);

		if (_debug_progress) {
			Debug.log.out("IEStubProxifier - preparing in-process proxy settings: " + proxyValues);
		}

		SetProxy s = new SetProxy();

		s.setInProcessProxyServer(proxyValues);
	}

	private long _timeout;
	private TimeUnit _timeout_unit;

	private boolean _proxy_changed = false;
	private boolean _timeout_received = false;

	private static boolean _stubs_loaded = false;

	public static boolean _debug_progress = DebugProperties.getDebugState("IEStubProxifier.progress");
}
