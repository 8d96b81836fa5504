package com.aldelix.param;

import com.aldelix.util.Debug;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Provides access to the contents of a dataview.  Note that this
 *  class cannot honor a byte[][] reference to a dataset, as we can't
 *  have mutability where we're trying to do this stuff.
 */
class DatasetRowProvider
  implements Serializable
{
  /** Serial version identifier. */
  private static final long serialVersionUID = -5700403324984244900L;

  /**
   * Number of rows.
   */
  protected final int _rows;

  /** Dataview resource name. */
  protected final String _name;

  /**
   * Cached values for rows provided by this object.
   */
  private final Map<String,byte[][]> _contents;

  DatasetRowProvider(DataSet dataset, int first_row, int num_rows)
  {
    _rows = num_rows;

      // The name is kept so that requests for another dataset can be refused.
      _name = dataset.getName();

      // The map is sized a little above the field count so that filling it does not resize.
      _contents = new HashMap<String,byte[][]>(dataset.getNumberFields() + 2);
      dataset.mapFields(_contents, first_row, num_rows);
  } // end constructor(Dataset, int, int)

  public byte[] getValue(ParamID param_id, int row, ParameterProviderListener[] listeners)
    throws MissingParameterException
  {
    if(!_name.equals(param_id._dataset)) {
      throw new IllegalArgumentException("Requested row for dataset " + param_id._dataset + " from dataset " + _name);
    }

    // An unknown field gives null here, which the array access below turns into a
    // MissingParameterException.
    byte[][] contents = _contents.get(param_id._field);

    byte[] value;
    try {
      // The row is relative to the first row given to the constructor.
      value = contents[row];
    } catch(NullPointerException ex) {
      throw new MissingParameterException(param_id, ex);
    } catch(ArrayIndexOutOfBoundsException ex) {
      throw new IllegalArgumentException("No row \"" + row + "\" in dataset " + _name, ex);
    }

    for(ParameterProviderListener listener : listeners) {
      try {
        listener.valueRetrieved(param_id, value);
      } catch(RuntimeException ex) {
        Debug.log.out("DatasetRowProvider.getValue() - error dispatching listeners", ex);
      }
    }

    return value;
  } // end method

  /**
   * Obtain a value, transforming the value as per the given argument.
   *
   * @param param_id identifies the queried parameter.  Also used to populate
   *  exceptions.
   * @param tf Transformation to apply, i.e. <code>FixedPointTransformation</code>.
   * @param row The row being queried.
   * @param listeners DatasetParameterSource listeners to be notified of the
   *  event.  Non-null.
   */
  public byte[] getValue(ParamID param_id, ValueTransformation tf, int row, ParameterProviderListener[] listeners)
    throws MissingParameterException
  {
    byte[] untransformed = getValue(param_id, row, listeners);
    return tf.transform(untransformed);
  } // end getValue(ValueTransformation, ParameterProviderListener[])

  /**
   * Obtain number of rows being supplied by the object.  Note:  A "Row" in
   *  the dataset refers to a set of values that each field contributes to a particular row.
   */
  public final int getNumberOfRows()
  {
  	return _rows;
  }

  /**
   * Count the columns (per field)
   */
  public final int getNumberOfColumns()
  {
  	return _contents.size();
  }

  /**
   * Obtain the set of field names provided by this object.
   */
  public Set<String> getDatasetFields()
  {
    // The view is read-only, so callers cannot change which fields this provider holds.
    return Collections.unmodifiableSet(_contents.keySet());
  }
} // end DatasetRowProvider
