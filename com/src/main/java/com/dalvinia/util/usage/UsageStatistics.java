package com.dalvinia.util.usage;

/**
 * Defines statistical values about usage within a particular target group
 * 
 */
public interface UsageStatistics
{
	/**
	 * Values describe a target group, so counts are averages and use float.
	 */
	public float getUsageCount();

	public float getUsagePerDay();

	public int getDaysFirstToLast();

	public int getDaysSinceLastUsage();
}
