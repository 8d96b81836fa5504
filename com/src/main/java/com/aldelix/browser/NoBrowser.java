package com.aldelix.browser;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

/**
 * Representation of no browser; every launch does nothing.
 */
public class NoBrowser
extends Browser
{
	
	/**
	 * Generated version ID.
	 */
	private static final long serialVersionUID = 3907995931383802160L;
	
	/**
	 * Create a browser instance that will do nothing.
	 * 
	 * @param name The name that is to be displayed.
	 */
	public NoBrowser(String name) {
		// No version and no path; the cast picks the String path constructor.
		super(name, null, (String) null);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @return An empty set.
	 */
	@Override
	public Set<String> getProcessNames() {
		// A fresh empty set; it cannot be changed, so callers must not add to it.
		return Collections.emptySet();
	}
	
	/**
	 * Does not display the <code>url</code> in a browser.
	 * 
	 * @param context Context in which the display of the URL occurs.
	 * @return Always <code>null</code>, since nothing is launched.
	 * @see com.aldelix.browser.Browser#displayURL(java.lang.String, com.aldelix.browser.BrowserLaunchContext)
	 */
	@Override
	public Process displayURL(String url, BrowserLaunchContext context) throws IOException {
		// Callers must handle a null process, because nothing is started.
		return null;
	}
	
	/**
	 * Does not launch a new browser instance.
	 * 
	 * @param path {@inheritDoc}
	 * @param context {@inheritDoc}
	 * @return Always <code>null</code>, since nothing is launched.
	 * @throws IOException {@inheritDoc}
	 */
	@Override
	protected Process launchNewBrowser(String path, BrowserLaunchContext context) throws IOException {
		return null;
	}
	
	/**
	 * No-op method (since no cache is managed).
	 */
	@Override
	public void clearCache() {
		// No browser to clear; do nothing.
		return;
	}
	
	/**
	 * No-op method (since no cookies are managed).
	 */
	@Override
	public void clearCookies() {
		// No browser to clear; do nothing.
		return;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @return <tt>true</tt> since this type has nothing to track.
	 */
	@Override
	public boolean getContinueRecordingAfterProcessExit() {
		// Since no process is ever launched, recording must not stop because of a process exit.
		return true;
	}
	
}
