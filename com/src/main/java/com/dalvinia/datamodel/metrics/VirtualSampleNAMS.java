/*
 * Acts as a view of one sample in a NativeArrayMetricSet, holding only the set and a sample index
 * so that every read and write goes to the set's per-metric storage.
 */
package com.dalvinia.datamodel.metrics;

public class VirtualSampleNAMS implements ISample
{
  public VirtualSampleNAMS(NativeArrayMetricSet set, int index)
  {
    _set = set;
    _index = index;
  }

  public ISample shallowCopy()
  {
    // The copy points at the same set and index, so writes through either one change the same
    // stored value.
    return new VirtualSampleNAMS(_set, _index);
  }

  public Object getMetric(int metric)
  {
    return _set.getMetric(metric, _index);
  }

  public void setMetric(int metric, Object s)
  {
    _set.setMetric(metric, _index, s);
  }

  public void setOptionalMetric(int metric, Object s)
  {
    // A negative metric index is ignored rather than passed to the set.
    if (metric >= 0) _set.setMetric(metric, _index, s);
  }

  public int getIndex()
  {
    return _index;
  }

  public NativeArrayMetricSet getSet()
  {
    return _set;
  }

  private NativeArrayMetricSet _set;
  private int _index;
  private static final long serialVersionUID = 6592078400417718250L;
}
