package com.dalvinia.util.usage;

/**
 * Counts every session from every user.  It doesn't check to see if the session is from
 * a unique user.
 */
public class SessionCountEventMap extends EventMap {

	public SessionCountEventMap (long period, long main_reference_time, int max_event_index) {
		super(period, main_reference_time, max_event_index);
	}
	
	public void mapSession(SessionLog session) {
		// Sessions are counted by their start time only; the same user can be counted many times
		// in one period.
		countEvent(session.getStartTime());
	}
}
