package com.dalvinia.util.usage;

/**
 * Counts the first time that each user used the application.
 */
public class FirstUsageEventMap extends EventMap {

	/**
	 * Each call counts the user once, at that user's first-use time; calling it twice for the same
	 * user counts twice.
	 */
	public FirstUsageEventMap (long period, long main_reference_time, int max_event_index) {
		super(period, main_reference_time, max_event_index);
	}

	public void mapFirstUsage(UserStats user) {
		countEvent(user.getFirstUseTime());
	}
}
