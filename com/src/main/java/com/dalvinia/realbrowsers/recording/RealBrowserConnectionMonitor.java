/*
 * Reports recorder connection activity based only on the time of the last BrowserEvent message.
 * The constructor registers with RealBrowserIntegration, and each event stamps the current time.
 * The idle and active queries compare against a one-second window, while sending, receiving,
 * waiting and stalled always report false.
 */
package com.dalvinia.realbrowsers.recording;

import com.aldelix.trainer.recorder.iConnectionMonitor;
import com.dalvinia.realbrowsers.RBIMessageResponse;
import com.dalvinia.realbrowsers.RBIMessageType;
import com.dalvinia.realbrowsers.RealBrowserIntegration;
import com.dalvinia.realbrowsers.RealBrowserMessageHandler;

import java.util.HashSet;
import java.util.Set;

public class RealBrowserConnectionMonitor implements iConnectionMonitor, RealBrowserMessageHandler
{
	public RealBrowserConnectionMonitor()
	{
		RealBrowserIntegration.getInstance().addListener(RBIMessageType.BrowserEvent, this);
	}

	@Override
	public RBIMessageResponse processEvent(String event_id, String event_string)
	{
		activity();
		return null; // no response needed
	}

	@Override
	public void started()
	{
		// Resetting the time to 0 makes the monitor read as idle until the next event arrives.
		_last_activity = 0;
	}

	@Override
	public void stopped()
	{
		_last_activity = 0;
	}

	private void activity()
	{
		_last_activity = System.currentTimeMillis();
	}

	@Override
	public long lastActivity()
	{
		return _last_activity;
	}

	@Override
	public boolean isSending()
	{
		return false;
	}

	@Override
	public boolean isReceiving()
	{
		return false;
	}

	@Override
	public boolean isWaiting()
	{
		return false;
	}

	@Override
	public boolean isIdle()
	{
		 // Exactly 1000 ms since the last activity counts as neither idle nor active, because both
		 // comparisons are strict.
		 return (System.currentTimeMillis() - _last_activity) > 1000;
	}

	@Override
	public boolean isActive() 
	{
		return (System.currentTimeMillis() - _last_activity) < 1000;
	}

	@Override
	public boolean isStalled()
	{
		return false;
	}

	@Override
	public Set<String> waitingOn()
	{
		return blank_result;
	}
	Set<String> blank_result = new HashSet<String>();

	/*
	 * private vars
	 */
	private long _last_activity;

}
