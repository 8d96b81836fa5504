package com.dalvinia.util.usage;

import java.util.HashMap;

/**
 * Counts every time an active user uses the application.  
 * <p>
 * An active user is one that has an IID - installation identifier
 */

public class ActiveUserEventMap extends TaggedEventMap {

	public ActiveUserEventMap (long period, long main_reference_time, int max_event_index) {
		super(period, main_reference_time, max_event_index);
	}

	public void mapUsage(SessionLog session) {				
		HashMap tags = getEventTags(session.getStartTime());
		// A null tag map means the session start falls outside every tracked period, so the
		// session is ignored.
		if (null == tags) return; // too old or too new
		// if IID not found in this period, this is a unique user to count for this period
		String user_IID = session.getIID();					
		// Each IID is counted at most once per period; the IID itself is stored as the tag.
		if (null == tags.get(user_IID)) {
			countEvent(session.getStartTime());
			tags.put(user_IID, user_IID);
		}  				
	}
}
