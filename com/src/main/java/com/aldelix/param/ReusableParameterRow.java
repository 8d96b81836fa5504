package com.aldelix.param;

/**
 * Access to the rows of a dataset whose row is kept for a while (a user, testcase, page or URL):
 * the first value requested takes a row, and all values come from that row until it is
 * {@link #release() released}.
 */
class ReusableParameterRow extends ParameterRow
{
  ReusableParameterRow(DatasetRowCoordinater coordinater, DatasetRowProvider provider)
  {
    super(coordinater, provider);
  }

  public byte[] getValue(ParamID param_id, ParameterProviderListener[] listeners)
    throws DatasetExhaustedError
  {
    // The row is kept across calls and is given back only by release.
    return _provider.getValue(param_id, getRow(param_id), listeners);
  }

  public byte[] getValue(ParamID param_id, ValueTransformation transform, ParameterProviderListener[] listeners)
    throws DatasetExhaustedError
  {
    return _provider.getValue(param_id, transform, getRow(param_id), listeners);
  }

  /**
   * Retrieves the value of the row in use or, when none is, of the row that would be taken next;
   * no row is taken and no listener told.
   */
  public byte[] peekValue(ParamID param_id) throws MissingParameterException
  {
    int row = _row;
    // With no row held, the coordinater is peeked through a clone and no row is taken.
    if (row == NO_ROW) {
      row = peekRow(param_id);
    }
    return _provider.getValue(param_id, row, ParameterProvider.NO_LISTENERS);
  }

  /**
   * Gives the row in use back to the coordinater.
   * @return true if a row was released, false if none was in use.
   */
  public boolean release()
  {
    if (_row == NO_ROW) {
      return false;
    }
    _coordinater.releaseRow(_row);
    // Resetting the marker makes a second release return false without touching the coordinater.
    _row = NO_ROW;
    return true;
  }

  private int getRow(ParamID param_id) throws DatasetExhaustedError
  {
    if (_row == NO_ROW) {
      // If requestRow throws, _row stays NO_ROW and the next call tries again.
      _row = _coordinater.requestRow(param_id);
    }
    return _row;
  }

  private int _row = NO_ROW;

  /**
   * Marks that no row is held.
   */
  private static final int NO_ROW = -1;
  private static final long serialVersionUID = -8231474660291526519L;
}
