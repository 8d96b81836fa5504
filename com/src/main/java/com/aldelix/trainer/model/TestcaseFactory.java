package com.aldelix.trainer.model;

import com.dalvinia.net.http.io.TransactionListener;

/**
 * Something that produces HTTP testcases while it runs: the recorder or the replayer.
 */
public interface TestcaseFactory
{
  /** @return the testcase being produced now, or null when none is */
  public HTTPTestCase getCurrentTestcase();

  /**
   * Registers a listener that is told when this factory starts and completes each testcase.
   */
  public void addFactoryListener(TestcaseFactoryListener listener);

  public void removeFactoryListener(TestcaseFactoryListener listener);

  /** Adds a listener to the transactions of the testcase being produced. */
  public void addTransactionListener(TransactionListener listener);

  /**
   * Takes back a listener added with addTransactionListener.
   */
  public void removeTransactionListener(TransactionListener listener);
}
