package com.aldelix.param;

import java.util.HashMap;
import java.util.Map;

/**A dataset row provider which caches values obtained from the underlying
 * parameter source dataset. This can be useful for performance testing
 * applications where the same unique parameter values may be accessed multiple
 * times.<br>
 * <br>
 * This class relies on the implementation of
 * <code>ValueTransformation.equals()</code> and
 * <code>ValueTransformation.hashCode()</code> default implementations
 * and their behavior as defined in the respective interface methods for
 * correct behavior. It is necessary since <code>ValueTransformation</code>
 * are used as KEYS in a HashMap.
 * @see ValueTransformation#equals(Object)
 * @see ValueTransformation#hashCode()
 **/
class CachingDatasetRowProvider extends DatasetRowProvider
{
  CachingDatasetRowProvider(DataSet dataSet, int columns, int dataRows)
  {
    super(dataSet, columns, dataRows);
  }
  /**
   * One row array per transformation; transformations must hash and compare by value, or each call
   * would add a new entry.
   */
  private final Map<ValueTransformation, byte[][]> _cached_values =
      new HashMap<ValueTransformation, byte[][]>(getNumberOfRows() + 1);
  
  public byte[] getValue(ParamID uniqueID, ValueTransformation transform,
                                 int rowNumber, ParameterProviderListener[] listeners)
    throws MissingParameterException
  {
    byte[][] rows;
    // The map lock is held only to find or create the row array; individual rows are guarded by
    // the array itself.
    synchronized (_cached_values)
    {
      rows = _cached_values.get(transform);
      if (rows == null)
      {
        rows = new byte[_rows][];
        _cached_values.put(transform, rows);
      }
    }
    byte[] value;
    synchronized (rows)
    {
      value = rows[rowNumber];
    }
    if (value == null)
    {
      // The value is computed without holding a lock, so two threads may compute the same row; the
      // first one stored wins and the other result is dropped.
      value = super.getValue(uniqueID, transform, rowNumber, listeners);
      synchronized (rows)
      {
        byte[] existValue = rows[rowNumber];
        if (existValue != null)
        {
          value = existValue;
        }
        else
        {
          rows[rowNumber] = value;
        }
      }
    }
    return value;
  }
  private static final long serialVersionUID = -3044922991443923046L;
}
