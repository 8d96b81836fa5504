package com.aldelix.trainer.model;

import com.aldelix.util.Timed;

/**
 * A sample of named statistics taken at one time.
 */
public interface iStatistic extends Timed
{
  /** @return the names of the statistics, in index order */
  public String[] getNames();

  /** @return the index of the named statistic, or -1 */
  public int getNameIndex(String name);

  /**
   * The index follows the order of getNames, as getNameIndex returns it.
   */
  public Number getStatistic(int index);

  /** @return the factor a value is multiplied by for display */
  public float getDefaultScale(int index);

  /** Adds another sample of the same kind into this one. */
  public void merge(iStatistic stat);

  /** @return the errors of this sample, or null */
  public String getErrors();

  public boolean isZero();

  /**
   * The time of the sample; setTime moves it.
   */
  public long getTime();

  public void setTime(long time);
}
