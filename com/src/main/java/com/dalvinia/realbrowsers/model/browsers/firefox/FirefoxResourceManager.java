/*
 * Cleans up by deleting the Firefox profile directory recorded in the shared browser context when
 * cleanupVUResources is called.
 */
package com.dalvinia.realbrowsers.model.browsers.firefox;

import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserResourceManager;

public class FirefoxResourceManager extends BrowserResourceManager
{
  //
  //  On Firefox the location is for the profile directory.
  //
  public FirefoxResourceManager(BrowserContext context)
  {
    _context = context;
  }

  @Override
  public void cleanupVUResources()
  {
    // The directory is the one WPFirefoxProfile stores on its first layout and reuses afterwards.
    removeFolder(_context.getUserProfileLocation());
  }

  private BrowserContext _context;
}
