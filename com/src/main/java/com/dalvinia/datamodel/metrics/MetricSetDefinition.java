package com.dalvinia.datamodel.metrics;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Equality and hash are by identity, so two definitions with the same metrics are still distinct
 * keys.
 */
public class MetricSetDefinition implements Serializable
  {
  /**
   * Construct a MetricSetDefinition with an identifying value.
   * 
   * @param id should be an incrementing integer for each set in a container definition
   */

  public MetricSetDefinition(int id)
    {
    _set_id = id;
    _metrics = Collections.synchronizedList(new ArrayList<MetricDefinition>());
    }


  /**
   * Constructor to implement a new MetricSet with the same metric definitions as another.
   * That is, the updatable portion of this MetricSetDefinition is separate from the
   * other one (so it can have its own independent set of MetricSets).
   * 
   * @param id an integer identifying the new subset within a container.
   * @param mapSet MetricSetDefinition from which the definition list is obtained
   */

  public MetricSetDefinition(int id, MetricSetDefinition mapSet)
    {
    _set_id = id;
    _description = mapSet._description;
    _name = mapSet._name;
    // Copies the list of definitions, so adding to one definition later does not affect the other,
    // while the definition objects themselves are shared.
    _metrics = Collections.synchronizedList(new ArrayList<MetricDefinition>(mapSet.getDefinitionList()));
    }


  public String getName()
    {
    return _name;
    }


  public void setName(String n)
    {
    _name = StringUtils.trimChars(n, StringUtils.WHITESPACE);
    }


  public String getDescription()
    {
    return _description;
    }


  public void setDescription(String d)
    {
    _description = d;
    }


  public List<MetricDefinition> getDefinitionList()
    {
    // The wrapper is a live view over _metrics, not a snapshot, so callers see later additions and
    // removals.
    if (null == _external_list)
      _external_list = Collections.unmodifiableList(_metrics);

    return _external_list;
    }


  /**
   * Identifies the set at runtime, e.g. within a container definition 
   * with subsets.
   * 
   * @return the set identifier
   */

  public int getSetId()
    {
    return _set_id;
    }


  /**
   * Add a metric definition to the metric set.
   * 
   * @param m the metric definition
   */

  public void addDefinition(MetricDefinition m)
    {
    _metrics.add(m);
    }


  /**
   * @return the number of metric definitions defined for this set
   */

  public int getNumberDefinitions()
    {
    return _metrics.size();
    }


  /**
   * Obtain a metric definition by position in the list.
   * 
   * @param idx a number from 0 to <code>getNumberDefinitions()</code>-1
   * @return the definition, or null if <code>idx</code> is out of range
   */

  public MetricDefinition getDefinition(int idx)
    {
    // An out-of-range index, including a negative one, yields null rather than an exception.
    try
      {
      return _metrics.get(idx);
      }
    catch (IndexOutOfBoundsException e)
      {
      return null;
      }
    }


  /**
   * Returns the index of a metric definition, or -1 if it is not in the set.
   * 
   * @see List#indexOf(Object)
   */

  public int findDefinitionIndex(MetricDefinition md)
    {
    return _metrics.indexOf(md);
    }


  public boolean hasMetric(MetricDefinition m)
    {
    return (_metrics.indexOf(m) >= 0);
    }


  /**
   * Add each subset's ID value to the Set 's'. 
   */

  protected void addSetIds(Set<Integer> s)
    {
    s.add(_set_id);
    }


  public final Set<Integer> getSetIds()
    {
    Set<Integer> rc = new TreeSet<>();

    addSetIds(rc);

    return rc;
    }


  @Override
  public boolean equals(Object obj)
    {
    return super.equals(obj);
    }


  @Override
  public int hashCode()
    {
    return System.identityHashCode(this);
    }


  @Override
  public String toString()
    {
    String rc = getName();
    
    if (rc == null)
      rc = super.toString();

    return rc;
    }
  
  
  /**
   * Adds a metric to the metric set definition. This method will expand the MetricSet to accommodate the
   * new metric values and add the new metric definition at the end of the existing definition list.
   * 
   * @param md the definition of the metric to be added
   * @param set the metric set to be added to
   * @param values a list of values to create a new sample
   */
  
  public void addMetric(PredefinedMetricDefinition md, IMetricSet set, List values)
    {
    // The samples are expanded before the definition is appended, so if expand throws the
    // definition list stays unchanged.
    set.expand(md, values);
    _metrics.add(md);
    }


  /**
   * Removes a metric definition from the set.
   * 
   * @param set the MetricSet to be removed from
   * @param index the position of the metric within the set
   */

  public void removeMetric(IMetricSet set, int index)
    {
    // The sample values are trimmed at the same index before the definition is removed, keeping
    // both aligned.
    set.trim(index);
    _metrics.remove(index);
    }


  /**
   * Calling this method removes any metrics whose definitions do not match a descriptor within the given list.
   * @param desc the list of descriptors which will NOT be removed.
   * @param set the MetricSet (containing samples to trim)
   */
  
  public void removeDefinitionsExcept(List<? extends CounterDescriptor> desc, IMetricSet set)
    {
    // Iterates over an array copy because removeMetric changes the list; the index is looked up
    // again each time since earlier removals shift positions.
    MetricDefinition[] definitions = getDefinitionList().toArray(new MetricDefinition[0]);
    for (MetricDefinition md : definitions)
      {
      boolean found = false;
      int index = findDefinitionIndex(md);
      for (CounterDescriptor element : desc)
        {
        // With an empty descriptor list nothing matches, so every definition is removed.
        found |= getDefinition(index).equals(element.getMetricDefinition());
        }
      if (!found)
        removeMetric(set, index);
      }
    }


  //----------------------------------------------------------------------------
  // Instance variables.
  //----------------------------------------------------------------------------

  final private int _set_id;

  private transient volatile List<MetricDefinition> _external_list = null;

  private final List<MetricDefinition> _metrics;

  private String _name;
  private String _description;
  
  static final long serialVersionUID = 7616762039155657832L;
  }
