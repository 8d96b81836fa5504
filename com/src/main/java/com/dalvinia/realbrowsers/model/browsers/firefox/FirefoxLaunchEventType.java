/*
 * Marks whether a launch event records the launch beginning or ending.
 */
package com.dalvinia.realbrowsers.model.browsers.firefox;

public enum FirefoxLaunchEventType
{
  START,
  FINISH
}
