package com.dalvinia.realbrowsers.model.browsers.monitor;

/**
 * Callback fired once a monitored browser instance is known to be closed.
 */
public interface BrowserInstanceCloseListener {
  
  /** 
   * Method invoked when browser instance was closed 
   * 
   * @param closedExternally 'true' if browser was closed externally
   */
  void browserClosed(boolean closedExternally);

}
