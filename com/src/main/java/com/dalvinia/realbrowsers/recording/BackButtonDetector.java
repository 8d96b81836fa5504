/*
 * Keeps a history of committed URLs and turns back and forward navigations into replayable steps.
 * A forward_back commit that matches the neighbouring entry yields a BackAction or ForwardAction
 * step and moves the cursor. Any other commit appends its URL as new navigation.
 */
package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.model.actions.BackAction;
import com.dalvinia.realbrowsers.model.actions.ForwardAction;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.recording.events.BrowserEventType;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;

import java.util.ArrayList;
import java.util.List;

public class BackButtonDetector
{
	public Step checkForBackButtonPress( RecordedBrowserEvent event_ )
	{
		// No matter what, just don't care about "auto_subframe" transitions
		if( ! event_.type.equals(BrowserEventType.onCommitted) || 
				"auto_subframe".equals(event_.transitionType) )
		{
			return null;
		}
		Step result = null;
		// A forward_back commit to a URL that matches neither neighbour returns null and leaves
		// the history unchanged.
		if( event_.transitionQualifiers != null && event_.transitionQualifiers.contains("forward_back") )
		{
			// Back is tested first, so if both neighbours hold the same URL the step is a
			// BackAction.
			if( event_.url.equals(getPreviousURL()) )
			{
				result = new SingleActionStep( new BackAction() );
				result.setMetricsEnabled(true);
				_current_url--;
			}
			else if( event_.url.equals( getNextURL() ) )
			{
				result = new SingleActionStep( new ForwardAction() );
				result.setMetricsEnabled(true);
				_current_url++;
			}
		}
		else
		{
			navigate( event_ );
		}
		return result;
	}
	
	private String getPreviousURL()
	{
		if( _current_url <= 0 )
		{
			return null;
		}
		return _urls_visited.get( _current_url -1 );
	}

	private String getNextURL()
	{
		if( _current_url + 1 < _urls_visited.size() )
		{
			return _urls_visited.get( _current_url + 1 );
		}
		return null;
	}

	private void navigate( RecordedBrowserEvent event_ )
	{
		// New URL. Remove the tail end of URLs and insert new URL on the end
		while( _current_url < _urls_visited.size() -1 )
		{
			_urls_visited.remove( _urls_visited.size() -1 );
		}
		_urls_visited.add( event_.url );
		_current_url++;
	}

	private List<String> _urls_visited = new ArrayList<>();
	/**
	 * Index of the current entry in _urls_visited. It is -1 before the first commit, so the first
	 * navigate brings it to 0.
	 */
	private int _current_url = -1;
}
