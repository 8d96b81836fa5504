package com.dalvinia.realbrowsers.model.browsers;

import java.io.File;

import org.openqa.selenium.firefox.FirefoxProfile;

public class WPFirefoxProfile extends FirefoxProfile
{
  private BrowserContext _context;

  public WPFirefoxProfile(BrowserContext context)
  {
      _context = context;
      
      //  Not obvious from the name but this gets Firefox to run in private browsing mode.
      setPreference("browser.privatebrowsing.autostart", true);
  }

  //
  //  We only want to create one profile to use over and over, so it is laid out once and kept in the context.
  //
  @Override
  public File layoutOnDisk()
  {
      File rc = null;
      // The first call lays the profile out and stores its directory in the shared context; every
      // later call reuses that directory and rewrites only its preferences, which carry this
      // launch's driver port.
      if (_context.getUserProfileLocation()==null)
        {
          rc = super.layoutOnDisk();
          _context.setUserProfileLocation(rc);
        }
      else
        {
          rc = _context.getUserProfileLocation();
          updateUserPrefs(new File(rc, "user.js"));
        }

      return rc;
  }

  /**
   * Left empty so the shared profile directory is not removed once the driver is done with it.
   */
  public void clean(File profileDir)
  {
  }
}
