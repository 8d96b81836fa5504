/*
 * Keeps the ordered list of named proxy settings, which one is the default, and whether active
 * remote connections such as VPNs may override it, and saves all of this as one serialized object.
 * getInstance restores the manager from the saved file, or builds defaults from the default
 * browser or the OSX system settings, plus a no-proxy entry. getNetworkProxySettings picks the
 * settings to use now. It prefers a global proxy from an active remote connection and sends each
 * change in delivered settings to the change dispatcher, whose listeners may reject it. The first
 * entry in the list is the fallback whenever the default is cleared.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.browser.OSXProxySettings;
import com.aldelix.io.WPTFileUtilities;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.util.NameUtils;
import com.dalvinia.util.PropertiesStore;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**  This is a singleton manager for {@link BrowserProxySettings}
 *
 */
public final class ProxyConfigurationManager implements Serializable
{
    private ProxyConfigurationManager() {}

    /**
     * Imports configurations from the older property format, where CONFIG_ID_LIST holds
     * comma-separated names and each is read back with BrowserProxySettings(in, name). Entries
     * with an empty name, or a name already listed, are skipped. Entries go straight into _configs
     * and bypass addConfiguration, so none becomes default here. The default is restored
     * afterwards by name, and only if a configuration of that name exists.
     */
    public void upgradeConfigurations(PropertiesStore in)
    {
        final String list = in.getStringProperty(CONFIG_ID_LIST, "");
        if ( list == null || list.length() == 0)
            return;

        final String[] names = list.split(",");
        for (String name : names)
        {
            final BrowserProxySettings config = new BrowserProxySettings(in, name);
            final String config_name = config.getName();
            if ( config_name.length() > 0 && this.getConfigByName(config_name) == null)
                _configs.add(config);
        }
        final String default_name = in.getStringProperty(DEFAULT_CONFIG_ID, "");
        if ( default_name != null && default_name.length() > 0)
        {
            final BrowserProxySettings default_config =  this.getConfigByName(default_name);
            if ( default_config != null )
                this.setDefaultConfiguration(default_config);
        }
        // Unless preserve_upgrade_settings is set, the legacy keys and file are removed, so a
        // later call finds no list property and returns at once.
        if ( ! BrowserProxySettings.preserve_upgrade_settings)
        {
            in.removeProperty( CONFIG_ID_LIST);
            in.removeProperty( DEFAULT_CONFIG_ID);
            final PreferenceFile old_file = new PreferenceFile(DEF_PROXY_CONFIG_FILE);
            old_file.deleteDestination();
        }
    }


    /**
     *  set the default configuration.  if the argument is null,
     *  then a configuration is chosen from the list.
     */
    public boolean setDefaultConfiguration(BrowserProxySettings config)
    {
        if ( config == null)
        {
            // With null and an empty list, the no-proxy entry is created. Because the list was
            // empty, addConfiguration makes that entry default through a nested call, and this
            // call returns true because the entry is never null. With null and a non-empty list,
            // the first listed configuration is chosen.
            if (_configs.isEmpty())
                return getNoProxyConfiguration() != null;
            else
                config = _configs.get(0);
        }
        else if ( SystemFactory.getInstance().getSystem().isWindows() )
        {
            // Only on Windows must a non-null config already be in the list, or an
            // IllegalStateException is thrown; other systems accept any object.
            checkIsManaged( config );
        }
        else if ( SystemFactory.getInstance().getSystem().isOSX())
        {
            // do nothing
        }
        // Setting the current default again fires no event.
        if ( _default_setting == config)
            return true;
        _default_setting = config;
        return fireDefaultSettingChangeEvent(config);
    }

    /**
     * Passes config to the dispatcher. An InvalidProxyConfigurationException from a listener is
     * logged and becomes false, which callers use to keep or roll back their state.
     */
    private boolean fireDefaultSettingChangeEvent(BrowserProxySettings config)
    {
        try
        {
            _listener.proxyConfigurationChanged(config);
            return true;
        }
        catch (InvalidProxyConfigurationException e) {
            Debug.log.out("ProxyConfigurationManager.setDefaultConfiguration, rejected settings " + _default_setting, e);
        }
        return false;
    }

    /**
     * Falls back to the default settings when remote detection is off, no discovery service
     * exists, or no active global-proxy connection is accepted. If listeners reject switching to
     * that default, the settings delivered last time are returned instead. A failure while listing
     * networks skips the whole scan, and a failure while querying one connection skips only that
     * connection.
     */
    public BrowserProxySettings getNetworkProxySettings()
    {
        if ( ! _ignore_remote_connections )
        {
            final RemoteNetworkConfigurationLookup discovery = SystemFactory.getInstance().getSystem().getNetworkConfigLookup();
            if ( discovery != null)
            {
                try
                {
                    final List<RemoteNetworkDescription> active_networks = discovery.getActiveNetworks();
                    // Walks backwards from the end of the list, so the last global-proxy network
                    // is tried first. For example, with active networks [A, B, C] all global, C is
                    // tried, then B, then A.
                    for( ListIterator<RemoteNetworkDescription> i = active_networks.listIterator(active_networks.size()); i.hasPrevious();)
                    {
                    	final RemoteNetworkDescription current = i.previous();
                        if ( current.isProxyGlobal() )
                        {
                            // A connection is matched to a stored entry by its display name, so
                            // settings fetched once are reused later.
                            final String connection_name = getConfigName(current);
                            BrowserProxySettings config = this.getConfigByName(connection_name);
                            if ( config == null)
                            {
                                // While recording, settings for a connection not yet in the list
                                // are not fetched, and the loop moves on to earlier networks and
                                // finally to the default.
                                if ( Recorder.getInstance().getRecording())
                                {
                                    Debug.log.out("ProxyConfigurationManager.getNetworkProxySettings() - requested to load proxy settings for an active remote connection while recording in progress. Will return alternate stored settings instead");
                                    continue;
                                }

                                try{
                                    // Newly fetched settings are named after the connection and
                                    // added to the list; a connection that reports no settings is
                                    // skipped.
                                    config = discovery.getProxySettings(current.getID());
                                    if ( config == null )
                                    	continue;
                                    config.setName( connection_name);
                                    this.addConfiguration(config);
                                }
                                catch( IOException ie)
                                {
                                    Debug.log.out("ProxyConfigurationManager.getNetworkProxySettings() - error querying settings for remote connection: " + connection_name, ie);
                                    continue;
                                }
                            }

                            // If listeners reject the switch, the scan continues with earlier
                            // networks.
                            if ( changeToSettings(config))
                                return config;
                        }
                    }
                }
                catch (IOException e)
                {
                    Debug.log.out("ProxyConfigurationManager.getNetworkProxySettings() - error querying remote network configuration list", e);
                }
            }

        }

        BrowserProxySettings config = this.getDefaultProxyConfiguration();
        if ( ! changeToSettings(config))
        {
            // if not allowed to change, retain last-delivered settings
            config = _last_delivered_settings.get();
        }
        return config;
    }

    /**
     * Builds a connection's display name from its name and device name, using a VPN-specific or a
     * generic localized pattern. Both initDefaultBrowserProxySettings and getNetworkProxySettings
     * use it, so the same connection always maps to the same entry.
     */
    private static String getConfigName(final RemoteNetworkDescription remote)
    {
        return remote.isVpn() ? TextFactory.getText("ProxyConfigurationManager.connection.vpn", new Object[]{remote.getName(), remote.getDeviceName()} )
                              : TextFactory.getText("ProxyConfigurationManager.connection.other", new Object[]{remote.getName(), remote.getDeviceName()});
    }

    /**
     * Records to as the last delivered settings and fires a change event only when it differs by
     * identity from the previous value. The first delivery, where the previous value is null,
     * fires nothing and returns true.
     */
    private boolean changeToSettings(BrowserProxySettings to)
    {
        BrowserProxySettings last_config = _last_delivered_settings.getAndSet(to);
        if ( last_config == null || last_config == to )
            return true;
        boolean res = fireDefaultSettingChangeEvent(to );
        // On rejection, the previous value is put back only if no other thread has replaced to in
        // the meantime. For example, if thread 1 swaps X→Y and thread 2 swaps Y→Z, thread 1's
        // rejection then finds Z, not Y, and leaves Z in place.
        if ( res)
            Debug.log.out("ProxyConfigurationManager.changeToSettings() - updated network proxy configuration: " + to.getName() + to.toString());
        else
            _last_delivered_settings.compareAndSet(to, last_config);// if could not change, restore to original value with CAS

        return res;
    }

    /**
     * Never returns null: without a default it returns the no-proxy entry, creating and adding it
     * if needed.
     */
    public BrowserProxySettings getDefaultProxyConfiguration()
    {
        if ( _default_setting == null)
            return getNoProxyConfiguration();

        return _default_setting;
    }


    /**
     * Loads browser or system defaults first, then makes sure the no-proxy entry exists; on an
     * empty list, whichever entry is added first becomes default.
     */
    private void populateDefaultData() throws Exception
    {
        this.initDefaultBrowserProxySettings();
        this.getNoProxyConfiguration();
    }

    /**
     * Loads nothing without a default browser, and loads nothing on systems other than Windows and
     * OSX. Entries are named from the localized default pattern with the browser name, so
     * reloading updates the same entry in place through addSettings. On Windows, each alternate
     * connection in the browser settings is stored under its connection's display name; a
     * connection whose metadata lookup fails is logged and skipped.
     */
    public void initDefaultBrowserProxySettings()  throws Exception
    {
        final Browser default_browser = BrowserConfigurationManager.getInstance().getDefaultBrowser();
        if ( default_browser == null)
        {
            Debug.log.out("PCM.initDefaultBrowserProxySettings() - ERROR: No default browser configured");
            return;
        }
        final String default_name = TextFactory.getText("ProxyConfigurationManager.default", new Object[]{default_browser.getName()});
        if ( SystemFactory.getInstance().getSystem().isWindows()) // only windows retrieves settings from browser
        {
            final BrowserProxySettings proxy_data = default_browser.loadSettingsForRecorder();
            if ( proxy_data == null )
            {
                Debug.log.out("PCM.initDefaultBrowserProxySettings() - browser " + default_browser + " returned null proxy settings");
                return;
            }
            addSettings(default_name, proxy_data );

            final RemoteNetworkConfigurationLookup discovery = SystemFactory.getInstance().getSystem().getNetworkConfigLookup();
            if ( discovery != null)
                for ( Map.Entry<String, BrowserProxySettings> alternate_pair : proxy_data.getAlternateConnections().entrySet())
                {
                    final String connection_id = alternate_pair.getKey();
                    try
                    {
                        final RemoteNetworkDescription remote = discovery.getNetworkDescription(connection_id);
                        addSettings(getConfigName(remote), alternate_pair.getValue());
                    }
                    catch( IOException ie)
                    {
                        Debug.log.out("ProxyConfigurationManager.initDefaultBrowserProxySettings - error looking up network connection metadata", ie);
                    }
                }
        }
        else if ( SystemFactory.getInstance().getSystem().isOSX() )
        {
            final BrowserProxySettings os_x_config = OSXProxySettings.getOriginalOSXSystemProxySettings();
            addSettings(default_name, os_x_config);
        }
    }

    /**
     * An existing entry of that name keeps its identity and takes the new values through
     * copySettings, so references held elsewhere, such as the default, stay valid. Otherwise the
     * passed object itself is renamed and added.
     */
    private void addSettings(String config_name, BrowserProxySettings defaults)
    {
        BrowserProxySettings configuration = this.getConfigByName(config_name);
        if ( configuration != null)
            configuration.copySettings(defaults);
        else
        {
            defaults.setName(config_name);
            this.addConfiguration(defaults);
        }
    }

    /**
     * Looks up the entry by the localized NO_PROXY_NAME, and creates and adds it if it is absent.
     */
    private BrowserProxySettings getNoProxyConfiguration()
    {
        BrowserProxySettings config = this.getConfigByName(NO_PROXY_NAME);
        if ( config == null)
        {
            config = new BrowserProxySettings( false, null, null, false , false, NO_PROXY_NAME);
            this.addConfiguration(config);
        }
        return config;
    }

    /**
     * Asks the default browser to re-read its original proxy settings before repopulating, so
     * populateDefaultData copies current values into the existing entries.
     */
    public void reloadDefaultData( ) throws Exception
    {
        final Browser default_browser = BrowserConfigurationManager.getInstance().getDefaultBrowser();
        if ( default_browser != null)
            default_browser.reinitializeOriginalProxySettings();

        this.populateDefaultData();
    }

    /**
     * Rejects null and ignores an object already in the list, as judged by equals. A nameless
     * object is given a name before it is added.
     */
    public void addConfiguration(BrowserProxySettings configuration)
    {
        if ( configuration == null)
            throw new NullPointerException();

        if ( _configs.contains(configuration))
            return;
        ensureSettingsNamed( configuration);
        // The non-short-circuit & evaluates isEmpty first and still always runs add. The
        // configuration is therefore appended in every case but becomes default only when the list
        // was empty before.
        if ( _configs.isEmpty() & _configs.add( configuration))
            this.setDefaultConfiguration( configuration );
    }

    /**
     * A nameless configuration is logged with a stack trace and given a name from
     * NameUtils.getItemName, built from the localized nameless label and the names already in use.
     */
    private void ensureSettingsNamed( BrowserProxySettings configuration)
    {
        if ( configuration.getName() != null )
            return; //nothing to do
        Debug.log.out("ProxyConfigurationManager.ensureSettingsNamed() - attempted to add nameless configuration", new Exception());

        List<String> current_names = new ArrayList<String>(_configs.size());
        for (BrowserProxySettings config : _configs)
            current_names.add( config.getName() );

        configuration.setName(NameUtils.getItemName(TextFactory.getText("ProxyConfigurationManager.nameless"), current_names));
    }

    /**
     * Call this with a listed configuration after changing it in place. Only a change to the
     * default fires an event, and the result is false only when listeners reject that event.
     */
    public boolean updateConfiguration( BrowserProxySettings configuration )
    {
        checkIsManaged( configuration);
        boolean success = true;
        if ( configuration == _default_setting)
            success = fireDefaultSettingChangeEvent(configuration);

        return success;
    }

    private void checkIsManaged( BrowserProxySettings configuration)
    {
        if ( ! _configs.contains(configuration))
            throw new IllegalStateException("Must use managed configuration settings");
    }

    /**
     * Removing the default picks a new one: the first remaining entry, or a new no-proxy entry if
     * none remain. Removing an unlisted object does nothing.
     */
    public void delete(BrowserProxySettings configuration)
    {
        if ( _configs.remove( configuration) && _default_setting == configuration )
            setDefaultConfiguration( null );
    }

    public int getNumberConfigs()
    {
        return _configs.size();
    }

    /**
     * Returns a read-only view that reflects later additions and removals.
     */
    public List<BrowserProxySettings> getConfigList()
    {
        return Collections.unmodifiableList(_configs);
    }

    /**
     * Returns the first match in list order. The name must be non-null, and entries whose own name
     * is null never match.
     */
    public BrowserProxySettings getConfigByName(String name)
    {
        for (BrowserProxySettings config :  _configs)
            if ( name.equals(config.getName()) )
                return config;
        return null;
    }


    /**
     *  @return the singleton instance
     */
    public static synchronized ProxyConfigurationManager getInstance()
    {
        // Runs under the class lock, which readResolve also takes. Deserializing inside this call
        // finds INSTANCE still null, so readResolve keeps the restored object. If nothing is saved
        // or reading fails, a fresh manager is filled with defaults and saved at once. Errors in
        // that step are swallowed, which can leave the manager partly filled.
        if ( INSTANCE == null)
        {
            PreferenceFile source = new PreferenceFile( PROXY_CONFIG_FILE_NAME );
            final URL src_destination = source.getSource();
            if ( src_destination != null)
                try
                {
                    INSTANCE = (ProxyConfigurationManager) WPTFileUtilities.readObjectFromFile(src_destination);
                }
                catch (Exception e)
                {
                    Debug.log.out("ProxyConfigurationManager.getInstance() - unable to restore previous configuration from " + src_destination, e );
                }

            if ( INSTANCE == null )
            {
                INSTANCE = new ProxyConfigurationManager();
                try
                {
                    INSTANCE.populateDefaultData();
                    INSTANCE.saveConfiguration();
                }
                catch(Exception ex1) {/* do nothing */}
            }
        }
        return INSTANCE;
    }

    /**
     * Deserialization leaves transient fields null, so the dispatcher and the last-delivered
     * holder are recreated here. If a manager already exists, the object just read is dropped in
     * favor of it.
     */
    private Object readResolve() throws ObjectStreamException
    {
        synchronized (this.getClass())
        {
            if ( INSTANCE != null)
            {
                Debug.log.out("ProxyConfigurationManager.readResolve() restoring saved configurations after a manager has already been initialized", new Exception());
                return INSTANCE;
            }
            if ( _listener == null)
                _listener = new ProxyConfigurationChangeDispatcher();
            _last_delivered_settings = new AtomicReference<BrowserProxySettings>();
            return this;
        }
    }


    /**
     * Serializes the whole manager into PROXY_CONFIG_FILE_NAME, leaving out the transient fields.
     * A failure is logged with a localized message and rethrown.
     */
    public void saveConfiguration() throws IOException
    {
        try
        {
            WPTFileUtilities.saveObjectToFile(this, new PreferenceFile( PROXY_CONFIG_FILE_NAME));
        }
        catch (IOException ioe)
        {
            Debug.log.out(TextFactory.getText("console.ProxyConfigurationManager.save_error", new Object[]{ioe.getLocalizedMessage()}) );
            throw ioe;
        }
    }

    /**
     * The public flag is the inverse of the stored _ignore_remote_connections; true lets
     * getNetworkProxySettings consult active remote connections.
     */
    public boolean getDetectRemoteAndOverrideDefaultConfiguration()
    {
        return ! _ignore_remote_connections;
    }

    public void setDetectRemoteAndOverrideDefaultConfiguration(boolean is_proxy_detection_active)
    {
        _ignore_remote_connections = ! is_proxy_detection_active;
    }

    public void addProxyConfigurationChangeListener(ProxyConfigurationChangeListener l)
    {
        _listener.addListener(l);
    }

    public void removeProxyConfigurationChangeListener(ProxyConfigurationChangeListener l)
    {
        _listener.removeListener(l);
    }

    /**
     * Every change event passes through this dispatcher. It is not saved and is recreated in
     * readResolve.
     */
    protected transient ProxyConfigurationChangeDispatcher _listener = new ProxyConfigurationChangeDispatcher();

    /**
     * Localized when the class loads, and used as the lookup name of the no-proxy entry.
     */
    public static String NO_PROXY_NAME = TextFactory.getText("No_Proxy");

    private static ProxyConfigurationManager INSTANCE = null;

    /**
     * These legacy keys and the legacy file are read only by upgradeConfigurations.
     */
    @Deprecated
    private static final String  CONFIG_ID_LIST ="proxy.config";

    @Deprecated
    private static final String  DEFAULT_CONFIG_ID ="proxy.default";

    @Deprecated
    private static final String  DEF_PROXY_CONFIG_FILE ="DefaultProxy.cfg";

    private static final long serialVersionUID = -2493208467328464374L;

    public static final String PROXY_CONFIG_FILE_NAME = "Proxies.cfg";

    /**
     * Order matters: the first entry is the fallback default, and the first entry ever added
     * becomes default. Membership tests use equals.
     */
    private final List<BrowserProxySettings> _configs = new ArrayList<BrowserProxySettings>(4);
    /**
     * Saved in the same stream as the list, so after loading it refers to one of the restored list
     * entries.
     */
    private BrowserProxySettings _default_setting = null;
    private boolean _ignore_remote_connections = false;
    /**
     * Holds the settings last returned by getNetworkProxySettings, compared by identity to decide
     * whether to fire an event. It is not saved and starts empty after loading.
     */
    private transient AtomicReference<BrowserProxySettings> _last_delivered_settings =  new AtomicReference<BrowserProxySettings>();


}//end ProxyConfigurationManager
