package com.aldelix.trainer.model;

import java.util.Collections;

/**
 * Walks a load profile: its entries and everything in their testcases, with the rules of
 * {@link TestCaseEnumerator}.
 */
public class LoadProfileEnumerator
{
  public LoadProfileEnumerator(LoadProfile profile, LoadProfileEnumerationListener listener)
  {
    _profile = profile;
    _listener = listener;
  }

  /**
   * Calls loadProfile once, then for each entry, in order, loadProfileEntry and the callbacks of
   * the entry's testcase.
   */
  public void enumerate()
  {
    // loadProfile is called even for a profile with no entries, and then nothing else is called.
    _listener.loadProfile(_profile);
    for (LoadProfileEntry entry : _profile.getEntries())
    {
      _listener.loadProfileEntry(entry);
      // Each testcase is enumerated alone, in a one-element list, and the listener fills both
      // listener roles, so its callbacks come right after that entry's loadProfileEntry.
      new TestCaseEnumerator(Collections.singletonList(entry.getITestcase()), _listener, _listener).enumerate();
    }
  }

  private final LoadProfile _profile;
  private final LoadProfileEnumerationListener _listener;
}
