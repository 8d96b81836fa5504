/*
 * Replays with no pause: per-page and average think time are both zero whatever was recorded, and
 * all instances compare equal.
 */
package com.aldelix.trainer.model.replay;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

public class NoTTG extends ThinkTimeGenerator
{
	@Override
	public long getThinkTime(long page_think_time)
	{
		return 0;
	}

	@Override
	public long getAverageThinkTime(long page_think_time)
	{
		return 0;
	}

	@Override
	public String toString()
	{
		return TextFactory.getText("None");
	}
	
	@Override
	public boolean equals(Object rhs)
	{
		if(rhs instanceof NoTTG)
			return true;
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Since all instances are equal, one constant hash fits equals; identityHashCode of null
		// is zero.
		Debug.log.out("Bad hash code implementation.", new UnsupportedOperationException());
		return System.identityHashCode(null);
	}
	
	static final long serialVersionUID = 8178938439717840691L;
}
