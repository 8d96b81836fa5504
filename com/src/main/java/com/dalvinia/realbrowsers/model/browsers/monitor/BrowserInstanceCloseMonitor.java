/*
 * Base for browser-close monitors. Subclasses call notify when they detect a close, which records
 * whether it was external and passes it to the listeners added through
 * addBrowserInstanceCloseListener, via the MethodDispatcher proxy.
 */
package com.dalvinia.realbrowsers.model.browsers.monitor;

import com.dalvinia.util.MethodDispatcher;

public abstract class BrowserInstanceCloseMonitor {
  
  /** method to be called whenever implementation is closing the monitor */
  public void closingInternally() {
    // Skips the internal-close report once an external close has been recorded, so listeners are
    // not told twice.
    if (!_closed_externally) {
      _listener.browserClosed(false);
    }
  }
  
  public void addBrowserInstanceCloseListener(BrowserInstanceCloseListener listener) {
    _listener_manger.addTarget(listener);
  }
  
  protected void notify(boolean closedExternally) {
    _closed_externally = closedExternally;
    _listener.browserClosed(closedExternally);
  }
  
  private MethodDispatcher _listener_manger = new MethodDispatcher(BrowserInstanceCloseListener.class);

  protected BrowserInstanceCloseListener _listener = (BrowserInstanceCloseListener)MethodDispatcher.getImplementation(_listener_manger);
  
  private boolean _closed_externally = false;

}
