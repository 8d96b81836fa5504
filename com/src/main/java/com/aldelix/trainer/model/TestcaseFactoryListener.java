package com.aldelix.trainer.model;

/**
 * Hears when a {@link TestcaseFactory} starts and completes a testcase.
 */
public interface TestcaseFactoryListener
{
  /**
   * Both callbacks pass the factory, so one listener can serve several factories.
   */
  public void testcaseStarted(TestcaseFactory factory, HTTPTestCase testcase);

  public void testcaseCompleted(TestcaseFactory factory, HTTPTestCase testcase);
}
