package com.aldelix.trainer.model;

import com.aldelix.util.TimeSeries;
import com.aldelix.util.Timeable;
import com.aldelix.util.TimedNumber;

/**
 * Builds a stepped user curve: the start count, plus the increment added at every interval.
 */
public class
UserCurveGenerator extends Timeable
{
	/**
	 *
	 * @param iStartUsers	Initial number of virtual users to run at start
	 * @param iIncUsers		Number of virtual users to add at each increment
	 * @param lInterval		Time period for increment	
	 */
	public
	UserCurveGenerator(int iStartUsers, int iIncUsers, long lInterval)
	{
		_iStartUsers = iStartUsers;
		_iIncUsers = iIncUsers;
		setInterval(lInterval);
	}

    public TimeSeries
    getTimeSeries()
    {
        long lStartTime = getStartTime();
        long lEndTime = lStartTime + getPlannedDuration();
        long lIncInterval = getInterval();
		long lNumUsers = _iStartUsers;
        TimeSeries series = new TimeSeries();
        series.setInterval(getInterval());
        series.setPlannedDuration(getPlannedDuration());
        // Points start at the start time and stop before start plus planned duration. Example:
        // duration 60000, interval 10000, 5 start users, increment 5 gives six points, 5 through
        // 30 users.
        for(long lTime = lStartTime; 
				lTime < lEndTime; 
				lTime += lIncInterval, lNumUsers += _iIncUsers)
        {
            TimedNumber vu = new TimedNumber(lTime, new Long(lNumUsers));
            series.add(vu);
        }
        return series;
    }

    @Override
    public void
    setInterval(long lInterval)
    {
        // A zero interval would make the loop in getTimeSeries never advance; a negative one would
        // never reach the end time.
        if(lInterval <= 0)
            throw new IllegalArgumentException("Interval must be > 0");
        super.setInterval(lInterval);
    }
	
	private long _iStartUsers = 0;
	private long _iIncUsers = 0;
}
