/*
 * Subclasses FirefoxDriver without adding behaviour, passing the binary and profile straight to
 * the parent constructor.
 */
package com.dalvinia.realbrowsers.model.browsers;

import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxProfile;

public class WPFirefoxDriver extends FirefoxDriver
{
    public WPFirefoxDriver(FirefoxBinary binary, FirefoxProfile profile)
    {
        super(binary, profile);
    }
}
