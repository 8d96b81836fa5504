package com.dalvinia.datamodel.metrics;

import java.io.Serializable;

/**
 * Defines the operations for a storage class for metric samples. A storage
 * class allows flexibility in how the metric values of a sample are held.
 */

public abstract class MetricStorage implements Serializable
  {
  /**
   * Creates the container for the metric values.
   * 
   * @param sampleSize the size of the container.
   * @return the container
   */

  public abstract Object createContainer(int sampleSize);


  /**
   * Extracts the metric value from the container.
   * 
   * @param set the container
   * @param index the metric index
   * @return the metric value as an object
   */

  public abstract Object getMetric(final Object set, final int index);


  /**
   * Sets the metric value in the container. Internal representation of numbers is not
   * specified.
   * 
   * @param set the container
   * @param index the metric index
   * @param value the new value as an object.
   */

  public abstract void setMetric(final Object set, final int index, final Object value);


  /**
   * Remove metric value from the container.
   * 
   * @param set the container
   * @param index the metric index
   * @return returns the value of the element that has been "removed"
   */

  public abstract Object removeMetric(final Object set, final int index);


  /**
   * Adds metric value to the container.
   * 
   * @param set the container
   * @param value the value to be added
   * @return returns the new container
   */

  public abstract Object addMetric(Object set, Object value);


  /**
   * Copy values over to a target container of this storage
   * 
   * @param srcMD source metric storage definition
   * @param src source container (implied for srcMD)
   * @param tgt target container
   * @param sz number of elements to copy
   */

  public void importValues(final MetricStorage srcMD, final Object src, final Object tgt, final int sz)
    {
    // Indexes 0 to sz-1 are copied one by one through the public getter and setter, so the two
    // storages may use different internal representations.
    for (int i = 0; i < sz; ++i)
      setMetric(tgt, i, srcMD.getMetric(src, i));
    }


  private static final long serialVersionUID = 9012630355509378948L;
  }
