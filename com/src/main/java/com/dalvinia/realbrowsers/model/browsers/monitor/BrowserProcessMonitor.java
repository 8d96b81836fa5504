/*
 * Reports a browser close once the ProcessMonitor for the given process name signals that its
 * processes have closed, then stops listening. An internal close first shuts the process monitor
 * and then lets the base class report it.
 */
package com.dalvinia.realbrowsers.model.browsers.monitor;

import com.dalvinia.process.ProcessMonitor;
import com.dalvinia.process.ProcessMonitorListener;

public class BrowserProcessMonitor extends BrowserInstanceCloseMonitor implements ProcessMonitorListener {

  public BrowserProcessMonitor(String processName) {
    _process_monitor = new ProcessMonitor(processName);
    _process_monitor.addProcessMonitorListener(this);
  }

  /** {@inheritDoc} */
  @Override
  public void closingInternally() {
    _process_monitor.closeMonitor();
    super.closingInternally();
  }

  /** {@inheritDoc} */
  @Override
  public void processesClosed() {
    notify(true);
    _process_monitor.removeProcessMonitorListener(this);
  }

  private ProcessMonitor _process_monitor;

}
