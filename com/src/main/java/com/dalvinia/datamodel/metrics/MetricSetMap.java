package com.dalvinia.datamodel.metrics;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maintains a collection of MetricSets.
 * The MetricSets themselves are indexed by a set ID.
 */

public class MetricSetMap implements Serializable
  {
  /**
   * Set the size of the history/window of data for sets added afterwards
   * @param numberSamples the number of samples to hold
   */
  
  public void setSampleWindowSize(Integer numberSamples)
    {
    // Only sets put afterwards pick up this size; sets already in the map keep their window.
    _sample_window_size = numberSamples;
    }

  /**
   * Stores a metric set under the given set ID, replacing any set previously stored for the ID.
   * 
   * @param setId the metric set id
   * @param set the metric set
   */

  public void putSet(int setId, IMetricSet set)
    {
    _set_map.put(setId, set);

    if (set != null)
      {
      // Null is passed through as well, meaning the set keeps all of its samples.
      set.setSampleWindowSize(_sample_window_size );
      }
    }


  /**
   * Looks up a metric set.
   * 
   * @param setId the metric set id
   * @return the metric set for this id
   */

  public IMetricSet getSet(int setId)
    {
    IMetricSet rc = null;
    try
      {
      rc = _set_map.get(setId);
      }
    catch (Exception e) { /* return null */ }

    return rc;
    }


  /**
   * Size of the metric set map.
   * 
   * @return number of metric sets managed
   */

  public int getNumberOfSets()
    {
    return _set_map.size();
    }


  /**
   * This configures and adds MetricSets to the MetricSetMap as defined in the given
   * MetricSetDefinition and any subsets it may include. Sets already present 
   * for an ID are kept.
   * 
   * @param currentSubset the metric set definition
   */

  public void prepareSets(MetricSetDefinition currentSubset)
    {
    final int id = currentSubset.getSetId();
    final IMetricSet prev_set = getSet(id);

    if (null == prev_set)
      putSet(id, new MetricSet(currentSubset));

    // Next (sub)set
    if (currentSubset instanceof CompositeMetricSetDefinition)
      {
      final Iterator<? extends MetricSetDefinition> it = ((CompositeMetricSetDefinition)currentSubset).getSubsets().iterator();

      while (it.hasNext())
        prepareSets(it.next());
      }
    }


  /**
   * This will deconfigure and remove MetricSets in the MetricSetMap as defined
   * in the given MetricSetDefinition and any subsets it may include.
   * 
   * @param currentSubset the metric set definition to be used to prune sets
   * @return a set of removed metric sets.
   * @see #prepareSets(MetricSetDefinition)
   * @see #restoreSets(Set)
   */

  public Set<IMetricSet> removeSets(MetricSetDefinition currentSubset)
    {
    Set<IMetricSet> result = new HashSet<>();

    removeSets(currentSubset, result);
    
    return result;
    }

  /**
   * Does most of the work of <code>removeSets(...)</code>.
   * 
   * @param currentSubset the metric set definition.
   * @param removed the result set.
   */
  
  private void removeSets(MetricSetDefinition currentSubset, Collection<IMetricSet> removed)
    {
    int id = currentSubset.getSetId();

    // Only ids present in the map are touched; an id with no entry is left alone.
    if (_set_map.containsKey(id))
      {
      // The entry is set to null rather than removed, so the id is kept and the slot can be
      // restored later.
      IMetricSet prev_set = _set_map.put(id, null);

      if (prev_set != null)
        removed.add(prev_set);
      }

    // Next (sub)set
    if (currentSubset instanceof CompositeMetricSetDefinition)
      {
      CompositeMetricSetDefinition csd = (CompositeMetricSetDefinition) currentSubset;
      Iterator<? extends MetricSetDefinition> it = csd.getSubsets().iterator();

      while (it.hasNext())
        removeSets(it.next(), removed);
      }
    }

  /**
   * Puts the given MetricSets back into the MetricSetMap under their set IDs.
   *
   * @param removed the set of MetricSet objects to be put back, e.g. as returned by <code>removeSets(...)</code>
   * @return the MetricSet objects that were replaced in the map
   */

  public Set<IMetricSet> restoreSets(Set<IMetricSet> removed)
    {
    Set<IMetricSet> rc = new HashSet<>();
    
    for (IMetricSet set : removed)
      {
      IMetricSet replaced = _set_map.put(set.getSetId(), set);
      
      if (replaced != null) 
        rc.add(replaced);
      }

    return rc;
    }
  
  private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
    {
    in.defaultReadObject();
    
    // Converting saved lists to Maps
    
    if (_metric_sets != null)
      {
      Map<Integer, IMetricSet> m = Collections.synchronizedMap(new HashMap<Integer, IMetricSet>());
  
      for (int i=0 ; i < _metric_sets.size() ; i++)
        {
        IMetricSet ms = _metric_sets.get(i);
        if (ms != null)
          m.put(ms.getSetId(), ms);
        }
      
      _set_map = m;
      _metric_sets = null;
      }
    }
  
  
  /**
   * This method removes null and empty sets from the MetricSetMap.
   * 
   * @return the number of sets pruned from the map.
   */
  
  public int pruneEmptySets()
    {
    int orig_size = _set_map.size();
    
    Map<Integer, IMetricSet> m = Collections.synchronizedMap(new HashMap<Integer, IMetricSet>()); 
    
    for (Integer i : _set_map.keySet())
      {
      IMetricSet set = _set_map.get(i);
      if (set != null && set.getNumberSamples() > 0)
        m.put(i, set);
      }
    
    // Replaces the map rather than removing in place, which avoids changing the key set while
    // iterating over it.
    _set_map = m;
    
    return orig_size - _set_map.size();
    }
  
  
  public Set<Integer> getSetIds()
    {
    // Returns the live key set of a synchronized map; callers must lock the map while iterating
    // over it.
    return _set_map.keySet();
    }

  
  /**
   * Contains the current number of data points used by a limited sample window.
   */
  private transient Integer _sample_window_size = null;
  
  private Map<Integer, IMetricSet> _set_map = Collections.synchronizedMap(new HashMap<Integer, IMetricSet>());
  
  @Deprecated private List<IMetricSet> _metric_sets;

  private static final long serialVersionUID = 16473059555344382L;
  }
