/*
 * Builds a table of goal results per user level and estimates user capacity from it. The
 * constructor takes the goal summary from the basic facade and builds the four-column set
 * definition. analyzeData fills one row per user-level summary, and both are handed to setData.
 * analyzeData also records the capacity levels that the text getters render. The second and third
 * capacity line getters expect their matching has-check to have returned true first.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.goals.PerformanceGoalSummary;
import com.dalvinia.datamodel.metrics.loadtest.analysis.goals.PerformanceGoalUserLevelSummary;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;

import java.awt.Color;
import java.util.Iterator;

/**
 * Shows the number of goals passed, failed and not evaluated for each user level
 * and estimates the user capacity from them.
 */
public class UserCapacity2AnalysisFacade extends MetricSetAnalysisFacade
{
  public UserCapacity2AnalysisFacade(LoadtestAnalysisFacade basic_facade)
  {
    // This must be set before analyzeData runs, since analyzeData reads the user-level summaries
    // from it.
    _goal_summary = basic_facade.getPerformanceGoalSummary();
    MetricSetDefinition def = getUsercapSetDefintion();
    IMetricSet pivot_data = analyzeData(def);
    setData(def, pivot_data);
  }
  
  private IMetricSet analyzeData(MetricSetDefinition def)
  {
    final IMetricSet ms = new MetricSet(def);
    PerformanceGoalUserLevelSummary pass_summary = null;
    PerformanceGoalUserLevelSummary max_pass_summary = null;
    PerformanceGoalUserLevelSummary fail_summary = null;
    boolean passed_seen = false;
    for (final Iterator<PerformanceGoalUserLevelSummary> it = _goal_summary.getUserlevelSummaries().iterator(); it.hasNext();)
    {
      // one row per user level: user level, goals passed, failed and not evaluated
      final PerformanceGoalUserLevelSummary ugls = it.next();
      final ISample sample = new Sample(def.getNumberDefinitions());
      final UserLevel user_level = ugls.getUserLevel();
      // Column indices 0 to 3 follow the order of the addDefinition calls in
      // getUsercapSetDefintion. Changing one without the other misaligns the columns.
      sample.setMetric(0, user_level);
      sample.setMetric(1, ugls.getNumberItemsPassed());
      sample.setMetric(2, ugls.getNumberItemsFailed());
      sample.setMetric(3, ugls.getNumberItemsNotEvaluated());
      ms.addSample(sample);
      // A failing level is kept as fail_summary only if no failure is pending, so it marks the
      // first failure after the last fully passing level. Setting passed_seen stops later passing
      // levels from replacing pass_summary.
      if (ugls.getNumberItemsFailed() != 0)
      {
        if (fail_summary == null)
          fail_summary = ugls;
        passed_seen = true;
      }
      if (ugls.getNumberItemsFailed() == 0)
      {
        // A level where every goal passed advances pass_summary only before any failure, but it
        // always becomes max_pass_summary and clears the pending failure. Example: 10 pass, 20
        // pass, 30 fail, 40 pass leaves pass at 20, max at 40 and no failure.
        if (ugls.getNumberItemsNotEvaluated() == 0)
        {
          if (!passed_seen)
            pass_summary = ugls;
          max_pass_summary = ugls;
          fail_summary = null;
        }
        else if (ugls.getNumberItemsPassed() > 1)
        {
          // When some goals were not evaluated, a level still counts as the highest passing level
          // if none failed and more than one goal passed.
          max_pass_summary = ugls;
        }
      }
      // This is overwritten on every row, so it ends as the last level's maximum, or its base
      // value for a single-value level. With no summaries it stays 0.
      _max_evaluated = user_level.getMaximum();
      if (_max_evaluated == -1)
        _max_evaluated = user_level.getValue().intValue();
    }
    // Without a fully passing level before the first failure, only a possible capacity is
    // reported. Otherwise the minimum is that level, and a different later passing summary becomes
    // the possible maximum.
    if (pass_summary == null)
    {
      if (max_pass_summary != null)
        _max_capacity = max_pass_summary.getUserLevel();
    }
    else
    {
      _min_capacity = pass_summary.getUserLevel();
      if (!pass_summary.equals(max_pass_summary))
        _max_capacity = max_pass_summary.getUserLevel();
    }
    // A pending failure is reported only when there is no minimum or it lies above the minimum.
    // For example, 10 pass, 20 fail, 30 fail gives minimum 10 and exceeded 20.
    if (fail_summary != null)
    {
      if (_min_capacity == null)
        _exceeded_capacity = fail_summary.getUserLevel();
      else if (fail_summary.getUserLevel().compareTo(_min_capacity) > 0)
        _exceeded_capacity = fail_summary.getUserLevel();
    }

    return ms;
  }
  
  public String getEstimatedCapacity()
  {
    // The minimum takes precedence over the possible maximum; with neither set, the text is
    // undetermined.
    if (_min_capacity != null)
      return TextFactory.getText("at_least") + " " + _min_capacity.toString();
    else if (_max_capacity != null)
      return TextFactory.getText("possibly") + " " + _max_capacity.toString();
    return TextFactory.getText("undetermined");
  }

  public boolean hasSecondCapacityLine()
  {
    if (_min_capacity == null || _max_capacity == null)
      return false;
    return true;
  }

  public String getSecondCapacityLine()
  {
    // Call this only after hasSecondCapacityLine returned true, because _max_capacity may be null.
    return TextFactory.getText("possibly") + " " + _max_capacity.toString();
  }
  
  public boolean hasThirdCapacityLine()
  {
    if (_exceeded_capacity == null)
      return false;
    return true;
  }

  public String getThirdCapacityLine()
  {
    // Call this only after hasThirdCapacityLine returned true, because _exceeded_capacity may be
    // null.
    return TextFactory.getText("less_than") + " " + _exceeded_capacity.toString();
  }
  
  public String getMaximumUsersAnalyzed()
  {
    return MetricRenderer.DEFAULT.render(_max_evaluated, PlainContext.INSTANCE);
  }
  
  public String getTotalGoals()
  {
    return MetricRenderer.DEFAULT.render(_goal_summary.getNumberGoals(), PlainContext.INSTANCE);
  }
  
  public String getPageGoals()
  {
    return MetricRenderer.DEFAULT.render(_goal_summary.getNumberPageGoals(), PlainContext.INSTANCE);
  }
  
  public String getTransactionGoals()
  {
    return MetricRenderer.DEFAULT.render(_goal_summary.getNumberTransactionGoals(), PlainContext.INSTANCE);
  }
  
  public String getTestGoals()
  {
    return MetricRenderer.DEFAULT.render(_goal_summary.getNumberTestGoals(), PlainContext.INSTANCE);
  }

  /*
   * Creates the MetricSetDefinition for the user capacity data: the user level
   * followed by the goals passed, failed and not evaluated.
   */
  public MetricSetDefinition getUsercapSetDefintion()
  {
    // A fresh definition is built on each call, but the titles below are captured only on the
    // first call.
    MetricSetDefinition def = new MetricSetDefinition(0);
    def.addDefinition(PredefinedMetricDefinition.USER_LEVEL);
    def.addDefinition(getGoalsPassedDefinition());
    def.addDefinition(getGoalsFailedDefinition());
    def.addDefinition(getGoalsNotEvaluatedDefinition());
    // remember the metric names as the export titles
    if (_metric_export_titles == null)
    {
      _metric_export_titles = new String[def.getNumberDefinitions()];
      for (int i = 0; i < _metric_export_titles.length; ++i)
        _metric_export_titles[i] = def.getDefinition(i).getName();
    }
    return def;
  }
  
  /*
   * The titles of the metrics, in the order of the set definition.
   */
  public String [] getMetricTitles()
  {
    return _metric_export_titles;
  }

  private static MetricDefinition getDefinition(String resource,
      Color color, boolean numeric, MetricRenderer renderer)
  {
    // The resource string is used as the metric id and also forms the text keys for the name and
    // the description.
    return new CustomMetricDefinition(resource,
        TextFactory.getText("UserCapacityAnalysis2Facade."+resource+".name"),
        TextFactory.getText("UserCapacityAnalysis2Facade."+resource+".desc"),
        color, numeric, renderer);
  }
  
  /**
   * Creates the MetricDefinition for the number of goals passed.
   */
  public static MetricDefinition getGoalsPassedDefinition()
  {
    return getDefinition("goals_passed",
        null,
        true,
        MetricRenderer.DEFAULT);
  }
  
  /**
   * Creates the MetricDefinition for the number of goals failed.
   */
  public static MetricDefinition getGoalsFailedDefinition()
  {
    return getDefinition("goals_failed",
        null,
        true,
        MetricRenderer.DEFAULT);
  }
  
  /**
   * Creates the MetricDefinition for the number of goals not evaluated.
   */
  public static MetricDefinition getGoalsNotEvaluatedDefinition()
  {
    return getDefinition("not_eval",
        null,
        true,
        MetricRenderer.DEFAULT);
  }
  
  private PerformanceGoalSummary _goal_summary;
  private String [] _metric_export_titles;
  /**
   * The highest user count evaluated, taken from the last user-level row.
   */
  private int _max_evaluated;
  // the last user level where all goals passed before the first failure
  private UserLevel _min_capacity;
  // the last user level where no goal failed
  private UserLevel _max_capacity;
  // the first user level with a failed goal after the last level where all goals passed
  private UserLevel _exceeded_capacity;
}
