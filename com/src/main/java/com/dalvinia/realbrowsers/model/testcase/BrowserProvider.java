/*
 * Starts a browser lazily from its configuration, caches it, and records start, ready, failure and
 * close events in the execution context. setExecutionContext has to come before getBrowser or
 * closing a live browser, because both record events through it. closeBrowser drops the instance,
 * so the next getBrowser starts a new one; testcaseFinished does this only in per-testcase mode.
 * Close notifications from the instance's monitor go out through one dispatcher to every
 * registered listener.
 */
package com.dalvinia.realbrowsers.model.testcase;

import com.aldelix.browser.Browser;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseListener;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEventType;
import com.dalvinia.util.MethodDispatcher;

import org.openqa.selenium.Dimension;

public class BrowserProvider
{

	public BrowserProvider(Browser bc, BrowserContext context, boolean new_browser_per_testcase)
	{
		_browser_config = bc;
		_context = context;
		_new_browser_per_testcase = new_browser_per_testcase;
	}


	public BrowserInstance getBrowser() throws TestcaseFailure
	{

		// Only the first call after construction or a close creates a browser; later calls return
		// the cached one.
		if (_browser == null)
		{
			_execution_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.StartBrowser, _browser_config.getDescription()));
			_browser = _browser_config.getBrowserInstance(_context);

			try
			{
				// Calling getDriver here lets a startup TestcaseFailure surface now. Clearing the
				// field means a later call retries the startup.
				_browser.getDriver();
			}
			catch (TestcaseFailure f)
			{
				_execution_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.BrowserStartupFailed));
				_browser = null;
				throw f;
			}


			try
			{
				// The size only decorates the event, for example "(window is 1280x800)". Any
				// failure while reading it falls back to a plain BrowserReady instead of failing
				// the start.
				Dimension d = _browser.getDriver().manage().window().getSize();
				_execution_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.BrowserReady, "(window is " + d.getWidth() + "x" + d.getHeight() + ")" ));
			}
			catch (Throwable t)
			{
				_execution_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.BrowserReady));
			}



			// Registered only when a browser is created, so each instance gets a single forwarding
			// listener. An instance without a monitor (headless, remote pool) has none to register.
			if (_browser.getCloseMonitor() != null) _browser.getCloseMonitor().addBrowserInstanceCloseListener(new BrowserInstanceCloseListener()
			{
				@Override
				public void browserClosed(boolean closedExternally)
				{
					// _listener is the dispatcher's implementation, so one call reaches every
					// target added through addBrowserInstanceCloseListener.
					_listener.browserClosed(closedExternally);
				}
			});
		}

		return _browser;
	}

	

	
	public BrowserContext getContext()
	{
		return _context;
	}
	
	public void testcaseFinished()
	{
		if (_new_browser_per_testcase)
			closeBrowser();
	}
	
	public void closeBrowser()
	{
		if (_browser != null)
		{
			try 
			{
				_execution_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.CloseBrowser));
			} 
			finally 
			{
				// The finally block closes and clears the browser even when recording the event
				// throws.
				_browser.close();
				_browser = null;	
			}
		}
	}

	

	// listener stuff
	private MethodDispatcher _listener_manger = new MethodDispatcher(BrowserInstanceCloseListener.class);
	/**
	 * This relies on _listener_manger being declared above it, because field initializers run in
	 * declaration order.
	 */
	protected BrowserInstanceCloseListener _listener = MethodDispatcher.<BrowserInstanceCloseListener>getImplementation(_listener_manger);

	public void addBrowserInstanceCloseListener(BrowserInstanceCloseListener b)		{ _listener_manger.addTarget(b); }
	public void removeBrowserInstanceCloseListener(BrowserInstanceCloseListener b)	{ _listener_manger.removeTarget(b);}

	

	//***** EVENT STREAM *****
	public void setExecutionContext(SteppedTestcaseExecutionContext context)
	{
		_execution_context = context;
	}

	// ***** MEMBERS *****
	private final Browser  _browser_config;
	private final BrowserContext _context;
	private final boolean _new_browser_per_testcase;
	private SteppedTestcaseExecutionContext  _execution_context = null;
	/**
	 * Null whenever no browser is running, both before the first getBrowser and after
	 * closeBrowser.
	 */
	private BrowserInstance _browser;

	


}
