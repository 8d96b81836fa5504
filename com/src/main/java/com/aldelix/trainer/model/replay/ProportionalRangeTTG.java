/*
 * Scales each recorded page think time by a random factor spread evenly between a minimum and a
 * maximum percentage. recalc turns the two percentages into an offset and a magnitude, and each
 * setter reruns it so they stay in step. A factor is the offset plus a uniform value in [0,1)
 * times the magnitude.
 */
package com.aldelix.trainer.model.replay;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.util.Random;

public class ProportionalRangeTTG extends ThinkTimeGenerator
{
	public ProportionalRangeTTG(int min_percent, int max_percent)
	{
		setNegativeVariation(min_percent);
		setPositiveVariation(max_percent);
		recalc();
	}
	
	private void recalc()
	{
		// With 50 and 200 the magnitude is 1.5 and the offset 0.5, so factors run from 0.5 to just
		// under 2.0; a minimum of zero or less leaves the offset at zero.
		_magnitude = (_positive_variation - _negative_variation) / 100.0F;
		
		_offset = 0;
		if(_negative_variation > 0)
			_offset = _negative_variation / 100.0F;
		
		if(_debug_calc)
			Debug.log.out("ProportionalRangeTTG.recalc(): offset=" + _offset + ", magnitude=" + _magnitude);
	}
	
	@Override
	public long getThinkTime(long page_think_time)
	{
		float rand = _generator.nextFloat();
		return calculateThinkTime(rand, page_think_time);
	}
	
	private long calculateThinkTime(float rand, long page_think_time)
	{
		float factor = (rand * _magnitude) + _offset;
		// The cast truncates toward zero, e.g. factor 1.25 on 1000 gives 1250.
		long result = (long)(((float)page_think_time) * factor);
		
		if(_debug_calc)
			Debug.log.out("ProportionalRangeTTG.getThinkTimeGenerator(): rand=" + rand + ", factor=" + factor + " page-think=" + page_think_time + " calc-think=" + result);
		
		return result;
	}
	
	@Override
	public long getAverageThinkTime(long page_think_time)
	{
		// A fixed 0.5 gives the midpoint of the range: 0.5 × 1.5 + 0.5 = 1.25 for 50 to 200, so
		// 1000 averages 1250.
		return calculateThinkTime(0.5f, page_think_time);
	}

	public void setNegativeVariation(int min_percent)
	{
		_negative_variation = min_percent;
		recalc();
	}
	
	public void setPositiveVariation(int max_percent)
	{
		_positive_variation = max_percent;
		recalc();
	}
	
	public int getPositiveVariation()
	{
		return _positive_variation;
	}
	
	public int getNegativeVariation()
	{
		return _negative_variation;
	}
	
	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		
		buffer.append(_negative_variation);
		buffer.append("%");
		buffer.append(" - ");
		buffer.append(_positive_variation);
		buffer.append("%");
		
		return buffer.toString();
	}
	
	@Override
	public boolean equals(Object rhs)
	{
		if(rhs instanceof ProportionalRangeTTG)
		{
			ProportionalRangeTTG rhst = (ProportionalRangeTTG)rhs;
			
			// Equality uses only the two percentages, so list lookups treat equal ranges as the
			// same entry.
			if(rhst._negative_variation == _negative_variation && rhst._positive_variation == _positive_variation)
				return true;
		}
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		Debug.log.out("Bad hash code implementation.", new UnsupportedOperationException());
		return System.identityHashCode(this);
	}
	
	/**
	 * Samples 10000 think times for a recorded 100 with range 50 to 200 and prints each one, then
	 * the minimum, maximum and truncated average.
	 */
	public static void main(String[] args)
	{
		long min = 100;
		long max = 100;
		long sum = 0;
		
		ProportionalRangeTTG generator = new ProportionalRangeTTG(50, 200);
		
		for(int i = 0; i < 10000; ++i)
		{
			long time = generator.getThinkTime(100);
			if(time < min)
				min = time;
			if(time > max)
				max = time;
			sum += time;
			System.out.println("time = " + time);
		}
		
		System.out.println("min = " + min);
		System.out.println("max = " + max);
		System.out.println("avg = " + sum/10000);
	}
	
	private Random _generator = new Random();
	private int _positive_variation;
	private int _negative_variation;
	private float _magnitude;
	private float _offset;
	
	static final long serialVersionUID = -6887761914553303488L;
	
	/**
	 * Read once at class load; enables logging of recalc results and of each computed think time.
	 */
	protected static boolean _debug_calc = DebugProperties.getDebugState("ProportionalRangeTTG.calc");
}
