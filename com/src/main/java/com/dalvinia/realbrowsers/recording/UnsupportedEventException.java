/*
 * Checked exception that carries the browser event no step could be built for; its message
 * includes that event's string form.
 */
package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;

public class UnsupportedEventException extends Exception
{
	public UnsupportedEventException(RecordedBrowserEvent event)
	{
		_event = event;
	}
	
	public RecordedBrowserEvent getEvent()
	{
		return _event;
	}

	@Override
	public String getMessage()
	{
		return "Unable to process event:\n" + _event;
	}

	RecordedBrowserEvent _event;
}
