package com.aldelix.param;

import java.io.Serializable;

/**
 * Access to the rows of one dataset for a {@link ParameterProvider}. This base class serves
 * single-use datasets: every value is taken from a row of its own, which is requested from the
 * coordinater and given back at once.
 * @see ReusableParameterRow
 */
class ParameterRow implements Serializable
{
  ParameterRow(DatasetRowCoordinater coordinater, DatasetRowProvider provider)
  {
    _coordinater = coordinater;
    _provider = provider;
  }

  /**
   * Retrieves the value of the parameter.
   * @param param_id Identifies the dataset and field.
   * @param listeners Told of the value retrieved.
   * @return the value.
   * @throws DatasetExhaustedError if no row is left.
   */
  public byte[] getValue(ParamID param_id, ParameterProviderListener[] listeners)
    throws DatasetExhaustedError
  {
    // The row goes back in finally even if reading fails, so each single-use value may come from a
    // different row.
    int row = _coordinater.requestRow(param_id);
    try {
      return _provider.getValue(param_id, row, listeners);
    } finally {
      _coordinater.releaseRow(row);
    }
  }

  /**
   * Retrieves the value of the parameter, transformed.
   * @param param_id Identifies the dataset and field.
   * @param transform The transformation to apply to the value.
   * @param listeners Told of the value retrieved.
   * @return the transformed value.
   * @throws DatasetExhaustedError if no row is left.
   */
  public byte[] getValue(ParamID param_id, ValueTransformation transform, ParameterProviderListener[] listeners)
    throws DatasetExhaustedError
  {
    int row = _coordinater.requestRow(param_id);
    try {
      return _provider.getValue(param_id, transform, row, listeners);
    } finally {
      _coordinater.releaseRow(row);
    }
  }

  /**
   * Retrieves the value that the next {@link #getValue(ParamID, ParameterProviderListener[])}
   * would give, without taking a row and without telling any listener.
   * @throws MissingParameterException if the field is unknown or no row is left.
   */
  public byte[] peekValue(ParamID param_id) throws MissingParameterException
  {
    // Uses NO_LISTENERS so a peek is never reported as a retrieval.
    return _provider.getValue(param_id, peekRow(param_id), ParameterProvider.NO_LISTENERS);
  }

  /** @return the row the coordinater would hand out next; the coordinater is left as it is. */
  int peekRow(ParamID param_id) throws MissingParameterException
  {
    try {
      // The clone takes the row, so the shared coordinater does not move.
      return ((DatasetRowCoordinater) _coordinater.clone()).requestRow(param_id);
    } catch (MissingParameterException e) {
      // A missing parameter passes through unchanged. Only exhaustion is wrapped, with the cause
      // kept.
      throw e;
    } catch (DatasetExhaustedError e) {
      throw new MissingParameterException(param_id, e);
    }
  }

  final DatasetRowCoordinater _coordinater;
  final DatasetRowProvider _provider;

  private static final long serialVersionUID = 5163804512370119285L;
}
