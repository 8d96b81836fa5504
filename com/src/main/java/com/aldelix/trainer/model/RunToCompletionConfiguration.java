package com.aldelix.trainer.model;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.RunToCompletionMonitor;
import com.aldelix.trainer.controller.TestCompletionMonitor;
import com.aldelix.trainer.model.testplan.TestPlanSimulationRunner;
import com.aldelix.trainer.server.VURepeatController;
import com.dalvinia.util.Duration;

import java.io.Serializable;

/**
 * Implements the standard behavior of a test during which all threads
 * execute all of their assigned test plans and then exit.  An estimate
 * of the time required to execute a load profile is calculated
 * ahead of time through simulation.
 */
public final class RunToCompletionConfiguration implements TestDurationConfiguration, Serializable
{
	/**
	 * @see Object#clone()
	 */
	@Override
	public Object clone()
	{
		// The class has no state, so a fresh instance is an exact copy.
		return new RunToCompletionConfiguration();
	}

	@Override
	public TestCompletionMonitor startCompletionMonitorFor(LoadtestController controller)
	{
		return new RunToCompletionMonitor(controller.getTestResult());
	}

	/**
	 * Estimates the maximum number of simultaneous users by simulating
	 * the execution of the load profile.
	 */
	@SuppressWarnings("deprecation")
    static public int estimateMaximumUsers(LoadProfile load_profile)
	{
		// The result is cast from the simulation's value to int, so very large counts are
		// truncated.
		return (int) TestPlanSimulationRunner.simulate(load_profile, null).getMaxUsers();
	}

	/**
	 * @return the sum of the maximum repeats of all entries in the profile.
	 * @see LoadProfileEntry#getMaximumRepeats() 
	 */
	public static int getMaximumStartingUsersPermitted(LoadProfile load_profile)
	{
		int maximumPermitted = 0;

		for (LoadProfileEntry entry : load_profile.getEntries())
		{
			// This int sum can overflow with very large repeat counts; getMaximumUsersPermitted
			// adds the same values as a long.
			maximumPermitted += entry.getMaximumRepeats();
		}
	
		return maximumPermitted;
	}
	
	/**
	 * @return the sum of the maximum repeats of all entries in the profile, as a long.
	 * @see LoadProfileEntry#getMaximumRepeats() 
	 */
	public static long getMaximumUsersPermitted(LoadProfile load_profile)
	{
		long maximumPermitted = 0l;
	
		for (LoadProfileEntry entry : load_profile.getEntries())
		{
			maximumPermitted += entry.getMaximumRepeats();
		}
	
		return maximumPermitted;
	}

	@Override
	public Duration getEstimatedDuration(LoadProfile profile)
	{
		long estimatedTimeMs = TestPlanSimulationRunner.simulate(profile, null).getElapsedTime();
		return Duration.millisecondsToDuration(estimatedTimeMs);
	}
	
	@Override
	public Duration getMaximumDurationForUnattendedTests(LoadProfile profile)
	{
		// An unattended test may run ten times the simulated estimate, so an estimate of 30
		// minutes allows 5 hours.
		return getEstimatedDuration(profile).scale(10.0);
	}
	
	public final static long serialVersionUID = 4504416058199460239L;
	
	/**
	 * @param number_virtual_users
	 * @param load_profile
	 * @return the minimum number of users required to run the number supplied using 
	 * the supplied profile
	 */
	public static int getMinimumUsersRequired(int number_virtual_users, LoadProfile load_profile)
	{
		return VURepeatController.getMinimumUserRequirement(number_virtual_users,load_profile);
	}
	
}
