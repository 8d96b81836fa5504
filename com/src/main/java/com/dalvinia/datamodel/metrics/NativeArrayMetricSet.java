package com.dalvinia.datamodel.metrics;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.storage.ByteMetricStorage;
import com.dalvinia.datamodel.metrics.storage.DoubleMetricStorage;
import com.dalvinia.datamodel.metrics.storage.FloatMetricStorage;
import com.dalvinia.datamodel.metrics.storage.IntegerMetricStorage;
import com.dalvinia.datamodel.metrics.storage.ShortMetricStorage;
import com.dalvinia.util.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A <code>IMetricSet</code> that organizes samples by their metrics. This metric set is meant for
 * data that has <u>already</u> been captured; it cannot be used during data collection.
 */
public class NativeArrayMetricSet implements IMetricSet
{
  /**
   * Storage is taken from each definition in order, so metric index i here matches definition
   * index i. Containers are not created until importSet or removeAllSamples runs.
   */
  public NativeArrayMetricSet(MetricSetDefinition definition)
  {
    super();
    _id = definition.getSetId();
    _metric_storage = new MetricStorage[definition.getNumberDefinitions()];
    for (int i=0; i<definition.getNumberDefinitions(); i++)
    {
      _metric_storage[i] = definition.getDefinition(i).getStorage();        
    }
    // This is -1 when the definition has no elapsed time metric, and then every search is linear.
    _timestamp_index = definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
  }

  /**
   * Imports the samples and their contents from another Set and makes copies of them whilst in this set.
   * This WILL wipe out all data that this set currently has.
   * @param set - the MetricSet to get the data from.
   */
  public void importSet(IMetricSet set)
  {
    synchronized (this)
    {
      // The sample count must be set before the containers are created, because each container is
      // sized from it.
      _num_samples = set.getNumberSamples();
      createMetricContainers();
      for (int i=0; i<_num_samples; i++)
      {
        ISample s_set = set.getSample(i);
        ISample s_current = getSample(i);
        for (int ii=0; ii<_metric_storage.length; ii++)
        {
          // The source set must have at least as many metrics as this set's storage.
          s_current.setMetric(ii, s_set.getMetric(ii));
        }
      }
    }
  }

  private void createMetricContainers()
  {
    synchronized (this)
    {
      _metric_containers = new Object[_metric_storage.length];
      for (int i=0; i<_metric_storage.length; i++)
      {
        _metric_containers[i] = _metric_storage[i].createContainer(_num_samples);
      }
    }
  }

  public void setSampleWindowSize(Integer size)
  {
    throw new IllegalArgumentException("NativeArrayMetricSet cannot be used during data collection");
  }

  public int getSetId()
  {
    return _id;
  }

  public int getNumberSamples()
  {
    return _num_samples;
  }

  /**
   * The return value is always true. The sample count is increased by one for each added sample.
   */
  public boolean addSample(ISample sample)
  {
    synchronized (this)
    {
      for (int i=0; i<_metric_containers.length; i++)
      {
        _metric_containers[i] = _metric_storage[i].addMetric(_metric_containers[i], sample.getMetric(i));
      }
      _num_samples++;
    }
    return true;
  }

  public boolean isSampleOrderingEnforced()
  {
    return false;
  }

  public void setSampleOrderingEnforced(boolean enforced)
  {
    throw new IllegalArgumentException("ordering not suppoerted in NativeArrayMetricSet");

  }

  public ISample getSample(int index)
  {
    return new VirtualSampleNAMS(this, index);
  }

  public ISample getLastSample()
  {
    // With no samples this gives index -1, which is not checked.
    return getSample(_num_samples-1);
  }

  public List<ISample> getRecentSamples(int changes_since_last_update)
  {
    throw new IllegalStateException("This method was designed for access to live samples from the WebControlerUI. a NAMS should not exist until the WPT is saved to a file.");
  }

  @SuppressWarnings("unchecked")
  public ISample findSample(int metric, Object target_value)
  {
    synchronized (this)
    {
      final int i = findSampleIndex(metric, target_value);
      return i < 0 ? null : getSample(i);
    }
  }

  public int findSampleIndex(int metric, Object target_value)
  {
    synchronized (this)
    {
      // Binary search assumes elapsed time values are sorted in ascending order. When a value
      // cannot be compared, the exception is logged and the linear search below is used instead.
      if (metric == _timestamp_index)
      {
        try
        {
          Comparable comp = (Comparable) target_value;
          int low = 0;
          int high = getNumberSamples() - 1;

          while (low <= high)
          {
            int mid = (low + high) >> 1;
            Object midValue = getMetric(_timestamp_index, mid);
            int cmp = comp.compareTo(midValue);

            if (cmp > 0)
            {
              low = mid + 1;
            }
            else if (cmp < 0)
            {
              high = mid - 1;
            }
            else
            {
              return mid; // key found
            }
          }
          return -1;
        }
        catch (RuntimeException re)
        {
          Debug.log.out("MetricSet.findSampleIndex - sample ordering enforced, but an invalid entry was detected or requested", re);
        }
      }
      // fall back to a linear search
      for (int i = 0; i < _num_samples; i++)
      {
        // The linear search returns the first match and also handles a null target.
        if (Utils.equal(target_value, getSample(i).getMetric(metric)))
        {
          return i;
        }
      }
      return -1;
    }
  }

  /**
   * Returns the index of a sample, which must be a <code>VirtualSampleNAMS</code>.
   *
   * @see IMetricSet#indexOf(ISample)
   */
  public int findIndexFor(ISample sample)
  {
    // Unlike indexOf, this does not check which set the sample came from; a sample from another
    // set returns its own index.
    if (sample instanceof VirtualSampleNAMS)
    {
      return ((VirtualSampleNAMS)sample).getIndex();
    }
    else
    {
      throw new IllegalArgumentException("A NativeArrayMetricSet can only hold VirtualSampleNAMS. Target sample is type " + sample.getClass().getSimpleName());
    }
  }


  public int indexOf(ISample sample)
  {
    if (sample instanceof VirtualSampleNAMS)
    {
      VirtualSampleNAMS vs = (VirtualSampleNAMS)sample;
      if (vs.getSet() == this)
      {
        return ((VirtualSampleNAMS)sample).getIndex();
      }
      else
      {
        return -1;      
      }
    }
    else
    {
      return -1;
    }
  }

  public List<ISample> getSampleList()
  {
    List<ISample> l = new ArrayList<ISample>(_num_samples);
    for (int i=0; i<_num_samples; i++)
    {
      l.add(new VirtualSampleNAMS(this,i));
    }
    return l;
  }

  public void removeAllSamples()
  {
    // The count is reset first so that the new containers are created empty.
    _num_samples = 0;
    createMetricContainers();
  }

  /**
   * The sample count is decreased by one so that it stays consistent with the containers.
   */
  public void removeSample(ISample sample)
  {
    synchronized (this)
    {
      int index = findIndexFor(sample);
      for (int i=0; i<_metric_containers.length; i++)
      {
        _metric_containers[i] = _metric_storage[i].removeMetric(_metric_containers[i], index);
      }
      _num_samples--;
    }
  }

  /**
   * Expand the number of metrics this set has.
   * @param def - the new metrics definition that we hold
   * @param val - the values that the old samples will be given
   */
  @SuppressWarnings("unchecked")
  public void expand(MetricDefinition def, List<?> val)
  {
    // val should hold one value for each existing sample. Containers and storage grow together so
    // that metric indexes stay aligned.
    synchronized (this)
    {
      // add the values as a new container and the definition's storage for it
      _metric_containers = ArrayUtils.addTo(_metric_containers, val.toArray(new Object[val.size()]));
      _metric_storage = ArrayUtils.addTo(_metric_storage, def.getStorage());
    }

  }

  /**
   * Removes one metric column; every metric index above it shifts down by one.
   */
  public void trim(int index)
  {
    synchronized (this)
    {
      _metric_containers = ArrayUtils.removeIndex(_metric_containers, index);
      _metric_storage = ArrayUtils.removeIndex(_metric_storage, index);
    }
  }

  public void setMetric(int metric_index, int sample_index, Object val)
  {
    synchronized (this)
    {
      _metric_storage[metric_index].setMetric(_metric_containers[metric_index], sample_index, val);
    }
  }

  public Object getMetric(int metric_index, int sample_index)
  {
    synchronized (this)
    {
      return _metric_storage[metric_index].getMetric(_metric_containers[metric_index], sample_index);
    }
  }  

  public MetricStorage[] getMetricStorage()
  {
    return _metric_storage;
  }

  /**
   * Changes the storage type for a metric if the storage unit type is larger than necessary
   *
   * @param metric_index index of the metric to optimize
   * @param def          definition of the metric
   *
   * @return <code>true</code> if the data type was optimized
   */
  public boolean optimizeStorageUnits(int metric_index, MetricDefinition def)
  {
    // its not a 'useful' metric to optimize
    if (!def.isNumeric() || def.equals(PredefinedMetricDefinition.ELAPSED_TIME) )
    {
      return false;
    }

    // floating point values are not converted to integer storage
    if (_metric_storage[metric_index] instanceof FloatMetricStorage || _metric_storage[metric_index] instanceof DoubleMetricStorage)
    {
      return false;
    }

    // Minimum and maximum are compared as long values; null values are skipped.
    Number minimum = null;
    Number maximum = null;
    for (int i=0; i<getNumberSamples(); i++)
    {
      Number value = (Number)getMetric(metric_index, i);

      if (value != null)
      {
        if (minimum == null || value.longValue() < minimum.longValue())
        {
          minimum = value;
        }

        if (maximum == null || value.longValue() > maximum.longValue())
        {
          maximum = value;
        }
      }
    }

    // no sample has a value for this metric; nothing to optimize
    if (minimum == null)
    {
      return false;
    }
    else if (minimum.longValue() >= Byte.MIN_VALUE && maximum.longValue() <= Byte.MAX_VALUE)
    {
      // 1 byte can be used to store this range of numbers
      MetricStorage storage = ByteMetricStorage.INSTANCE;
      Object container = storage.createContainer(getNumberSamples());
      storage.importValues(_metric_storage[metric_index], _metric_containers[metric_index], container, getNumberSamples());
      _metric_storage[metric_index] = storage;
      _metric_containers[metric_index] = container;
      return true;
    }
    else if (minimum.longValue() >= Short.MIN_VALUE && maximum.longValue() <= Short.MAX_VALUE)
    {
      // 2 bytes can be used to store this range of numbers
      MetricStorage storage = ShortMetricStorage.INSTANCE;
      Object container = storage.createContainer(getNumberSamples());
      storage.importValues(_metric_storage[metric_index], _metric_containers[metric_index], container, getNumberSamples());
      _metric_storage[metric_index] = storage;
      _metric_containers[metric_index] = container;
      return true;
    }
    else if (minimum.longValue() >= Integer.MIN_VALUE && maximum.longValue() <= Integer.MAX_VALUE)
    {
      // 4 bytes can be used to store this range of numbers
      MetricStorage storage = IntegerMetricStorage.INSTANCE;
      Object container = storage.createContainer(getNumberSamples());
      storage.importValues(_metric_storage[metric_index], _metric_containers[metric_index], container, getNumberSamples());
      _metric_storage[metric_index] = storage;
      _metric_containers[metric_index] = container;
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Listener arrays are replaced, never changed in place, so hasListeners can read the field
   * without locking.
   */
  public void addMetricSetListener(MetricSetListener x)
  {
    if (x == null)
    {
      throw new NullPointerException();
    }

    synchronized (this)
    {
      _listeners = ArrayUtils.addTo(_listeners, x);
    }
  }

  public void removeMetricSetListener(MetricSetListener x)
  {
    synchronized (this)
    {
      // remove listener
      switch (_listeners.length)
      {
        case 0:
          // fine it didn't have it
          break;

        case 1:
          // remove it if its the stored element
          if (_listeners[0] == x)
          {
            _listeners = NO_LISTENERS;
          }
          break;

        default:
          // find and remove
          _listeners = ArrayUtils.removeFrom(_listeners, x);
          break;
      }
    }
  }

  public MetricSetListener[] getListeners()
  {
    synchronized (this)
    {
      if (_listeners.length == 0)
      {
        return NO_LISTENERS;
      }
      else
      {
        return _listeners.clone();
      }
    }
  }

  public boolean hasListeners()
  {
    return _listeners.length > 0;
  }

  /**
   * The listener field is transient and so comes back null after deserialization; it is reset here
   * to avoid null checks in other methods.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();

    // reset all of our transient field
    _listeners = NO_LISTENERS;
  }

  // notifications are not transfered across serializations
  private transient MetricSetListener[] _listeners = NO_LISTENERS;
  private static final MetricSetListener[] NO_LISTENERS = new MetricSetListener[0];

  private Object[] _metric_containers;
  private MetricStorage[] _metric_storage;
  private int _id;
  private int _num_samples;

  /** index of the elapsed time metric, used for binary search */
  private final int _timestamp_index;

  private static final long serialVersionUID = -2325035943598847209L;
}
