package com.dalvinia.realbrowsers.model.browsers;

import java.io.File;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.phantomjs.PhantomJSDriverService;
import org.openqa.selenium.remote.DesiredCapabilities;

public class PhantomJSBrowserInstance extends BrowserInstance {

    public PhantomJSBrowserInstance(String executablePath) {
        setPath(executablePath);
    }

    @Override
    protected WebDriver createDriver() {
        // The headless browser is started with web security turned off.
        String[] arguments = new String[] { "--web-security=no" };
        
        PhantomJSDriverService service = new PhantomJSDriverService.Builder()
                .usingAnyFreePort()
                .usingPhantomJSExecutable(new File(getPath()))
                .usingCommandLineArguments(arguments)
                .build();
        DriverServiceIPv6Fixer.fixForIPv6Localhost(service);
        
        DesiredCapabilities capabilities = new DesiredCapabilities();
        PhantomJSDriver result = new PhantomJSDriver(service, capabilities);
        // A fixed 1280x1024 window size for the headless browser.
        result.manage().window().setSize(new Dimension(1280, 1024));
        return result;
    }
    
    @Override
    public boolean isHighlightEnabled() {
        // Highlighting is always off for the headless browser.
        return false;
    }

    @Override
    protected String getName() {
        return "Headless";
    }
}
