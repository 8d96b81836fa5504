/*
 * Holds one feature's running totals: total uses, sessions, per-IID use counts, and uses binned by
 * day, week and month around this object's creation time.
 */
package com.dalvinia.util.usage;

import java.util.HashMap;

class FeatureStats {
	
	int _usages = 0;
	HashMap _users = new HashMap(); // maps String to MutableInteger
	int _sessions_used = 0;
	EventMap _daily_usages = new EventMap(EventMap.PERIOD_DAY, System.currentTimeMillis(), 30);
	EventMap _weekly_usages = new EventMap(EventMap.PERIOD_WEEK, System.currentTimeMillis(), 30);
	EventMap _monthly_usages = new EventMap(EventMap.PERIOD_MONTH, System.currentTimeMillis(), 30);
}
