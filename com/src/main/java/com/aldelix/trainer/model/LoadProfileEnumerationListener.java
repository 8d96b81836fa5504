package com.aldelix.trainer.model;

/**
 * Hears the walk of {@link LoadProfileEnumerator} through a load profile: loadProfile, then for
 * each entry loadProfileEntry followed by the walk through the entry's testcase.
 */
public interface LoadProfileEnumerationListener extends HTTPTestCaseEnumerationListener, BrowserTestCaseEnumerationListener
{
  /**
   * Declaring RuntimeException here is informational only; callers are not required to catch it.
   */
  public void loadProfile(LoadProfile profile) throws RuntimeException;

  public void loadProfileEntry(LoadProfileEntry entry) throws RuntimeException;
}
