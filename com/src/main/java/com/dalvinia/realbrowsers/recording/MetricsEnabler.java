package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;

/**
 * Enables metrics on the last step recorded for a URL, when the URL changes,
 * a URL load completes, or the recording finishes.
 */
public class MetricsEnabler
{
	public void handleEvent(RecordedBrowserEvent event_, Step step_ )
	{
		// Looks for the last step before the URL changed
		if (_last_step != null && event_.url != null)
		{
			if (!event_.url.equals(_last_url) )
			{
				// We've hit a change in URL. So enable metrics on the last step.
				_last_step.setMetricsEnabled(true);
			}
		}
		
		_last_step = step_;
		_last_url = event_.url;
	}

	/**
	 * When URL is done, enable metrics on the last step. This way, even a "click"
	 * that's the very last step before the URL is complete gets metrics. Or an action
	 * like waiting for an element gets metrics if it's used to delay until the end of
	 * a URL load. 
	 */
	public void urlCompleted(String url_)
	{
		if( url_.equals(_last_url) )
		{
			// Not a whole new URL. Ignore it.
			return;
		}
		if( _last_step == null )
		{
			// No step recorded yet
			return;
		}
		_last_step.setMetricsEnabled(true);
		_last_url = url_;
		// Clearing the step stops a later URL change from enabling metrics on it twice.
		_last_step = null;
	}
	
	public void finishRecording()
	{
		// Enable metrics on the final recorded step
		if( _last_step != null )
		{
			_last_step.setMetricsEnabled(true);
		}
	}
	private Step _last_step;
	private String _last_url;
}
