package com.dalvinia.datamodel.goals;

import com.aldelix.util.TextFactory;

import java.io.Serializable;

/**
 * Its evaluate always returns null, so this goal currently never reports a failure.
 */
public class FailureRateGoal implements PerformanceGoal<PerformanceGoalTarget>, Serializable 
{
	public FailureRateGoal(final float max_rate) 
	{
		_max_rate = max_rate;
	}
	
	/**
	 * @return the max allowed failure rate in percent
	 */
	public float getMaxRate() 
	{
		return _max_rate;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.datamodel.goals.PerformanceGoal#evaluate(com.dalvinia.datamodel.goals.PerformanceGoalTarget)
	 */
	@Override
	public PerformanceGoalFailure evaluate(final PerformanceGoalTarget target) throws IllegalArgumentException 
	{
		//TODO
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.datamodel.goals.PerformanceGoal#getDescription()
	 */
	@Override
	public String getDescription() 
	{
		// Percent value is printed as a raw float, e.g. 5.0 becomes "5.0" followed by the percent
		// sign text.
		return TextFactory.getText("Failure_Rate") + " <= " + _max_rate + TextFactory.getText("percent_sign");
	}
	
	private float _max_rate;

	static final long serialVersionUID = 9107313067617488691L;
	
	/**
	 * Saves the last goal entered by the user below zero is not available.
	 */
	public static float LAST_ENTERED = -1;
}
