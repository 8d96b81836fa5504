package com.aldelix.param;

import java.util.HashMap;
import java.util.Map;

/**A reusable parameter row which caches parameter value transformations and
 * reuse there when they are needed again (prevent re-calculating the same
 * transformation more than once). This can save CPU when the same parameter
 * transformation needs to be called more than once.<br>
 *
 **/
class CachingParameterRow extends ReusableParameterRow
{
  CachingParameterRow(DatasetRowCoordinater coordinater,
                      DatasetRowProvider rowProvider)
  {
    super(coordinater, rowProvider);
    _cached = new HashMap<ValueTransformation, byte[]>(rowProvider.
        getNumberOfColumns());
  }

  /**Returned a cached value for the specified transformation, or retrieves the
   * value and caches it for later access.
   * @return Calculated transformed value for the transform.
   * @see ReusableParameterRow#getValue(ParamID, ValueTransformation, ParameterProviderListener[])
   * @param uniqueID ID of required parameter.
   * @param transform The value transformation to preform
   * @param listeners Array of listeners who will be informed that a parameter
   * value has been retrieved.
   * @throws DatasetExhaustedError if thrwon by the row proder.
   **/
  public byte[] getValue(ParamID uniqueID, ValueTransformation transform,
                         ParameterProviderListener[] listeners) throws
      DatasetExhaustedError
  {
    // A null value is never cached, so a transformation returning null is recomputed on every
    // call.
    byte[] value = _cached.get(transform);
    if(value == null)
    {
      // This is a plain HashMap with no locking, so a single row is assumed to be used by one
      // thread at a time.
      value = super.getValue(uniqueID, transform, listeners);
      _cached.put(transform, value);
    }
    return value;
  }

  /**Clear the value transformation cache, then call the parent
   * {@link ReusableParameterRow#release()} to finalize the parameter row.
   * @return Return true if the reusable row was successfully returned to the
   * free rows in the row provider, false otherwise.
   **/
  public boolean release()
  {
    // The cache is cleared before release so a reused row never returns values from its previous
    // dataset row.
    _cached.clear();
    return super.release();
  }

  private final Map<ValueTransformation, byte[]> _cached;
  private static final long serialVersionUID = -1099377180764034231L;
}
