/*
 * Splits a ramping load into consecutive user ranges. getLevels takes the peak user count from the
 * result and the start and increase counts from the profile step. It limits the interval count to
 * the ramp length in whole minutes, then builds ranges that step up by a fixed width. Only ranges
 * for which the result holds samples are kept.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.trainer.model.VUProfileStep;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.util.Duration;

import java.util.ArrayList;
import java.util.List;

public class RampUserLevelSelector extends UserLevelSelector
{
  public RampUserLevelSelector(VUProfileStep vu_config, int number_intervals)
  {
    _vu_config = vu_config;
    _number_intervals = number_intervals;
  }

  public List<UserLevel> getLevels(LoadtestResult result)
  {
    long ramp_duration = result.getStopTime() - result.getStartTime();
    if (result.getAnalysisSettings().isIgnoreRampdownInUserAnalysisEnabled())
      ramp_duration = result.getRampdownTime() - result.getStartTime();
    Duration d = new Duration(ramp_duration, Duration.Unit.MILLISECONDS);
    int minutes = (int)d.getValue(Duration.Unit.MINUTES);
    // At most one interval per minute of ramp; a ramp under one minute still gets one interval.
    _number_intervals = Math.max(1, Math.min(_number_intervals, minutes));
    int max_users = result.getMaxUsers();
    boolean two_settings = false;
    int increase_users = _vu_config.getIncreaseUsers();
    // When start and increase differ, the start count becomes both the first range 1..start and
    // the base for the rest. Example: start 50, max 100 and 5 intervals give 1-50, then a width of
    // 50/4 = 12.5 gives 51-62, 63-75, 76-87 and 88-100.
    if (increase_users != _vu_config.getStartUsers())
    {
      two_settings = true;
      increase_users = _vu_config.getStartUsers();
    }
    List<UserLevel> ul_list = new ArrayList<UserLevel>();
    // A peak at or below the base yields the single range 1..max_users.
    if (max_users - increase_users <= 0)
    {
      ul_list.add(new UserLevel(1, max_users));
      return ul_list;
    }
    int min_users = 1;
    int max_ul_users = 0;
    int step = 0;
    float range = 0;
    if (two_settings)
    {
      max_ul_users = increase_users;
      step++;
      UserLevel ul = new UserLevel(min_users, max_ul_users);
      if (result.hasSampleFor(ul))
        ul_list.add(ul);
      range = (max_users - increase_users) / (float)Math.max(1, _number_intervals - 1);
    }
    else
      range = (float)max_users / (float)_number_intervals;
    while (max_ul_users < max_users)
    {
      min_users = max_ul_users + 1;
      max_ul_users = increase_users + (int)(range * step);
      // Each range is forced to span at least two user counts, so the loop still advances when the
      // width rounds to less than one.
      if (max_ul_users <= min_users)
        max_ul_users = min_users + 1;
      step++;
      UserLevel ul = new UserLevel(min_users, max_ul_users);
      if (result.hasSampleFor(ul))
        ul_list.add(ul);
    }
    return ul_list;
  }

  private VUProfileStep _vu_config;
  private int _number_intervals;
}
