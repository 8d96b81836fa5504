package com.aldelix.param;

/**
 * Hears the use of dataset values by a {@link ParameterProvider}.
 */
public interface ParameterProviderListener
{
  /**
   * A value was taken from a dataset row.
   * @param param_id Identifies the dataset and field.
   * @param value The value, before any transformation.
   */
  public void valueRetrieved(ParamID param_id, byte[] value);

  /**
   * The row in use for a dataset was released, so the next value comes from another row.
   * @param dataset_name The name of the dataset.
   */
  public void rowReleased(String dataset_name);
}
