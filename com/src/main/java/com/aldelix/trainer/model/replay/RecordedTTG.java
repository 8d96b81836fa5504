/*
 * Replays think times exactly as recorded, so per-page and average values both equal the input.
 * All instances compare equal and share one class-based hash, which keeps hashCode in line with
 * equals.
 */
package com.aldelix.trainer.model.replay;

import com.aldelix.util.TextFactory;

public class RecordedTTG extends ThinkTimeGenerator
{
	@Override
	public long getThinkTime(long page_think_time)
	{
		return page_think_time;
	}
	
	@Override
	public long getAverageThinkTime(long page_think_time)
	{
		return page_think_time;
	}
	
	@Override
	public String toString()
	{
		return TextFactory.getText("Recorded");
	}
	
	@Override
	public boolean equals(Object rhs)
	{
		if(rhs instanceof RecordedTTG)
			return true;
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return getClass().hashCode() + 1;
	}
	
	private static final long serialVersionUID = -7322896148618880600L;
}
