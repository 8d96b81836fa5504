/*
 * Holds recorded events in arrival order and gives each an id counting up from 1, so the first
 * event added gets 1 and the third gets 3. getEvent scans the list using equals, and returns null
 * when no event matches.
 */
package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RealBrowserRecording implements Serializable {
	public void addEvent(RecordedBrowserEvent e) {
		e.setId(_next_id++);
		_events.add(e);
	}

	public RecordedBrowserEvent getEvent(Object id) {
		for (RecordedBrowserEvent e : _events)
			if (e.getId().equals(id))
				return e;
		return null;
	}

	private List<RecordedBrowserEvent> _events = new ArrayList<RecordedBrowserEvent>();

	private int _next_id = 1;
	private static final long serialVersionUID = 7898584987275503717L;
}
