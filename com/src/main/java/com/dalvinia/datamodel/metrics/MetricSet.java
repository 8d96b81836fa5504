package com.dalvinia.datamodel.metrics;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.helpers.SampleComparator;
import com.dalvinia.datamodel.metrics.operation.FireSampleAddedEvent;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.util.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Samples are kept in one synchronized list whose monitor also guards the listener array, window
 * size, cached snapshot and sort mode; compound updates must hold that lock.
 */
public class MetricSet implements IMetricSet
  {
  public MetricSet(MetricSetDefinition set)
    {
    _set_id = set.getSetId();
    _samples = Collections.synchronizedList(new ArrayList<ISample>());
    // Negative when the definition has no elapsed-time metric, which disables every ordered path
    // below.
    _timestamp_index = set.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
    }
  
  
  /**
   * Set the number of recent samples to keep in the set.
   * 
   * @param size a positive integer (samples beyond this many for the set are purged);
   * or null to retain all samples.
   */

  @Override
  public void setSampleWindowSize(Integer size)
    {
    synchronized (_samples)
      {
      // A negative size is treated the same as null, so all samples are retained.
      if (size != null && size < 0)
        size = null;

      _sample_window_size = size;
      purgeOldSamples();
      }
    }
  
  
  @SuppressWarnings("boxing")
  @Override
  public int getSetId()
    {
    return _set_id;
    }


  @Override
  public int getNumberSamples()
    {
    return _samples.size();
    } 


  @Override
  public boolean addSample(ISample sample)
    {
    final MetricSetListener[] listeners;

    synchronized (_samples)
      {
      // A sample whose timestamp matches an existing one is rejected, and no purge or event
      // happens for it.
      if (! insertSample(sample))
        return false;

      _external_list = null;
      purgeOldSamples();
      // Listeners are captured under the lock but notified outside it, on the storage service, so
      // a slow listener never blocks writers.
      listeners = _listeners;
      }

    if (listeners.length > 0)
      MetricStorageService.schedule(new FireSampleAddedEvent(this, sample, listeners));
    
    return true;
    }


  /**
   * Appends sample to end of _samples list, unless doing so would result in
   * samples not being in ascending time order. In that case it locates the
   * insertion point by binary search and inserts the new sample there. This
   * allows for samples to sometimes be processed out of order while the
   * samples are still kept in ascending timestamp order.
   * 
   * @param sample the new sample
   * @return true if sample was inserted; false if not inserted (because another
   * sample has a duplicate timestamp)
   */

  private boolean insertSample(ISample sample)
    {
    // Without enforced ordering the sample is appended as is; a cached SORTED mode may no longer
    // hold, so it is cleared and recomputed lazily.
    if (_timestamp_index < 0 || ! isSampleOrderingEnforced())
      {
      if (_sort_mode == SortMode.SORTED)
        _sort_mode = null; // invalidate pre-computed sort mode

      return _samples.add(sample);
      }

    final ISample last = getLastSample();

    if (last == null)
      return _samples.add(sample);

    int index;
    final Comparator<ISample> comparator = SampleComparator.getComparator(_timestamp_index);

    final int c = comparator.compare(last, sample);

    // Common case: the new sample is newer than the last one, so a plain append keeps the order.
    if (c < 0)
      return _samples.add(sample);

    if (c > 0)
      {
      // binarySearch returns (-(insertion point) - 1); the complement of -4 is 3, the index to
      // insert at.
      index = Collections.binarySearch(_samples, sample, comparator);

      if (index < 0)
        {
        _samples.add(~index, sample);
        return true;
        }
      }
    else
      index = _samples.size() - 1;

    // Reaching here means the timestamp matched an existing sample; only a different sample with
    // that timestamp is logged, and an equal one is dropped silently.
    if (! Utils.equal(_samples.get(index), sample))
      Debug.log.out("Attempted to insert sample " + sample + " but another sample with duplicate timestamp exists: " + _samples.get(index));

    return false;
    }


  private void purgeOldSamples()
    {
    synchronized (_samples)
      {
      if (null == _sample_window_size)
        return;

      final int size = _sample_window_size;

      if (_samples.size() > size)
        {
        // Removes the oldest samples from the front; with 12 samples and a window of 10, indexes 0
        // and 1 go.
        _samples.subList(0, _samples.size() - size).clear();
        _external_list = null;
        }
      }
    }


  /**
   * When there is a timestamp associated with samples, this allows checking
   * whether samples are currently being kept in timestamp order. When true,
   * methods which locate samples may be more efficient because of the ordering.
   * In addition, samples which are added are inserted based on the algorithm in
   * <code>insertSample(ISample)</code>.
   * 
   * @see #setSampleOrderingEnforced(boolean)
   */

  @Override
  public boolean isSampleOrderingEnforced()
    {
    return (getSortMode() == SortMode.SORT_REQUIRED);
    }


  /**
   * Set whether samples are expected to be kept in timestamp order.
   * 
   * @see #isSampleOrderingEnforced()
   */

  @Override
  public void setSampleOrderingEnforced(boolean enforce)
    {
    // Turning enforcement off downgrades to SORTED, since the samples already in the list are
    // still in order.
    if (enforce)
      _sort_mode = SortMode.SORT_REQUIRED;
    else
      {
      if (_sort_mode == SortMode.SORT_REQUIRED)
        _sort_mode = SortMode.SORTED;
      // any other sort mode is left unchanged
      }
    }


  @Override
  public ISample getSample(int index)
    {
    return _samples.get(index);
    }


  @Override
  public ISample getLastSample()
    {
    ISample rc = null;

    synchronized (_samples)
      {
      final int last = getNumberSamples();

      if (last > 0)
        rc = _samples.get(last-1);
      }

    return rc;
    }


  /**
   * Returns up to <code>count</code> of the most recent samples, oldest first.
   */

  @Override
  public List<ISample> getRecentSamples(int count)
    {
    final List<ISample> rc = new ArrayList<>();

    synchronized (_samples)
      {
      // A count larger than the list returns every sample; zero or negative returns none.
      final int n = Math.min(getNumberSamples(), count);

      for (int idx = getNumberSamples() - n; idx < getNumberSamples(); ++idx)
        rc.add(_samples.get(idx));
      }

    return rc;
    }


  /**
   * Locate sample which contains the specified metric index and value pair.
   * 
   * @param metric index used to identify the metric being searched
   * @param value a property value to locate in the samples in the collection
   */

  @Override
  public ISample findSample(int metric, Object value)
    {
    synchronized (_samples)
      {
      final int idx = findSampleIndex(metric, value);
      return (idx < 0) ? null : _samples.get(idx);
      }
    }


  @Override
  public int findSampleIndex(int metric, Object value)
    {
    synchronized (_samples)
      {
      if (metric == _timestamp_index)
        {
        // SortMode ordering is relied on here: both SORTED and SORT_REQUIRED allow the binary
        // search, UNSORTED falls through to the linear scan.
        if (SortMode.SORTED.compareTo(getSortMode()) <= 0)
          {
          try
            {
            final Comparable key = (Comparable) value; // may throw if not a Comparable value

            int low = 0;
            int high = _samples.size() - 1;

            while (low <= high)
              {
              final int mid = (low + high) >> 1;
              ISample sample = _samples.get(mid);

              Comparable midVal = (Comparable)sample.getMetric(_timestamp_index);

              int cmp = key.compareTo(midVal);

              if (cmp > 0)
                low = mid + 1;
              else if (cmp < 0)
                high = mid - 1;
              else
                return mid; // key found
              }

            return -1; // key not found.
            }
          catch (RuntimeException e)
            {
            // A non-Comparable key or timestamp lands here and the search falls back to the linear
            // scan below.
            Debug.log.out("MetricSet.findSampleIndex - sample ordering enforced, but an invalid entry was detected or requested", e);
            }
          }
        }

      for (int idx = 0; idx < _samples.size(); ++idx)
        {
        ISample sample = _samples.get(idx);
        if (Utils.equal(value, sample.getMetric(metric)))
          return idx;
        }

      return -1;
      }
    }


  /**
   * Finds the position in a sorted set of samples where a given sample should
   * be located.
   * <p>
   * If a sample has a timestamp that equals the timestamp of an existing
   * sample, the index of the existing sample is returned.
   * <p>
   * Works like <code>Collections.binarySearch(List)</code>.
   * 
   * @return value >= 0 if exact match found
   */

  @Override
  public int findIndexFor(ISample sample)
    {
    final int rc;
    synchronized (_samples)
      {
      // indexOf is by equality; on a miss the result reports an insertion point at the end, as
      // ~size.
      if (_timestamp_index < 0 || getSortMode() == SortMode.UNSORTED) // no sort metric or not in order; search through entire set
        {
        rc = _samples.indexOf(sample);

        if (rc < 0)
          return ~(_samples.size());
        }
      else
        rc = Collections.binarySearch(_samples, sample, SampleComparator.getComparator(_timestamp_index));
      }
    // if not found, the index will be (-(insertion point)-1)
    return rc;
    }

  @Override
  public int indexOf(ISample sample)
    {
    // Collapses every negative "insertion point" result to -1.
    return Math.max(findIndexFor(sample), -1);
    }


  /**
   * Provides an unmodifiable snapshot of the samples in the MetricSet. The
   * snapshot is cached until the samples change.
   */

  @Override
  public List<ISample> getSampleList()
    {
    synchronized (_samples)
      {
      // The snapshot is a copy, so callers can iterate it without holding the lock; every mutation
      // must null it.
      if (_external_list == null)
        _external_list = Collections.unmodifiableList(new ArrayList<ISample>(_samples));

      return _external_list;
      }
    }


  @Override
  @SuppressWarnings("boxing")
  public String toString()
    {
    final StringBuilder sb = new StringBuilder();

    synchronized (_samples)
      {
      for (ISample row : _samples)
        sb.append(row.toString());
      }

    return sb.toString();
    }
  
  
  @Override
  public void removeAllSamples() 
    {
    synchronized (_samples)
      {
      _samples.clear();

      if (_external_list != null && ! _external_list.isEmpty())
        _external_list = null;
      }
    }


  @Override
  public void removeSample(ISample sample)
    {
    synchronized (_samples)
      {
      if (_samples.remove(sample))
        _external_list = null;
      }
    }


  @Override
  public void addMetricSetListener(MetricSetListener listener)
    {
    if (listener == null)
      throw new NullPointerException();

    synchronized (_samples)
      {
      _listeners = ArrayUtils.addTo(_listeners, listener);
      }
    }


  @Override
  public void removeMetricSetListener(MetricSetListener listener)
    {
    synchronized (_samples)
      {
      switch (_listeners.length)
        {
        case 0:
          break;

        case 1:
          if (_listeners[0] == listener)
            _listeners = NO_LISTENERS;
          break;

        default:
          _listeners = ArrayUtils.removeFrom(_listeners, listener);
        }
      }
    }


  @Override
  public MetricSetListener[] getListeners()
    {
    synchronized (_samples)
      {
      if (_listeners.length == 0)
        return NO_LISTENERS;

      return _listeners.clone();
      }
    }


  @Override
  public boolean hasListeners()
    {
    synchronized (_samples)
      {
      return _listeners.length > 0;
      }
    }


  /**
   * Deserialize a MetricSet.
   */

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
    in.defaultReadObject();

    // Listeners are transient and come back null after deserialization, so the shared empty array
    // is restored.
    _listeners = NO_LISTENERS;
    }


  /**
   * Expands the MetricSet to include a new metric with the provided set of new values.
   * <p>
   * The size of <code>newValues</code> must be the same as the number of samples already in the set:
   * each entry will be used as a value for a new sample.
   * 
   * @param m the definition of the new metric.
   * @param newValues a list of the values for the new metric.
   * @throws IllegalArgumentException if the number of samples in <code>newValues</code> is not the same
   * as the number of samples in the set.
   */

  @Override
  @SuppressWarnings({"rawtypes", "unchecked"})
  public void expand(final MetricDefinition m, final List<?> newValues)
    {
    synchronized (_samples)
      {
      // Values map one-to-one to samples by position; a mismatch is rejected before any sample
      // changes.
      if (newValues.size() != getNumberSamples())
        throw new IllegalArgumentException("The number of new values is not the same as the number of samples in the metric set");

      for (int i=0 ; i < newValues.size() ; i++)
        {
        ISample s = _samples.get(i);
        // A non-Sample part way through throws after earlier samples were already expanded.
        if (s instanceof Sample)
          ((Sample)s).expand(newValues.get(i));
        else
          throw new IllegalArgumentException("Illegal sample type found in MetricSet: " + s.getClass().getSimpleName());
        }
      }
    }


  /**
   * Removes values for a metric from the MetricSet. This does the inverse of the expand method.
   * 
   * @param offset the offset of the metric within its storage container
   * @see #expand(MetricDefinition, List)
   */

  @Override
  public void trim(final int offset)
    {
    synchronized (_samples)
      {
      for (ISample s : _samples)
        {
        if (s instanceof Sample)
          ((Sample)s).trim(offset);
        else
          throw new IllegalArgumentException("Illegal sample type found in MetricSet: " + s.getClass().getSimpleName());
        }
      }
    }


  /**
   * At any given time, determine the sort mode. 
   * <ul>
   * <li>If the timestamp metric is undefined, return UNSORTED. </li>
   * <li>If no sort mode is known and there are no samples, return SORTED.</li>
   * <li>If no sort mode is known, determine whether the samples are sorted 
   * and return SORTED or UNSORTED. The result is saved as the sort mode so 
   * that subsequent checks will be faster.</li>
   * <li>When sorting is enforced, return SORT_REQUIRED. </li>
   * </ul>
   * 
   * @see #isSampleOrderingEnforced()
   * @see #setSampleOrderingEnforced(boolean)
   * @see #findSampleIndex(int, Object)
   */

  private SortMode getSortMode()
    {
    if (_timestamp_index < 0)
      return SortMode.UNSORTED;

    synchronized (_samples)
      {
      if (_sort_mode == null)
        {        
        if (_samples.isEmpty())
          _sort_mode = SortMode.SORTED;
        else
          {
          try
            {
            final Iterator<ISample> it = _samples.iterator();
            // Any cast or compare failure, including a null timestamp, marks the set UNSORTED
            // through the catch.
            Comparable prev = (Comparable) it.next().getMetric(_timestamp_index);

            while (it.hasNext())
              {
              Comparable next = (Comparable) it.next().getMetric(_timestamp_index);

              if (prev.compareTo(next) > 0)
                {
                _sort_mode = SortMode.UNSORTED;
                break;
                }
              prev = next;
              }
            
            if (_sort_mode == null)
              _sort_mode = SortMode.SORTED;
            }
          catch (RuntimeException e) 
            {
            _sort_mode = SortMode.UNSORTED;
            }
          }
        }

      return _sort_mode;
      }
    }


  private transient MetricSetListener[] _listeners = NO_LISTENERS;

  private static final MetricSetListener[] NO_LISTENERS = new MetricSetListener[0];

  private final int _set_id;
  private final int _timestamp_index;

  private final List<ISample> _samples;

  private transient Integer _sample_window_size = null;
  private transient List<ISample> _external_list = null;

  /**
   * Starts as SORT_REQUIRED, but being transient it comes back null after deserialization and is
   * then recomputed from the samples.
   */
  private transient SortMode _sort_mode = SortMode.SORT_REQUIRED;
  
  private static final long serialVersionUID = 3998629994368766855L;
  }
