package com.aldelix.trainer.model;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.SteppedTestPlanCompletionMonitor;
import com.aldelix.trainer.controller.TestCompletionMonitor;
import com.dalvinia.util.Duration;

import java.io.Serializable;

/**
 * Represents a timed (as opposed to stepped) run duration configuration.
 *
 */
public class FixedDurationConfiguration implements TestDurationConfiguration,	Serializable, Cloneable {
	/** Serial version uid. */
	public static final long serialVersionUID = 2889277184251944549L;
	/** The duration used to run the test. */
	private Duration _duration;
	/** The duration of a test expressed in minutes. */
	public static final int DURATION_MINUTES = 0;

	/** The duration of a test expressed in hours. */
	public static final int DURATION_HOURS = 1;
	
	public FixedDurationConfiguration() {
		// initialise the duration from the system properties
		setDefaultRunConfiguration();
	}
	
	public FixedDurationConfiguration( Duration testDuration ) {
		_duration = testDuration;
	}

	/**
	 * Sets the default run configuration according to the system properties.
	 */
	public void setDefaultRunConfiguration() {
		int duration = SystemProperties.getInstance().getPlaybackDuration();
		int unit = SystemProperties.getInstance().getPlaybackDurationUnits();
		// Unit values other than minutes or hours leave the previous duration in place.
		if (unit == DURATION_HOURS) {
			_duration = new Duration(duration, Duration.Unit.HOURS);
		} else if (unit == DURATION_MINUTES) {
			_duration = new Duration(duration, Duration.Unit.MINUTES);
		}
		// Caps the duration at 9999 hours.
		_duration = Duration.min(_duration, Duration.HOURS_9999);
	}

	/**
	 * Creates a copy of this object holding a new {@link Duration} with the same value and units.
	 * 
	 * @return A deep copy of the original instance.
	 */
	public Object clone() {
		if (_duration == null) {
			setDefaultRunConfiguration();
		}        
		// Copies value and units into a new Duration so the clone does not share it.
		return new FixedDurationConfiguration( new Duration( _duration.value, _duration.units ) );
	}

	/**
	 * The length of the load test run, capped at 9999 hours.
	 */
	public Duration getEstimatedDuration( LoadProfile profile ) {
		if (_duration == null) {
			setDefaultRunConfiguration();
		}
		_duration = Duration.min( _duration, Duration.HOURS_9999 );
		return _duration;
	}

	public Duration getMaximumDurationForUnattendedTests( LoadProfile profile ) {
		Duration estimatedDuration = getEstimatedDuration( profile );
		// The margin is the larger of a quarter of the run or 2.5 longest test cases; e.g. 60 min
		// with a 4 min case adds max(15, 10) = 15 min, giving 75 min.
		long safetyFactor_ms = estimatedDuration.toMilliSeconds() * 1/4;
		long maxCaseDuration = profile.getDurationOfLongestTestcase() * 5/2;
		return Duration.millisecondsToDuration( estimatedDuration.toMilliSeconds() + Math.max( safetyFactor_ms, maxCaseDuration ) );
	}

	/**
	 * Set the requested run duration.
	 * 
	 * @param newDuration - The requested run duration.
	 */
	public void setRunDuration( Duration newDuration ) {
		_duration = newDuration;
		// Also stores the value and unit as the new system defaults.
		SystemProperties.getInstance().setPlaybackDuration( _duration.value );
		if( _duration.units == Duration.Unit.MINUTES ) {
		   SystemProperties.getInstance().setPlaybackDurationUnits( DURATION_MINUTES);
		}
		if( _duration.units == Duration.Unit.HOURS ) {
			SystemProperties.getInstance().setPlaybackDurationUnits( DURATION_HOURS );
		}
	}

	/**
	 * Set the requested run duration.
	 * 
	 * @param durationInMinutesOrHours - The requested run duration (in minutes or hours).
	 */
	public void setRunDuration(int durationInMinutesOrHours) {
		// Zero or negative values are ignored; the current unit is kept.
		if (durationInMinutesOrHours <= 0) return;
		setRunDuration( new Duration( durationInMinutesOrHours, _duration.units ) );
	}

	/**
	 * Set the units of the requested run duration.
	 * 
	 * @param newUnits - The requested run duration units (either in minutes or hours).
	 */
	public void setRunUnits( int newUnits ) {
		// Keeps the numeric value and only relabels the unit, so 30 minutes becomes 30 hours.
		if( newUnits == DURATION_HOURS  ) {
			_duration = new Duration(  _duration.value, Duration.Unit.HOURS);
		} else if( newUnits == DURATION_MINUTES ) {
			_duration = new Duration( _duration.value, Duration.Unit.MINUTES );
		}
	}

	public TestCompletionMonitor startCompletionMonitorFor( LoadtestController controller ) {
		return new SteppedTestPlanCompletionMonitor( controller.getTestResult() );
	}
}
