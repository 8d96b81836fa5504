package com.dalvinia.realbrowsers.model.browsers.firefox;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.NumberUtil;
import com.dalvinia.util.Duration;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FirefoxLaunchTracker
{
  //
  //    Base the percentage on a trailing window of 1 minute.
  //
  public static final long TRACKER_DURATION = new Duration(60, Duration.Unit.SECONDS).toMilliSeconds();

  public static FirefoxLaunchTracker getInstance()
  {
    return INSTANCE;
  }

  //  Called once the thread to launch Firefox starts.
  public void recordBrowserLaunchStart(long start_time)
  {
    _events.add(new FirefoxLaunchEvent(start_time, FirefoxLaunchEventType.START));
  }

  //  Called once the thread to launch Firefox is done with that activity.
  public void recordBrowserLaunchEnd(long end_time)
  {
    _events.add(new FirefoxLaunchEvent(end_time, FirefoxLaunchEventType.FINISH));
    // Trimming only on FINISH means an old START stays until the next launch finishes.
    trim();
  }

  //  Fraction of the trailing window spent launching Firefox.
  public synchronized float getPercentTimeInStartup()
  {
    Object[] events_in_array_form = _events.toArray();

    Boolean was_loading = null; // do not know for sure if starting or stopping at that time
    if (events_in_array_form.length == 0)
      {
        return 0.0f;
      }

    FirefoxLaunchEvent[] events = new FirefoxLaunchEvent[events_in_array_form.length];

    System.arraycopy(events_in_array_form, 0, events, 0, events_in_array_form.length);
    
    long duration_active=0;
    
    // The window opens one minute before now; a START inside it moves this point up to that start.
    long start_time = System.currentTimeMillis() - TRACKER_DURATION; 
    
    for (int i = 0; i < events.length; i++)
      {
        FirefoxLaunchEvent event = events[i];

        if (event._type.equals(FirefoxLaunchEventType.START))
          {
            if (event._time < start_time)
              {
                // the start lies before the window, so count from the window's beginning
                start_time = System.currentTimeMillis() - TRACKER_DURATION;
                was_loading = Boolean.TRUE;
              }
            else
              {
                // the window has not rolled past this start yet
                start_time = event._time;
                was_loading = Boolean.TRUE;
              }
          }
        else
          {
            // stopping 
            duration_active += event._time - start_time;
            was_loading = Boolean.FALSE;
          }
      }
    // A trailing START with no FINISH counts as still launching right up to now.
    if (was_loading != null && was_loading)
      {
        // until now, it was waiting
        duration_active += System.currentTimeMillis() - start_time; // working until present time
      }
    // Fraction of the window, not a percent: 15 s of launching in 60 s gives 0.25.
    float data = (float) duration_active /  ((float) TRACKER_DURATION );
    if (_debug_percent)
      {
        Debug.log.out("FirefoxLaunchTracker.getPercentTimeInStartup() = "+NumberUtil.formatFractionAsPercent1DecimalDigit(data));
      }
    return data;
  }

  public int getNumberEventsTracked()
  {
    return _events.size();
  }

  private void trim()
  {
    // Only events at the head older than one minute are dropped, so the queue keeps just the
    // trailing window.
    long cutoff_time = System.currentTimeMillis() - TRACKER_DURATION;

    while ((_events.peek() != null) && _events.peek()._time < cutoff_time)
      {
        _events.remove();
      }
  }

  private Queue<FirefoxLaunchEvent> _events = new ConcurrentLinkedQueue<FirefoxLaunchEvent>();
  private static final FirefoxLaunchTracker INSTANCE = new FirefoxLaunchTracker();
  protected static boolean _debug_percent = DebugProperties.getDebugState("FirefoxLaunchTracker.percent");
}
