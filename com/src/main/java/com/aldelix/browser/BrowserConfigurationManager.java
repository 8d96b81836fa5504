package com.aldelix.browser;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.SerializationUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The BrowserConfigurationManager provides the singleton interface
 * for adding/removing/etc browser configurations from the application.
 */
public class BrowserConfigurationManager {

    /**
     * Creates a new BrowserConfigurationManager.
     *
     */
    private BrowserConfigurationManager() {
        // The constructor reads or detects browsers and saves them, so the first getInstance()
        // call does file I/O.
        loadBrowsers();
    }

    /**
     * Returns the singleton instance of the BrowserConfigurationManager.
     *
     * @return BrowserConfigurationManager
     */
    public static synchronized BrowserConfigurationManager getInstance() {
        if (_instance == null) {
            _instance = new BrowserConfigurationManager();
        }
        return _instance;
    }
    
    private boolean ensureDefaultBrowserAvailable() {

        //make sure there is at least one default browser:
        if (this.getDefaultBrowser() == null) {
            //get the system default:
            Browser system_default = this.getSystemDefaultBrowser();
            if (system_default != null) {
                //has a system default - make that default
                system_default.setIsDefault(true);
                // This returns early, so the WebDriver default is not checked on this path.
                return true;
            }

            //no system default - try for xml default
            Browser xml_default = this.getBrowser(SystemProperties.getInstance().getBrowser());
            if (xml_default != null) {
                xml_default.setIsDefault(true);
            } else {
                //no xml default
                //if no browsers, then ...
                if (this._browsers.isEmpty()) {
                    return false;
                }

                //have a browser - make first on list default
                Browser first_browser = this._browsers.get(0);
                first_browser.setIsDefault(true);
            }
        }
        
        //make sure there is at least one webdriver default browser:
        if (this.getWebDriverDefaultBrowser() == null)
            return false;
        else
            return true;
    }

    private void loadBrowsers() {

        File save_file = new File(SystemProperties.getPreferencesFileLocation(), BROWSER_LIST);
        boolean successful_load = false;

        if (save_file.exists()) {
            try {
                // The saved list is merged without replacing entries. Any failure to read or cast
                // it falls back to auto-detection below.
                List<Browser> loaded_browsers = (List) SerializationUtils.deserialize(save_file,
                        Browser.class.getClassLoader());

                //Scan browsers for upgrade and allow it to make minor fixups if necessary:
                for (Object loaded_browser : loaded_browsers) {
                    try {
                        ((Browser) loaded_browser).scanForUpgrade();
                    } catch (Exception ex) {
                        Debug.log.out("BrowserConfigurationManager.loadBrowsers - error scanning browser for upgrade:", ex);
                        //don't let this browser become the "default" anymore:
                        ((Browser) loaded_browser).setIsDefault(false);
                    }
                }
                
                //Merge the loaded browser configurations with the existing
                //browser list after we've had a chance to fix-up and verify
                //them.
                Browser.mergeBrowsers(this._browsers, loaded_browsers, false);
                successful_load = true;
            } catch (RuntimeException ex) {
                //The application code may be out of date relative to the
                //browser configuration:
                Debug.log.out("BrowserConfigurationManager: configuration error reading saved browser list", ex);
            } catch (ClassNotFoundException ex) {
                Debug.log.out("Error reading saved browser list", ex);
            } catch (java.io.IOException ex) {
                Debug.log.out("Error reading saved browser list", ex);
            }
        }

        //If there is no prior browser list, auto-detect the browsers
        //on the local system:
        if (!successful_load) {
            autoDetect();
        } else {
            //it may be that the proper default browser can't be found at this point,
            //so ensure that getDefaultBrowser() returns non-null
            ensureDefaultBrowserAvailable();
        }

        // Saved every time, so the outcome of detection or fix-ups is stored.
        saveBrowsers();
    }
    ////////////// Event Notification API ////////////////////
    private MethodDispatcher _listener_manager = new MethodDispatcher(BrowserConfigurationChangeListener.class);
    protected BrowserConfigurationChangeListener _listener = (BrowserConfigurationChangeListener) MethodDispatcher.getImplementation(_listener_manager);

    /**
     * Indicates which browser is the "default" browser.
     * This method does not resolve the "system default" view.  If you
     * want to know which browser the system considers to be the
     * the default, then you should call getSystemDefaultBrowser().
     *
     * @param browser Browser
     */
    public void setDefaultBrowser(Browser browser) {
        Browser b;
        for (Iterator ite = this._browsers.iterator(); ite.hasNext();) {
            b = (Browser) ite.next();
            if (b == browser) {
                // Makes exactly one browser the default. Passing a browser not in the list clears
                // every default flag.
                b.setIsDefault(true);
            } else {
                b.setIsDefault(false);
            }
        }
        saveBrowsers();
        this._listener.browserConfigurationChanged();
    }

    /**
     * Returns the default browser for this application.
     *
     * @return Browser
     */
    public Browser getDefaultBrowser() {
        Browser b;
        for (Iterator ite = this._browsers.iterator(); ite.hasNext();) {
            b = (Browser) ite.next();
            if (b.getIsDefault()) {
                return b;
            }
        }
        return null;
    }

    /**
     * Returns the default browser for WebDriver tasks in this application.
     * If none has been explicitly specified, the first Chrome browser, or
     * else the first browser in the list, is marked and returned.
     *
     * @return Browser
     */
    public Browser getWebDriverDefaultBrowser() {
        Browser b;
        for (Iterator ite = this._browsers.iterator(); ite.hasNext();) {
            b = (Browser) ite.next();
            if (b.getIsWebDriverDefault()) {
                return b;
            }
        }
        
        //No default WebDriver browser could be resolved, so select Chrome
        //if present; otherwise take the first browser in the list instead.
        for (Iterator ite = this._browsers.iterator(); ite.hasNext();) {
            b = (Browser) ite.next();
            // The fallback changes state: the chosen browser is marked and stays marked from then
            // on.
            if (b instanceof Chrome) {
                b.setIsWebDriverDefault(true);
                return b;
            }
        }
        
        //No Chrome is present on the system.
        if(this._browsers.size() > 0) {
            this._browsers.get(0).setIsWebDriverDefault(true);
            return this._browsers.get(0);
        }
        
        return null;
    }        
    
    /**
     * Indicates which browser is the "web driver default" browser.
     * This value is used to indicate which browser should be the default
     * for new tasks involving a WebDriver element.
     * This browser does not resolve the "system default" view.  If you
     * want to know which browser the system considers to be the
     * the default, then you should call getSystemDefaultBrowser().
     *
     * @param browser Browser
     */
    public void setWebDriverDefaultBrowser(Browser browser) {
        Browser b;        
        for (Iterator ite = this._browsers.iterator(); ite.hasNext();) {
            b = (Browser) ite.next();
            if (b == browser) {
                b.setIsWebDriverDefault(true);
            } else {
                b.setIsWebDriverDefault(false);
            }
        }
        saveBrowsers();
    }
    
    /**
     * Returns the browser that is marked as the system default browser.
     * 
     * @return Browser the system default browser object,
     * or null if there is no system default browser.
     */
    public Browser getSystemDefaultBrowser() {
        Browser b;
        for (Iterator ite = this._browsers.iterator(); ite.hasNext();) {
            b = (Browser) ite.next();
            if (b.isSystemDefault()) {
                return b;
            }
        }
        return null;
    }

    /**
     * Returns the browsers that are currently supported by
     * the application.
     *
     * @return Collection
     */
    public Collection<Browser> getBrowsers() {
        // A read-only view of the live synchronized list; iterating over it still needs the list's
        // lock to be safe.
        return Collections.unmodifiableCollection(this._browsers);
    }

    /**
     * Saves the current list of browser configurations to configuration storage.
     */
    public synchronized void saveBrowsers() {
        File save_file = new File(SystemProperties.getPreferencesFileLocation(), BROWSER_LIST);
        try {
            SerializationUtils.serializeToFile(_browsers, save_file);
        } catch (java.io.IOException ex) {
            //Happens here if the save file is in use or inaccessible:
            Debug.log.out(TextFactory.getText("console.BrowserConfigurationManager.save_error",
                    new Object[]{ex.getLocalizedMessage()}));
        }
    }

    public void addBrowser(Browser browser) {
        this._browsers.add(browser);

        saveBrowsers();

        this._listener.browserConfigurationChanged();
    }

    public void updateBrowser(Browser browser, String old_name) {
        boolean add = true;
        // An empty new name means the browser under old_name is removed and nothing takes its
        // place.
        if (browser.getName().equals("")) {
            add = false;
        }
        Browser list_browser;

        //find the first browser with the old name so we can replace it
        for (int i = 0; i < this._browsers.size(); ++i) {
            list_browser = this._browsers.get(i);
            if (list_browser.getName().equals(old_name)) {
                // remove the old browser
                int location = this._browsers.indexOf(list_browser);
                // Only the first entry matching old_name is replaced, at the same index, so the
                // list order is kept.
                this._browsers.remove(location);

                //unless the new name is empty
                if (add) {
                    //then add a browser to fill the old browser's spot
                    this._browsers.add(location, browser);
                }
                saveBrowsers();

                //Fire the event
                this._listener.browserConfigurationChanged();
                return;
            }

        }
        //no browser with the old name was found; save and notify anyway
        saveBrowsers();

        //Fire the event
        this._listener.browserConfigurationChanged();
    }

    public void delete(Browser browser) {
        // Removal uses Browser.equals, which compares names, so any browser with the same name is
        // removed.
        if (this._browsers.remove(browser)) {
            saveBrowsers();
            //Fire the event
            _listener.browserConfigurationChanged();
        }
    }

    /**
     * Returns the number of browsers currently configured.
     *
     * @return int
     */
    public int getNumberBrowsers() {
        return this._browsers.size();
    }

    /**
     * Returns the browser object with the specified "index" value in the configuration list.
     *
     * @param i int
     * @return Browser
     */
    public Browser getBrowser(int i) {
        try {
            return this._browsers.get(i);
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Returns the browser for the given name
     * @param name the name of the browser
     * @return <code>Browser</code> if found, null otherwise
     */
    public Browser getBrowser(String name)
    {
        for (Browser browser : _browsers)
        {
            if (browser.getName().equals(name))
                return browser;
        }
        return null;
    }

    /**
     * Common internal method used during construction and when the user
     * presses the auto-detect button to locate installations on the local
     * machine.
     *
     */
    public void autoDetect() {
        Collection<Browser> browsers = Browser.findInstalledBrowsers();
        // Detection replaces same-named entries already in the list, keeping their default flags.
        Browser.mergeBrowsers(this._browsers, browsers, true);
        //make sure there is a default browser:
        ensureDefaultBrowserAvailable();
        saveBrowsers();
    }

    public void addBrowserConfigurationChangeListener(BrowserConfigurationChangeListener listener) {
        this._listener_manager.addTarget(listener);
    }

    public void removeBrowserConfigurationChangeListener(BrowserConfigurationChangeListener listener) {
        this._listener_manager.removeTarget(listener);
    }

    private static final String BROWSER_LIST = "browsers.cfg";
    private static BrowserConfigurationManager _instance;
    /**
     * The list is synchronized per call, but walking it in the methods above is not locked.
     */
    private final List<Browser> _browsers = Collections.synchronizedList(new ArrayList<Browser>());
}
