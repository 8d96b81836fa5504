/*
 * Aggregates feature usage across session logs: each processLog call adds a log's positive feature
 * counts into a per-name FeatureStats, and the getters read those totals back, giving 0 or null
 * for names never counted.
 */
package com.dalvinia.util.usage;

import java.util.HashMap;

/**
 * Calculates features usage statistics.
 */
public class FeatureStatsCalculator implements SessionLogCalculator {


	// Public methods

	@Override
	public void processLog(SessionLog log)	
	{	
		// Only names in SessionLog.FEATURE_NAME are examined, and a count of zero or less leaves
		// that feature without stats.
		for (int i=0; i<SessionLog.FEATURE_NAME.length; i++) {
			int count = log.getCount(SessionLog.FEATURE_NAME[i]);
			if (count > 0) {
				FeatureStats feature = getCounters(SessionLog.FEATURE_NAME[i]);
				long startTime = log.getStartTime();

				// total usages, daily, weekly and monthly maps
				feature._usages += count;
				// Each map bins by distance from its own creation time; for example, a session 3.5
				// days before creation lands in daily index 3, weekly 0 and monthly 0, while one
				// 31 or more days back is dropped from the daily map.
				feature._daily_usages.countEvent(startTime, count);
				feature._weekly_usages.countEvent(startTime, count);
				feature._monthly_usages.countEvent(startTime, count);

				// total sessions in which used
				++(feature._sessions_used);

				// total users in which feature is used
				MutableInteger user_count = (MutableInteger)(feature._users.get(log.getIID()));
				// Users are keyed by IID, so getNumberUsers counts distinct IIDs, and each stored
				// value sums that user's uses.
				if (null == user_count) {
					user_count = new MutableInteger();
					feature._users.put(log.getIID(), user_count);
				}

				// number of times user accessed feature
				user_count._value += count;
			}
		}
	}

	public int getTotalUses (String feature_name) {
		FeatureStats feature = (FeatureStats)_feature_stats.get(feature_name);
		if (feature != null)
			return feature._usages;
		return 0; 
	}

	public int getSessionUses (String feature_name) {
		FeatureStats feature = (FeatureStats)_feature_stats.get(feature_name);
		if (feature != null)
			return feature._sessions_used;
		return 0; 		
	}

	/**
	 * Returns the stored map itself, so changes made by the caller alter these statistics.
	 */
	public EventMap getDailyUsages (String feature_name) {
		FeatureStats feature = (FeatureStats)_feature_stats.get(feature_name);
		if (feature != null)
			return feature._daily_usages;
		return null;
	}

	public EventMap getWeeklyUsages (String feature_name) {
		FeatureStats feature = (FeatureStats)_feature_stats.get(feature_name);
		if (feature != null)
			return feature._weekly_usages;
		return null;
	}
	public EventMap getMonthlyUsages (String feature_name) {
		FeatureStats feature = (FeatureStats)_feature_stats.get(feature_name);
		if (feature != null)
			return feature._monthly_usages;
		return null;
	}
	public int getNumberUsers(String feature_name) {
		FeatureStats feature = (FeatureStats)_feature_stats.get(feature_name);
		if (feature != null)
			return feature._users.size();	
		return 0;
	}


	// Private methods

	private FeatureStats getCounters(String feature_name) {
		// Creates and registers stats on first request, so the first log naming a feature fixes
		// its maps' reference time.
		FeatureStats feature = (FeatureStats)_feature_stats.get(feature_name);
		if (feature == null) {
			feature = new FeatureStats();
			_feature_stats.put(feature_name, feature);
		}
		return feature;
	}


	// Attributes

	private HashMap _feature_stats = new HashMap(); // maps String to FeatureStats
}
