/*
 * Pairs a launch timestamp with whether it marks a start or a finish.
 */
package com.dalvinia.realbrowsers.model.browsers.firefox;

public class FirefoxLaunchEvent
{
  public FirefoxLaunchEvent(long time, FirefoxLaunchEventType type)
  {
    _time = time;
    _type = type;
  }

  public long _time;
  public FirefoxLaunchEventType _type;
}
