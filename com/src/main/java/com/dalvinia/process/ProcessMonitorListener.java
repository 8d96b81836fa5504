/*
 * Callback a ProcessMonitor fires when its watched processes stop running.
 */
package com.dalvinia.process;

public interface ProcessMonitorListener
{
  public void processesClosed();
}
