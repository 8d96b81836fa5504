package com.dalvinia.realbrowsers.model.locators.css;

/**
 * A CSS selector with a weight simplifiyed to a distance. 
 * This implements Comparable so these objects can be sorted.
 * 
 *
 */
public class WeightedCssSelector 
	implements Comparable 
{
	private String _selector;
	private int _distance;
	
	public WeightedCssSelector(int distance, String selector)
	{
		_distance = distance;
		_selector = selector;
	}
	
	public String getCssSelector()
	{
		return _selector;
	}
	
	public int getDistance()
	{
		return _distance;
	}

	public int compareTo(Object o) 
	{
		if (o instanceof WeightedCssSelector)
		{
			// Only distance is compared, so two different selectors of equal distance compare as
			// equal.
			return new Integer( _distance ).compareTo(new Integer(((WeightedCssSelector)o)._distance));
		}
		// Comparing to null throws NullPointerException here rather than this exception, since
		// getClass is called on null.
		throw new IllegalArgumentException("Can't compare to a " + o.getClass().getSimpleName());
	}

}
