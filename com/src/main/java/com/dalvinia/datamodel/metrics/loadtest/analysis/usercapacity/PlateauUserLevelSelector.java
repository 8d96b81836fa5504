/*
 * Picks the user counts at which the test collected the most samples, and returns them as
 * single-value levels. getLevels walks the test summary samples up to the analyzed duration and
 * tallies filter-accepted samples per distinct TOTAL_USERS value in a map. It sorts the tallies by
 * sample count and keeps the first _number_steps of them. It then re-sorts those by user count and
 * wraps each one in a UserLevel.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisContext;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisFilter;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PlateauUserLevelSelector extends UserLevelSelector
{
  public PlateauUserLevelSelector(long number_steps)
  {
    _number_steps = number_steps;
  }

  public List<UserLevel> getLevels(LoadtestResult result)
  {
    // The analyzed span is measured from the test start. With ramp down ignored, it ends at the
    // ramp down time instead of the stop time: start 0, rampdown 540000 and stop 600000 give
    // 540000 ms.
    long duration = result.getStopTime() - result.getStartTime();
    if (result.getAnalysisSettings().isIgnoreRampdownInUserAnalysisEnabled())
      duration = result.getRampdownTime() - result.getStartTime();
    final TestSummaryMetricDefinition def = result.getDefinition().getTestSummaryDefinition();
    final IMetricSet metric_set = result.getMetricSetMap().getSet(def.getSetId());
    final Map<UserLevelSamples, UserLevelSamples> sample_map = new HashMap<UserLevelSamples, UserLevelSamples>();
    final int users_idx = def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
    final int time_idx = def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
    // Without a users column there is nothing to group by, so an empty list is returned.
    if (users_idx == -1)
    {
      Debug.log.out("SingleUserLevelSelector.getLevels() - can't find TOTAL_USERS metric?");
      return new ArrayList<UserLevel>();
    }
    final LoadtestAnalysisFilter filter = result.getAnalysisFilter();
    for (Iterator<ISample> it = metric_set.getSampleList().iterator(); it.hasNext();)
    {
      ISample sample = it.next();
      if (!filter.acceptSample(def, metric_set, sample, LoadtestAnalysisContext.USER_LEVEL))
        continue;
      // The scan stops at the first accepted sample whose elapsed time exceeds the span, so later
      // samples are never tallied. Samples rejected by the filter are skipped before this check.
      if (((Number)sample.getMetric(time_idx)).longValue() > duration)
        break;

      Number users_num = (Number)sample.getMetric(users_idx);
      // ignore samples with less than one user
      if (users_num.intValue() <= 0)
        continue;
      // A probe with the same user count looks up an existing tally. A count not seen before gets
      // its own entry, and a repeat bumps its _samples.
      UserLevelSamples uls = sample_map.get(new UserLevelSamples(users_num.intValue()));
      if (uls == null)
      {
        uls = new UserLevelSamples(users_num.intValue());
        sample_map.put(uls, uls);
      }
      else
        uls._samples++;
    }
    List<UserLevelSamples> candidate_list = new ArrayList<UserLevelSamples>(sample_map.values());
    Collections.sort(candidate_list, new UlsDecreasingSamplesComparator());
    // Clamping keeps subList in bounds: asking for 5 steps when only 3 distinct user counts were
    // seen yields 3 levels.
    _number_steps = Math.min(_number_steps, candidate_list.size());
    candidate_list = candidate_list.subList(0, (int)_number_steps);
    // The most-sampled counts are put back in ascending user order, so the levels go from lowest
    // to highest load.
    Collections.sort(candidate_list, new UlsIncreasingUsersComparator());
    List<UserLevel> user_levels = new ArrayList<UserLevel>();
    for (Iterator<UserLevelSamples> it = candidate_list.iterator(); it.hasNext();)
    {
      UserLevelSamples uls = it.next();
      user_levels.add(new UserLevel(uls.getUsers()));
    }
    return user_levels;
  }

  /**
   * The requested number of levels; getLevels stores the clamped value back here, so a later call
   * starts from it.
   */
  private long _number_steps;
}
