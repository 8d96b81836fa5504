/*
 * Represents a user count as either a single value or an inclusive min..max range with a midpoint
 * base. It provides the ordering, equality, containment and parsing used when grouping samples by
 * users. A non-negative _min marks a range; single values keep _min and _max at -1.
 * countMatchingSamples applies contains to the TOTAL_USERS column of filter-accepted test summary
 * samples.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisContext;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisFilter;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.NumericMetric;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;

import java.io.Serializable;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * A metric that represents the number of users at a given user level.  A userlevel
 * can be a single user count (eg. 10) or a range of user counts (eg. 10-20).
 */
public class UserLevel implements Comparable, NumericMetric, Serializable
{
  public UserLevel(int value)
  {
    _base = value;
  }

  /**
   * The bounds are reordered so that min is the smaller one, and the base is the integer midpoint.
   * For example, (20, 11) gives 11-20 with base 11 + 9/2 = 15. Equal values give a single level.
   */
  public UserLevel(int value1, int value2)
  {
    if (value1 == value2)
      _base = value1;
    else if (value1 < value2)
    {
      _min = value1;
      _max = value2;
      _base = _min + ((_max - _min) / 2);
    }
    else
    {
      _min = value2;
      _max = value1;
      _base = _min + ((_max - _min) / 2);
    }
  }

  /**
   * The values are stored unchanged, so a min of -1 makes the level single-valued.
   */
  public UserLevel(int min, int base, int max)
  {
    _min = min;
    _base = base;
    _max = max;
  }

  public boolean isRange()
  {
    if (_min >= 0)
      return true;
    return false;
  }

  public String toString()
  {
    return UserLevelRenderer.INSTANCE.render(this, PlainContext.INSTANCE);
  }

  /**
   * A plain integer gives a single level. Otherwise the text is split at hyphens and the first two
   * numbers form a range, so "20-10" becomes 10-20. Any parse failure, including a missing second
   * number, is thrown as IllegalArgumentException.
   */
  public static UserLevel parse(String s) throws IllegalArgumentException
  {
    try
    {
      int val = Integer.parseInt(s);
      return new UserLevel(val);
    }
    catch (NumberFormatException nfe)
    {
      try
      {
        StringTokenizer stk = new StringTokenizer(s, "-");
        int one = Integer.parseInt(stk.nextToken());
        int two = Integer.parseInt(stk.nextToken());
        return new UserLevel(one, two);
      }
      catch (Exception e)
      {
        throw new IllegalArgumentException("Unable to parse UserLevel from: "+s);
      }
    }
  }

  public Number getValue()
  {
    return _base;
  }

  /**
   * A range compares only the bounds, and a single level compares only the base.
   */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof UserLevel))
      return false;
    UserLevel ul = (UserLevel)obj;
    if (isRange())
    {
      if (_min != ul._min || _max != ul._max)
        return false;
    }
    else if (_base != ul._base)
      return false;
    return true;
  }
  
  public int hashCode()
  {
    // Ranges hash by bounds and single values by base, matching equals.
    if (isRange())
      return 31 * _min + _max;
    return _base;
  }

  public int compareTo(Object obj)
  {
    if (!(obj instanceof UserLevel))
    {
      if (obj == null)
        throw new IllegalArgumentException("Cannot compare to null");
      else
        throw new IllegalArgumentException("Cannot compare to a " + obj.getClass().getName());
    }
    UserLevel ul = (UserLevel)obj; 
    // When either level is a range, order by minimum first (single values before ranges), then base.
    if (isRange() || ul.isRange())
    {
      if (_min < ul._min) return -1;
      if (_min > ul._min) return +1;
    }
    if (_base < ul._base) return -1;
    if (_base > ul._base) return +1;
    return 0;
  }
  
  /**
   * Bounds are inclusive, so 10-20 and 20-30 overlap. Only a range can overlap, and a single other
   * level never matches because its bounds stay -1.
   */
  public boolean overlaps(UserLevel other)
  {
    if (isRange() && (_max >= other._min && _min <= other._max))
      return true;
    return false;
  }

  /**
   * Returns true if the Number falls within the bounds for this UserLevel.
   */
  public boolean contains(Number testvalue)
  {
    // Range bounds are inclusive. For a single level the value must equal the base: 15 is in 10-20
    // but not in the single level 14.
    long test = testvalue.longValue();
    if (isRange())
    {
      if (test < _min || test > _max)
        return false;
    }
    else if (_base != test)
      return false;
    return true;
  }
  
  public int getMinimum()
  {
    return _min;
  }
  
  public int getMaximum()
  {
    return _max;
  }

  /**
   * Counts the filter-accepted test summary samples whose TOTAL_USERS value falls in this level.
   * Returns 0 when that column is missing.
   */
  public int countMatchingSamples(LoadtestResult result)
  {
    MetricSetDefinition def = result.getDefinition().getTestSummaryDefinition();
    int users_idx = def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
    if (users_idx < 0)
    {
      Debug.log.out("UserLevel.countSamples() - found no USERS metric!");
      return 0;
    }
    IMetricSet metric_set = result.getMetricSetMap().getSet(def.getSetId());
    final LoadtestAnalysisFilter filter = result.getAnalysisFilter();
    int matching_samples = 0;
    for (Iterator<ISample> it = metric_set.getSampleList().iterator(); it.hasNext();)
    {
      ISample sample = it.next();
      // is this sample acceptable?
      if (!filter.acceptSample(def,
                              metric_set,
                              sample,
                              LoadtestAnalysisContext.USER_LEVEL))
        continue;
      if (contains((Number)sample.getMetric(users_idx)))
        ++matching_samples;
    }
    return matching_samples;
  }

  /**
   * The value -1 marks an unset bound; isRange reads _min to tell ranges from single values.
   */
  private int _min = -1;
  private int _base = -1;
  private int _max = -1;

  static final long serialVersionUID = -4983896743366349154L;
}
