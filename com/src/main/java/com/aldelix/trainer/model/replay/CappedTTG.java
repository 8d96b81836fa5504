/*
 * Caps each recorded page think time at a fixed maximum: with a cap of 5000, 8000 yields 5000 and
 * 3000 stays 3000, and the average is that same value.
 */
package com.aldelix.trainer.model.replay;

import com.dalvinia.util.Duration;

public class CappedTTG extends ThinkTimeGenerator
{
	private final long _max_think_time;
	
	public CappedTTG(Duration max_think_time)
	{
		_max_think_time = max_think_time.toMilliSeconds();
	}
	
	@Override
	public long getThinkTime(long page_think_time)
	{
		return Math.min(page_think_time, _max_think_time);
	}

	@Override
	public long getAverageThinkTime(long page_think_time)
	{
		return getThinkTime(page_think_time);
	}
	
	private static final long serialVersionUID = -1455203035784245442L;
}
