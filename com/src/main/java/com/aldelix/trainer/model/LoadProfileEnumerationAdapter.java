/*
 * Supplies empty bodies for the load profile, load profile entry, browser testcase and browser
 * step callbacks, so a subclass overrides only those it needs.
 */
package com.aldelix.trainer.model;

import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;

/**
 * Adapter class for LoadProfileEnumerationListener interface.
 *
 *
 */
public abstract class LoadProfileEnumerationAdapter extends TestCaseEnumerationAdapter implements LoadProfileEnumerationListener
{
  /**
   * Ignores the profile by default; the declared RuntimeException is unchecked, so overriders need
   * no throws clause.
   */
  @Override
  public void loadProfile(LoadProfile lp) throws RuntimeException
  {
  }

  @Override
  public void loadProfileEntry(LoadProfileEntry lpe) throws RuntimeException
  {
  }

  @Override
  public void browserTestCase(SteppedTestcase steppedTestcase)
  {
  }

  @Override
  public void browserStep(BrowserStepFacade browserStep)
  {
  }

}
