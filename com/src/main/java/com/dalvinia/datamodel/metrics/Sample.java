package com.dalvinia.datamodel.metrics;

import java.util.Arrays;

public class Sample implements ISample
{
  /**
   * Every metric starts as null, and the array length fixes which indexes are valid.
   */
  public Sample(int num_metrics)
  {
    this._metrics = new Object[num_metrics];
  }

  /**
   * Only the array is copied; the metric objects themselves are shared with the copy.
   */
  public ISample shallowCopy()
  {
    final Sample s = new Sample(this._metrics.length);
    System.arraycopy(this._metrics, 0, s._metrics, 0, this._metrics.length);
    return s;
  }

  public Object getMetric(int index)
  {
    // An out-of-range index reads as null, while setMetric throws for the same index.
    if (index < 0 || index >= _metrics.length)
    {
      return null;
    }
    else
    {
      return _metrics[index];
    }
  }

  public void setMetric(int index, Object s)
  {
    _metrics[index] = s;
  }

  public void setOptionalMetric(int index, Object s)
  {
    // A negative index, which marks a metric that is absent, is silently ignored.
    if (index >= 0) _metrics[index] = s;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (int i=0; i<_metrics.length; i++)
    {
      if (i>0) sb.append(", ");
      sb.append(_metrics[i]);
    }
    sb.append("\n");
    return sb.toString();
  }

  public int hashCode()
  {
    // Consistent with equals: two samples with equal metric arrays produce the same hash.
    return Sample.class.hashCode() ^ Arrays.hashCode(_metrics);
  }

  public boolean equals(Object obj)
  {
    if (obj == this)
    {
      return true;
    }
    else if (!(obj instanceof Sample))
    {
      return false;
    }
    else
    {
      return Arrays.equals(this._metrics, ((Sample)obj)._metrics);
    }
  }

  /**
   * Increases the metric container size by one and adds <code>val</code> to the last index of _metrics
   * @param val - new metric value to add to the container
   */
  public void expand(Object val)
  {
    Object mets[] = new Object[_metrics.length+1];
    System.arraycopy(_metrics, 0, mets, 0, _metrics.length);
    mets[mets.length-1] = val;
    _metrics = mets;
  }

  /**
   * Removes the metric stored at <code>index</code> of _metrics
   * @param index - the index of _metrics to remove
   */
  public void trim(int index)
  {
    // The index must be in range; otherwise the copy overruns the smaller array.
    Object[] mets = new Object[_metrics.length-1];
    int idx = 0;
    for (int i=0; i<_metrics.length; i++)
    {
      if (i==index) continue;
      mets[idx] = _metrics[i];
      idx++;
    }
    _metrics = mets;
  }

  private Object[] _metrics;
  private static final long serialVersionUID = 3164218165071380386L;
}
