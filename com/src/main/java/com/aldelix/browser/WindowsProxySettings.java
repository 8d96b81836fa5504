/*
 * Reads and writes Windows proxy configuration through the Internet Settings registry values and,
 * where enabled, through WinInet per-connection options on the global handle. The read path works
 * out whether settings are per-user or machine-wide, then fills a BrowserProxySettings. Each
 * setting is stored as a raw registry value next to its parsed meaning, so the save path can write
 * a value back in the same registry type. When a raw value is missing on save, it is rebuilt from
 * the parsed value, shaped like the matching value in the original settings. A static initializer
 * decides once which launch contexts use the per-connection API, and both the read and save paths
 * check that set.
 */
package com.aldelix.browser;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.VistaSystem;
import com.aldelix.trainer.server.WindowsSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.iSystem;
import com.dalvinia.net.http.proxy.AutoProxyCalculator;
import com.dalvinia.net.http.proxy.IELocalBypassCalculator;
import com.dalvinia.net.http.proxy.ProxyIgnoreList;
import com.dalvinia.net.http.proxy.WildcardHostIgnoreFilter;
import com.dalvinia.net.http.proxy.iProxyIgnoreCalculator;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.Utils;
import com.dalvinia.windows.inet.InternetHandle;
import com.dalvinia.windows.inet.WinInetOptions;
import com.dalvinia.windows.ras.RasEntryName;
import com.dalvinia.windows.registry.CurrentUserReference;
import com.dalvinia.windows.registry.InvalidRegistryTypeException;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryReference;
import com.dalvinia.windows.registry.RegistryRoot;
import com.dalvinia.windows.registry.SubKeyReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Encapsulates main logic for systemwide proxy settings on Windows.
 */
public final class WindowsProxySettings {

    /**
     * The scope flag comes from the policy key when that value exists, otherwise from the machine
     * Internet Settings key, and a missing or zero flag means per-user. Proxy values are read from
     * whichever key is chosen. The HTTP/1.1 and refresh values are always read from the current
     * user key. If the per-connection API is on, WinInet results for the default connection and
     * each RAS entry are then layered on top.
     */
    public static BrowserProxySettings readOriginalWindowsSystemwideProxySettings() throws IOException {
        InternetExplorer.RegistryResource systemWideFlag;
        try {
            RegistryReference systemWideFlagRoot =
                    new SubKeyReference(RegistryRoot.HKEY_LOCAL_MACHINE,
                            "Software\\Policies\\Microsoft\\Windows\\CurrentVersion\\Internet Settings");
            // A missing policy key raises NoSuchElementException, which is caught below, so the
            // flag stays null. The key is closed as soon as the resource has been built, and later
            // code reads only the resource's stored value.
            RegistryKey systemWideFlagKey = systemWideFlagRoot.openKey(RegistryKey.KEY_QUERY_VALUE);
            try {
                systemWideFlag = new InternetExplorer.RegistryResource(systemWideFlagRoot, systemWideFlagKey,
                        RegistryKey.REG_DWORD, PROXY_SETTINGS_PER_USER);
            } finally {
                systemWideFlagKey.close();
            }
        } catch (NoSuchElementException e) {
            systemWideFlag = null;
        }
        RegistryKey systemWideKey;
        RegistryReference systemWideRoot =
                new SubKeyReference(RegistryRoot.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings");
        try {
            systemWideKey = systemWideRoot.openKey(RegistryKey.KEY_QUERY_VALUE);
        } catch (NoSuchElementException e) {
            systemWideKey = null;
        }
        try {
            // A policy key without the value falls back to the machine key's copy. If that has no
            // entry either, the flag becomes null and per-user mode is chosen.
            if (!hasValue(systemWideFlag) && systemWideKey != null) {
                systemWideFlag = new InternetExplorer.RegistryResource(systemWideRoot, systemWideKey, RegistryKey.REG_DWORD, PROXY_SETTINGS_PER_USER);
                if (!systemWideFlag.hasEntry()) {
                    systemWideFlag = null;
                }
            }
            BrowserProxySettings settings = new BrowserProxySettings();
            // Example: ProxySettingsPerUser = 0 under HKLM gives false here, so machine-wide
            // values are read. A value of 1, or no value at all, selects the current user key.
            boolean useCurrentUserKey = systemWideFlag == null || !registryValueToBoolean(systemWideFlag._resource_value);
            settings.setUserConfigurationScope(systemWideFlag, useCurrentUserKey);
            RegistryReference currentUserRoot =
                    new SubKeyReference(new CurrentUserReference(),
                            "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings");
            RegistryKey currentUserKey = currentUserRoot.openKey(RegistryKey.KEY_QUERY_VALUE);
            try {
                RegistryKey baseKey;
                RegistryReference baseRoot;
                if (useCurrentUserKey) {
                    // In per-user mode the machine key is not needed, so it is closed and the
                    // variable is pointed at the current user key.
                    if (systemWideKey != null) {
                        systemWideKey.close();
                    }
                    systemWideKey = currentUserKey;
                    baseKey = currentUserKey;
                    baseRoot = currentUserRoot;
                } else {
                    baseKey = systemWideKey;
                    baseRoot = systemWideRoot;
                }
                assert baseKey != null;
                InternetExplorer.RegistryResource useProxyValue =
                        new InternetExplorer.RegistryResource(baseRoot, baseKey, RegistryKey.REG_DWORD, PROXY_ENABLED);
                settings.setUseProxy(useProxyValue._resource_value, registryValueToBoolean(useProxyValue._resource_value));
                // Java evaluates arguments left to right, so loadListResource fills proxyList
                // before normalizeProxyServerList runs on it. Reordering the arguments would
                // normalize an empty list.
                ArrayList<String> proxyList = new ArrayList<String>(3);
                settings.setProxyProtocols(loadListResource(baseKey, PROXY_SERVER_LIST, proxyList),
                        normalizeProxyServerList(proxyList));
                List<String> ignoredProxies = new LinkedList<String>();
                // The same argument order fills ignoredProxies before parseIgnoredSites reads it.
                // parseIgnoredSites also resets and may set the bypass-local flag on settings.
                settings.setProxyIgnoreCalculator(loadListResource(baseKey, PROXY_OVERRIDE_LIST, ignoredProxies),
                        parseIgnoredSites(settings, ignoredProxies));
                String autoProxy;
                try {
                    autoProxy = baseKey.getStringValue(AUTO_CONFIGURE_URL);
                } catch (NoSuchElementException e) {
                    // A missing AutoConfigURL gives null. Null and the empty string both leave
                    // auto proxy off on the next line.
                    autoProxy = null;
                }
                settings.setAutoProxy(autoProxy);
                settings.setUseAutoProxy(autoProxy != null && autoProxy.length() > 0);
                // HTTP/1.1 and refresh values are never machine-wide, so they always come from the
                // current user key, whatever scope was chosen above.
                InternetExplorer.RegistryResource proxyHTTP11 =
                        new InternetExplorer.RegistryResource(currentUserRoot, currentUserKey, RegistryKey.REG_DWORD,
                                HTTP_11_THROUGH_PROXY);
                settings.setProxyHttpVersion11(proxyHTTP11._resource_value, registryValueToBoolean(proxyHTTP11._resource_value));
                InternetExplorer.RegistryResource useHTTP11 =
                        new InternetExplorer.RegistryResource(currentUserRoot, currentUserKey, RegistryKey.REG_DWORD,
                                HTTP_11_ENABLED);
                settings.setHttpVersion11(useHTTP11._resource_value, registryValueToBoolean(useHTTP11._resource_value));
                InternetExplorer.RegistryResource pageRefresh =
                        new InternetExplorer.RegistryResource(currentUserRoot, currentUserKey, RegistryKey.REG_DWORD,
                                REFRESH_FROM_SERVER);
                Number pageRefreshValue = (Number) pageRefresh._resource_value;
                // Only SyncMode5 equal to REFRESH_ALWAYS (3) counts as refresh. A value of 2 or a
                // missing value gives false.
                settings.setPageRefresh(pageRefreshValue,
                        pageRefreshValue != null && pageRefreshValue.intValue() == REFRESH_ALWAYS);
                // The options are built with no browser and no browser defaults, then queried for
                // the default connection (null name). Passing false to the apply step takes only
                // the auto-detect flag and the autoconfig URL. That URL replaces the one read from
                // the registry above.
                if (isPerConAPIEnabled()) {
                    List<ConnectionOption<?>> defaultConnectionOptions =
                            createDefaultConnectionOptions(null, settings, true);
                    InternetHandle.GLOBAL_HANDLE.queryConnectionOptions(null,
                            defaultConnectionOptions.toArray(new ConnectionOption<?>[defaultConnectionOptions.size()]));
                    applyConnectionOptionsToProxySettings(defaultConnectionOptions, settings, false);

                    RasEntryName[] additionalConnections;
                    try {
                        // Any failure here, including a non-Windows system object failing the
                        // cast, is logged and treated as having no RAS entries.
                        WindowsSystem sys = (WindowsSystem) SystemFactory.getInstance().getSystem();
                        additionalConnections = sys.getRasSupport().getDefaultEntryNames();
                    } catch (Exception e) {
                        Debug.log.out("Error quering RAS:", e);
                        additionalConnections = new RasEntryName[0];
                    }
                    Map<String, BrowserProxySettings> subConnectionSettings =
                            new LinkedHashMap<String, BrowserProxySettings>();

                    // Each RAS entry is read with full proxy settings. An entry that fails is
                    // logged and left out, and the LinkedHashMap keeps the RAS order. A repeated
                    // name keeps the later result.
                    for (RasEntryName conn : additionalConnections) {
                        String connectionName = conn.getName();
                        try {
                            subConnectionSettings.put(connectionName, readConnectionSettings(connectionName));
                        } catch (IOException e) {
                            Debug.log.out("WindowsProxySettings - error querying connection: " + connectionName, e);
                        }
                    }

                    settings.setAlternateConnectionSettings(subConnectionSettings);
                }
            } finally {
                currentUserKey.close();
            }
            return settings;
        } finally {
            if (systemWideKey != null) {
                systemWideKey.close();
            }
        }
    }

    /**
     * Copies queried WinInet option values into result. The flags option must come before the
     * server option, as createDefaultConnectionOptions orders it, so that proxyEnabled is known
     * when the server list is parsed. With proxySettings false, only the auto-detect flag and the
     * autoconfig URL are applied. Option codes not listed are ignored, and a value of an
     * unexpected type is logged and skipped. The option list itself is kept on result, so a later
     * save reuses it.
     */
    @SuppressWarnings({"unchecked"})
    private static void applyConnectionOptionsToProxySettings(List<ConnectionOption<?>> connectionOptions,
            BrowserProxySettings result, boolean proxySettings) {
        Boolean proxyEnabled = null;
        for (ConnectionOption<?> option : connectionOptions) {
            try {
                switch (option._option_code) {
                    case WinInetOptions.INTERNET_PER_CONN_FLAGS:
                        int flags = (Integer) option._value;
                        // Example: flags 0x09 has bit 0x08 set, so the settings count as
                        // auto-detected. Flags 0x01 do not.
                        boolean autoDetected = (flags & AUTO_DETECT_PROXY_CONNECTION_OPTION_MASK) == AUTO_DETECT_PROXY_CONNECTION_OPTION_MASK;
                        result.setSettingsAutoDetected(autoDetected);
                        proxyEnabled = (flags & WinInetOptions.PROXY_TYPE_PROXY) == WinInetOptions.PROXY_TYPE_PROXY;
                        if (proxySettings) {
                            result.setUseAutoProxy((flags & WinInetOptions.PROXY_TYPE_AUTO_PROXY_URL) == WinInetOptions.PROXY_TYPE_AUTO_PROXY_URL);
                            result.setUseProxy(proxyEnabled);
                        }
                        continue;
                    case WinInetOptions.INTERNET_PER_CONN_PROXY_SERVER:
                        if (proxySettings) {
                            String rawPac = (String) option._value;
                            ArrayList<String> protocols = new ArrayList<String>();
                            // A null proxyEnabled, meaning no flags option was seen, is treated as
                            // enabled. When the proxy is disabled, the protocol list stays empty
                            // but the raw string is still kept. Example: "a:80" splits into one
                            // entry and normalizes to http=a:80 and https=a:80.
                            if (!Boolean.FALSE.equals(proxyEnabled)) {
                                if (rawPac != null) {
                                    Collections.addAll(protocols, rawPac.split(";"));
                                }
                                normalizeProxyServerList(protocols);
                            }
                            result.setProxyProtocols(rawPac, protocols);
                        }
                        continue;
                    case WinInetOptions.INTERNET_PER_CONN_PROXY_BYPASS:
                        if (proxySettings) {
                            String rawIgnoreList = (String) option._value;
                            ArrayList<String> ignoreList = new ArrayList<String>();
                            if (rawIgnoreList != null) {
                                // String.split keeps empty entries from the middle of the string,
                                // unlike the StringTokenizer used in loadListResource.
                                Collections.addAll(ignoreList, rawIgnoreList.split(";"));
                            }
                            result.setProxyIgnoreCalculator(rawIgnoreList, parseIgnoredSites(result, ignoreList));

                        }
                        continue;
                    case WinInetOptions.INTERNET_PER_CONN_AUTOCONFIG_URL:
                        result.setAutoProxy((String) option._value);
                        continue;
                }
            } catch (ClassCastException e) {
                Debug.log.out("Unrecognized value for PER_CONN_FLAGS", e);
            }
        }
        // storeConnectionOptions sends this stored list back unchanged instead of rebuilding
        // options from parsed values.
        result.setConnectionOptionsResource(connectionOptions);
    }

    /**
     * Writes the current settings into the current user's Internet Settings key. Each raw value
     * that is missing is rebuilt from its parsed value, shaped like the original's raw value, and
     * stored back on the settings. After that, if the per-connection API applies to
     * currentContext, or to any context when currentContext is null, options are pushed to WinInet
     * for the default connection and every alternate connection.
     */
    public static void saveCurrentWindowsSystemwideProxySettings(Browser browser, BrowserLaunchContext currentContext) throws Exception {
        RegistryKey registryKey = RegistryRoot.openRegistryCurrentUserSubKey(PROXY_KEY, RegistryKey.KEY_SET_VALUE);
        if (browser._settings != null) {
            try {
                InternetExplorer.RegistryResource userConfigResource =
                        (InternetExplorer.RegistryResource) browser._settings.getConfigurationScopeResource();
                boolean useCurrentUser = browser._settings.isUserConfigurationScope();
                // With no stored scope resource, one is derived from the original's resource
                // carrying the new boolean. booleanToResource returns null when the original had
                // none, which leaves the scope flag unwritten.
                if (userConfigResource == null) {
                    userConfigResource = (InternetExplorer.RegistryResource) booleanToResource(useCurrentUser,
                            browser._settingsOriginal.getConfigurationScopeResource());
                    if (userConfigResource != null) {
                        browser._settings.setUserConfigurationScope(
                                userConfigResource, useCurrentUser);
                    } else if (!useCurrentUser) {
                        Debug.log.out("InternetExplorer - unable to set system wide proxy configuration for workstation not previously configured for system wide proxy");
                    }
                }
                if (userConfigResource != null) {
                    userConfigResource.restore(PROXY_SETTINGS_PER_USER);
                } else {
                    if (!useCurrentUser)
                        Debug.log.out("Error - attempted to switch to system wide configuration but parameter storage is unknown");
                }
                // ProxyEnable is written only when no raw value is held. In that case a value
                // shaped like the original's is built, kept on the settings and saved.
                if (browser._settings.getUseProxyResource() == null) {
                    Object options = booleanToResource(browser._settings.useProxy(),
                            browser._settingsOriginal.getUseProxyResource());
                    browser._settings.setUseProxy(options, browser._settings.useProxy());
                    saveSetting(PROXY_ENABLED, registryKey, options, useCurrentUser);
                }
                String autoProxy;
                if (browser._settings.useAutoProxy()) {
                    autoProxy = browser._settings.getAutoProxy();
                } else {
                    // A null URL makes saveSetting delete AutoConfigURL, so turning auto proxy off
                    // removes the stored URL.
                    autoProxy = null;
                }
                saveSetting(AUTO_CONFIGURE_URL, registryKey, autoProxy, useCurrentUser);
                Object proxyServerList = browser._settings.getProxyProtocolsResource();
                if (proxyServerList == null) {
                    // Passing Object.class makes the rebuilt list take the type of the original
                    // raw value: a String for REG_SZ, a String[] for REG_MULTI_SZ.
                    proxyServerList = createProxyProtocolsResource(browser, browser._settings, Object.class);
                }
                saveSetting(PROXY_SERVER_LIST, registryKey, proxyServerList, useCurrentUser);
                Object proxyOverrideList = browser._settings.getProxyExceptionsResource();
                if (proxyOverrideList == null) {
                    proxyOverrideList = createProxyExceptionsResource(browser, browser._settings, Object.class);
                }
                saveSetting(PROXY_OVERRIDE_LIST, registryKey, proxyOverrideList, useCurrentUser);
                // HTTP/1.1 and refresh values are saved even in machine-wide mode, because that
                // method always passes true for the user scope.
                saveNonProxyConfigurationSettings(browser, registryKey);
            } finally {
                registryKey.close();
            }
        }

        boolean enablePerCon;
        if (currentContext == null) {
            enablePerCon = isPerConAPIEnabled();
        } else {
            enablePerCon = ENABLE_PERCON_API_FOR_CONTEXT.contains(currentContext);
        }

        if (enablePerCon) {
            BrowserProxySettings settings = browser.getProxySettings();
            storeConnectionOptions(null, browser, settings);
            // A failure on an alternate connection is logged and the loop continues. A failure on
            // the default connection above propagates to the caller.
            for (Map.Entry<String, BrowserProxySettings> subConnection : settings.getAlternateConnections().entrySet()) {
                String connectionName = subConnection.getKey();
                try {
                    storeConnectionOptions(connectionName, browser, subConnection.getValue());
                } catch (IOException e) {
                    Debug.log.out("WindowsProxySettings - error changing proxy settings for alternate connection: " +
                            connectionName, e);
                }
            }
        }
    }

    /**
     * Reuses the option list captured while reading when there is one. Otherwise the list is built
     * from settings, with browser defaults allowed. When settings are auto-detected, an
     * auto-discovery flags option with value 1 is placed in the last array slot.
     */
    private static void storeConnectionOptions(String connectionName, Browser browser, BrowserProxySettings settings)
            throws IOException {
        List<ConnectionOption<?>> optionsResource = settings.getConnectionOptionsResource();
        if (optionsResource == null) {
            optionsResource = createDefaultConnectionOptions(browser, settings, false);
        }
        ConnectionOption flagsOption = null;
        if (settings.getSettingsAutoDetected()) {
            flagsOption = ConnectionOption.optionProxyAutoDiscoveryFlags();
            flagsOption._value = 1;
        }
        int resoruceOptionsSize = optionsResource.size();
        if (flagsOption != null) {
            resoruceOptionsSize++;
        }
        ConnectionOption<?>[] options =
                optionsResource.toArray(new ConnectionOption[resoruceOptionsSize]);
        if (flagsOption != null) {
            options[options.length - 1] = flagsOption;
        }
        storeOptions(connectionName, options);
    }

    /**
     * Callers in this class pass null as the connection name for the default connection and a RAS
     * entry name for the others.
     */
    private static void storeOptions(String connectionName, ConnectionOption<?>[] connectionOptions) throws IOException {
        Debug.log.out("InternetExplorer.saveCurrentProxySettings() - setting ConnectionOptions for connection "
                + connectionName + ": " + Arrays.asList(connectionOptions));
        InternetHandle.GLOBAL_HANDLE.setConnectionOptions(connectionName, connectionOptions);
    }

    /**
     * Public entry point: opens the current user's Internet Settings key for writing, saves the
     * HTTP/1.1 and refresh values, and always closes the key.
     */
    public static void saveNonProxyConfigurationSettings(Browser browser) throws IOException {
        RegistryKey registryKey = RegistryRoot.openRegistryCurrentUserSubKey(PROXY_KEY, RegistryKey.KEY_SET_VALUE);
        try {
            saveNonProxyConfigurationSettings(browser, registryKey);
        } finally {
            registryKey.close();
        }
    }

    /**
     * Each of the three values is rebuilt from its parsed boolean when no raw value is held, in
     * the shape of the original raw value. The HTTP/1.1 values are stored back on the settings, so
     * later saves reuse them. All three are written with the user scope forced to true, and a null
     * value deletes the registry entry. Example: original raw Integer 1 with HTTP/1.1 now off
     * becomes Integer 0.
     */
    private static void saveNonProxyConfigurationSettings(Browser browser, RegistryKey registryKey) throws IOException {
        Object http11 = browser._settings.getHttpVersion11();
        if (http11 == null) {
            boolean value = browser._settings.willUseHttpVersion11();
            http11 = booleanToResource(value, browser._settingsOriginal.getHttpVersion11());
            browser._settings.setHttpVersion11(http11, value);
        }
        saveSetting(HTTP_11_ENABLED, registryKey, http11, true);
        Object proxyHttp11 = browser._settings.getProxyHttpVersion11();
        if (proxyHttp11 == null) {
            boolean value = browser._settings.willUseProxyHttpVersion11();
            proxyHttp11 = booleanToResource(value, browser._settingsOriginal.getProxyHttpVersion11());
            browser._settings.setProxyHttpVersion11(proxyHttp11, value);
        }
        saveSetting(HTTP_11_THROUGH_PROXY, registryKey, proxyHttp11, true);
        Object refresh = browser._settings.getPageRefreshResource();
        if (refresh == null) {
            // The refresh fallback is an Integer, either 3 or 2, so saveSetting writes it as a
            // DWORD. It is not stored back on the settings.
            refresh = browser._settings.willRefresh() ? REFRESH_ALWAYS : REFRESH_ON_START;
        }
        saveSetting(REFRESH_FROM_SERVER, registryKey, refresh, true);
    }

    private static boolean hasValue(InternetExplorer.RegistryResource resource) {
        return resource != null && resource.hasEntry();
    }

    /**
     * Null gives false, numbers are true when non-zero, and byte arrays are true when the first
     * byte is non-zero. An empty array gives false, and any other type throws. Example: byte[]{0,
     * 1} gives false.
     */
    static boolean registryValueToBoolean(Object value) {
        if (value == null)
            return false;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        if (value instanceof byte[]) {
            byte[] buffer = (byte[]) value;
            return buffer.length > 0 && buffer[0] != 0;
        }
        throw new IllegalArgumentException("Unsupported type: " + value.getClass());
    }

    /**
     * The value is first read as REG_SZ. On a type mismatch the loop retries with the type
     * reported by the exception, and any type other than REG_SZ or REG_MULTI_SZ yields null. The returned raw
     * object is a String or a String[] matching the stored type, and the parsed entries are
     * appended to proxyList. A missing value returns null and leaves the list untouched.
     */
    private static Object loadListResource(RegistryKey regKey, String name, List<? super String> proxyList) throws IOException {
        int type = RegistryKey.REG_SZ;
        try {
            while (true) {
                try {
                    switch (type) {
                        case RegistryKey.REG_SZ:
                            String value = regKey.getStringValue(name);
                            // StringTokenizer drops empty tokens, so "a;;b" adds only "a" and "b".
                            // REG_MULTI_SZ entries below are added without splitting.
                            for (StringTokenizer tokens = new StringTokenizer(value, ";"); tokens.hasMoreTokens(); ) {
                                proxyList.add(tokens.nextToken());
                            }
                            return value;
                        case RegistryKey.REG_MULTI_SZ:
                            List<String> listValue = regKey.getMultiStringValue(name);
                            proxyList.addAll(listValue);
                            return listValue.toArray(new String[listValue.size()]);
                        default:
                            Debug.log.out("InternetExplorer.loadListResource - value " + name + " unparsable as list - instead was of type: " + type);
                            return null;
                    }
                } catch (InvalidRegistryTypeException e) {
                    // The type reported by the exception picks the next branch of the switch on
                    // the following pass.
                    type = e.TYPE;
                }
            }
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    /**
     * Changes the list in place and returns it. Only a single entry without '=' is expanded.
     * Example: ["proxy:8080"] becomes ["http=proxy:8080", "https=proxy:8080"]. A single "http=p:1"
     * is removed and re-added unchanged, and lists of 0 or 2+ entries are left alone.
     */
    private static ArrayList<String> normalizeProxyServerList(ArrayList<String> protocols) {
        if (protocols.size() == 1) {
            String proxy = protocols.remove(0);
            if (proxy.indexOf('=') < 0) {
                protocols.add("http=" + proxy);
                protocols.add("https=" + proxy);
            } else {
                protocols.add(proxy);
            }
        }
        return protocols;
    }

    /**
     * Splits the raw list on ';', dropping empty tokens, and stores both the raw string and the
     * calculator built from the entries.
     */
    public static void parseIgnoreList(BrowserProxySettings settings, String originalList) {
        List<String> exceptions = new LinkedList<String>();
        for (StringTokenizer tokens = new StringTokenizer(originalList, ";"); tokens.hasMoreTokens(); ) {
            exceptions.add(tokens.nextToken());
        }
        settings.setProxyIgnoreCalculator(originalList, parseIgnoredSites(settings, exceptions));
    }

    /**
     * The bypass-local flag is cleared first, so a "<local>" entry seen in an earlier parse does
     * not stay set. An empty collection gives a null calculator. Each entry is trimmed, so "
     * <local>" still matches. Example: "*.intranet; <local>" gives a wildcard filter plus the
     * local-bypass singleton and sets the flag.
     */
    private static iProxyIgnoreCalculator parseIgnoredSites(BrowserProxySettings settings, Collection<String> siteTestExpressions) {
        settings.setBypassLocalAddresses(false);
        if (siteTestExpressions.isEmpty()) return null;
        Iterator<String> iter = siteTestExpressions.iterator();
        ProxyIgnoreList ignoreList = new ProxyIgnoreList();
        while (iter.hasNext()) {
            String expression = iter.next().trim();
            iProxyIgnoreCalculator testCalculator;
            if (IGNORE_LOCAL.equals(expression)) {
                settings.setBypassLocalAddresses(true);
                testCalculator = IELocalBypassCalculator.INSTANCE;
            } else
                testCalculator = new WildcardHostIgnoreFilter(expression, Boolean.TRUE);
            ignoreList.addFilter(testCalculator);
        }
        return ignoreList;
    }

    public static boolean isPerConAPIEnabled() {
        // True when the static initializer enabled at least one launch context.
        return !ENABLE_PERCON_API_FOR_CONTEXT.isEmpty();
    }

    /**
     * Queries WinInet for one named connection using a fresh settings object, then applies all
     * option values, including proxy, server list and bypass list, since proxySettings is true.
     */
    public static BrowserProxySettings readConnectionSettings(String connectionName) throws IOException {
        BrowserProxySettings connectionSettings = new BrowserProxySettings();
        List<ConnectionOption<?>> connectionOptions = createDefaultConnectionOptions(null, connectionSettings, true);
        InternetHandle.GLOBAL_HANDLE.queryConnectionOptions(connectionName,
                connectionOptions.toArray(new ConnectionOption<?>[connectionOptions.size()]));
        applyConnectionOptionsToProxySettings(connectionOptions, connectionSettings, true);
        Debug.log.out("InternetExplorer.readConnectionSettings() - retrieved ConnectionOptions for connection "
                + connectionName + ": " + connectionOptions);
        return connectionSettings;
    }

    /**
     * Builds four options in a fixed order: type flags, proxy server, bypass list, autoconfig URL.
     * applyConnectionOptionsToProxySettings depends on the flags option coming first. Server and
     * bypass take the raw value only when it is a String, so a String[] from REG_MULTI_SZ is not
     * used. When a browser is given and defaults are allowed, the value is instead rebuilt as a
     * ';'-joined String from the parsed list.
     */
    private static List<ConnectionOption<?>> createDefaultConnectionOptions(Browser browser, BrowserProxySettings settings, boolean noBrowserDefaults) {
        List<ConnectionOption<?>> defaultConnectionOptions = new ArrayList<ConnectionOption<?>>(4);
        ConnectionOption<Integer> connectionTypeFlags = ConnectionOption.optionProxyTypeFlags();
        int flags = 0;
        if (settings.useProxy()) {
            flags |= WinInetOptions.PROXY_TYPE_PROXY;
        }
        if (settings.useAutoProxy()) {
            flags |= WinInetOptions.PROXY_TYPE_AUTO_PROXY_URL;
        }
        if (settings.getSettingsAutoDetected()) {
            flags |= AUTO_DETECT_PROXY_CONNECTION_OPTION_MASK;
        }
        // With no feature bits set, DIRECT is used instead of zero. Example: proxy on and
        // auto-detected gives PROXY_TYPE_PROXY | 0x08.
        if (flags == 0) {
            flags = WinInetOptions.PROXY_TYPE_DIRECT;
        }
        connectionTypeFlags._value = flags;
        defaultConnectionOptions.add(connectionTypeFlags);

        ConnectionOption<String> proxyServerList = ConnectionOption.optionProxyServer();
        Object proxyProtocolsResource = settings.getProxyProtocolsResource();
        if (proxyProtocolsResource instanceof String) {
            proxyServerList._value = (String) proxyProtocolsResource;
        }
        if (proxyServerList._value == null && browser != null && !noBrowserDefaults) {
            proxyServerList._value = createProxyProtocolsResource(browser, settings, String.class);
        }
        defaultConnectionOptions.add(proxyServerList);

        ConnectionOption<String> proxyIgnoreList = ConnectionOption.optionProxyBypass();
        Object proxyExceptionsResource = settings.getProxyExceptionsResource();
        if (proxyExceptionsResource instanceof String) {
            proxyIgnoreList._value = (String) proxyExceptionsResource;
        }
        if (proxyIgnoreList._value == null && browser != null && !noBrowserDefaults) {
            proxyIgnoreList._value = createProxyExceptionsResource(browser, settings, String.class);
        }
        defaultConnectionOptions.add(proxyIgnoreList);

        ConnectionOption<String> autoproxy = ConnectionOption.optionProxyAutoconfigUrl();
        autoproxy._value = settings.getAutoProxy();
        defaultConnectionOptions.add(autoproxy);
        return defaultConnectionOptions;
    }

    @SuppressWarnings("unchecked")
    private static <T> T createProxyResource(List<String> proxies, Class<T> resourceType) {
        // A null list counts as empty. With no requested type, an empty list gives null and a
        // non-empty one becomes a String.
        if (proxies == null) proxies = Collections.emptyList();
        if (proxies.isEmpty() && resourceType == null) return null;
        if (resourceType == null)
            resourceType = (Class<T>) String.class;
        return toResource(proxies, ";", resourceType);
    }

    private static <T> T createProxyProtocolsResource(Browser browser, BrowserProxySettings settings, Class<T> resourceType) {
        if (resourceType == null || resourceType == Object.class) {
            // Null or Object.class means "match the original": the type comes from
            // Utils.lookupClass applied to the original settings' raw protocol value.
            resourceType = Utils.lookupClass(browser._settingsOriginal.getProxyProtocolsResource());
        }
        return createProxyResource(settings.getProxyProtocols(), resourceType);
    }

    private static <T> T createProxyExceptionsResource(Browser browser, BrowserProxySettings settings, Class<T> resourceType) {
        if (resourceType == null || resourceType == Object.class) {
            resourceType = Utils.lookupClass(browser._settingsOriginal.getProxyExceptionsResource());
        }
        return createProxyResource(settings.getProxyExceptions(), resourceType);
    }

    /**
     * Acts only when auto proxy is on and the URL path ends in ".ins", compared
     * case-insensitively. The file is fetched with Proxy.NO_PROXY and read as INI text, and only
     * lines inside a "[Proxy]" section are used. Keys ending in "_Proxy_Server" set a proxy per
     * protocol, Proxy_Enable switches the proxy, and Proxy_Override replaces the ignore list. Any
     * failure is logged, and settings changed before it stay changed.
     */
    public static void processWindowsINSAutoProxyConfiguration(BrowserProxySettings currentConfiguration) {
        if (!currentConfiguration.useAutoProxy()) {
            return;
        }
        URL autoProxyURL;
        try {
            autoProxyURL = currentConfiguration.getAutoProxyUrl();
        } catch (MalformedURLException e) {
            Debug.log.out("InternetExplorer.processInsAutoProxyConfiguration() - invalid autoproxy url detected", e);
            return;
        }
        if (autoProxyURL == null || !autoProxyURL.getPath().toLowerCase().endsWith(".ins")) {
            return;
        }
        try {
            URLConnection connection = autoProxyURL.openConnection(Proxy.NO_PROXY);
            StringBuilder debug = null;
            if (AutoProxyCalculator._debug_autoconfig_trap) {
                debug = new StringBuilder(10420);
                debug.append("InternetExplorer.processInsAutoProxyConfiguration() - processed file ").append(autoProxyURL).append(Utils.EOL);
            }
            BufferedReader reader = new BufferedReader(StreamUtils.openTextStream(connection));
            String line;
            boolean foundProxySection = false;
            while ((line = reader.readLine()) != null) {
                if (debug != null) {
                    debug.append(line).append(Utils.EOL);
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    // Only an exact, case-sensitive "[Proxy]" header turns processing on. Any
                    // other header turns it off again.
                    foundProxySection = "[Proxy]".equals(line);
                    continue;
                }
                if (!foundProxySection) {
                    continue;
                }
                int equalsPosition = line.indexOf('=');
                // skip blank lines and lines without a key=value pair
                if (equalsPosition < 0) {
                    continue;
                }
                String parameter = line.substring(0, equalsPosition);
                String value = line.substring(equalsPosition + 1);
                if (parameter.endsWith("_Proxy_Server")) {
                    String protocol;
                    if ("Secure_Proxy_Server".equals(parameter)) {
                        protocol = "https";
                    } else {
                        // The protocol is the lowercased text before the first '_'. Example:
                        // "HTTP_Proxy_Server" gives "http" and "FTP_Proxy_Server" gives "ftp".
                        // Secure_Proxy_Server is mapped to "https" above.
                        protocol = parameter.substring(0, parameter.indexOf('_')).toLowerCase();
                    }
                    currentConfiguration.setProxy(protocol, value);
                } else if ("Proxy_Enable".equals(parameter)) {
                    try {
                        // Any non-zero integer enables the proxy. Text that is not a number is
                        // logged and the line is skipped.
                        boolean useProxy = Integer.parseInt(value) != 0;
                        currentConfiguration.setUseProxy(useProxy);
                    } catch (NumberFormatException e) {
                        Debug.log.out("Error parsing Proxy_Enable in autoconfig script", e);
                    }
                } else if ("Proxy_Override".equals(parameter)) {
                    parseIgnoreList(currentConfiguration, value);
                }
            }
            reader.close();
            // Once the file has been read, auto proxy is switched off, so the explicit values from
            // the file are used instead of the .ins URL. This happens even when no [Proxy] section
            // was found.
            currentConfiguration.setUseAutoProxy(false);
            if (debug != null) {
                Debug.log.out(debug.toString());
            }
        } catch (Exception e) {
            Debug.log.out("InternetExplorer.processInsAutoProxyConfiguration() - error processing proxy configuration from "
                    + autoProxyURL, e);
        }
    }

    /**
     * Works on a clone, so the original settings are never changed. When settings are
     * auto-detected, an autoproxy URL is discovered with DHCP and DNS A lookups (0x1 | 0x2 = 0x3)
     * and a 4096 buffer. Auto proxy is turned on only if a URL was found. A discovery error is
     * logged and processing continues with the .ins check.
     */
    public static BrowserProxySettings loadWindowsSystemwideSettingsForRecording(Browser browser) {
        BrowserProxySettings currentConfiguration;
        currentConfiguration = browser.getOriginalProxySettings().getClone();
        if (currentConfiguration.getSettingsAutoDetected()) {
            try {
                currentConfiguration.setAutoProxy(
                        InternetExplorer.detectAutoProxyUrl(AUTO_PROXY_URL_DEFAULT_BUFFER_SIZE,
                                PROXY_AUTO_DETECT_TYPE_DHCP | PROXY_AUTO_DETECT_TYPE_DNS_A));
                Debug.log.out("InternetExplorer.loadSettingsForRecording() - detected autoproxy url: "
                        + currentConfiguration.getAutoProxy());
                currentConfiguration.setUseAutoProxy(currentConfiguration.getAutoProxy() != null);
            } catch (IOException e) {
                Debug.log.out("InternetExplorer.loadSettingsForRecording() - error during proxy configuration autodetect:", e);
            }
        }
        processWindowsINSAutoProxyConfiguration(currentConfiguration);
        return currentConfiguration;
    }

    private static <T> T toResource(List<String> list, String separator, Class<T> resourceType) {
        // Object.class also passes this test, so a request for Object yields the joined String.
        // String[] is checked second, and any other type throws.
        if (resourceType.isAssignableFrom(String.class)) {
            Object value = StringUtils.writeWithSeparator(list, separator);
            return resourceType.cast(value);
        }
        if (resourceType.isAssignableFrom(String[].class)) {
            Object value = list.toArray(new String[list.size()]);
            return resourceType.cast(value);
        }
        throw new UnsupportedOperationException("unsupported resource type: " + resourceType);
    }

    @SuppressWarnings("unchecked")
    private static void saveSetting(String setting, RegistryKey regKey, Object value, boolean useCurrentUser) throws IOException {
        if (!useCurrentUser || value == null) {
            regKey.deleteValue(setting);
            return;
        }
        if (value instanceof String) {
            regKey.setStringValue(setting, (String) value);
        } else if (value instanceof String[]) {
            regKey.setMultiStringValue(setting, (String[]) value);
        } else if (value instanceof Iterable) {
            regKey.setMultiStringValue(setting, (Iterable<String>) value);
        } else if (value instanceof Integer) {
            regKey.setIntValue(setting, (Integer) value);
        } else if (value instanceof Long) {
            regKey.setLongValue(setting, (Long) value);
        } else if (value instanceof byte[]) {
            regKey.setBinaryValue(setting, (byte[]) value);
        } else {
            throw new IllegalArgumentException("Unsupported value type: " + value.getClass());
        }
    }

    /**
     * Declared before the static block, so it is already set when enablePerconFlag reads it during
     * class initialization.
     */
    public static boolean DEBUG_WIN_INET_AUTO_ENABLE = DebugProperties.getDebugState("InternetExplorer.WinInetExtensionsAutoEnable");

    /**
     * Same path as the roots opened in the read method. The save path opens it under the current
     * user.
     */
    public static final String PROXY_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
    private static final String PROXY_SETTINGS_PER_USER = "ProxySettingsPerUser";
    private static final String PROXY_ENABLED = "ProxyEnable";
    private static final String PROXY_SERVER_LIST = "ProxyServer";
    private static final String PROXY_OVERRIDE_LIST = "ProxyOverride";
    private static final String AUTO_CONFIGURE_URL = "AutoConfigURL";
    public static final String REFRESH_FROM_SERVER = "SyncMode5";
    public static final String HTTP_11_ENABLED = "EnableHttp1_1";
    public static final String HTTP_11_THROUGH_PROXY = "ProxyHttp1.1";
    /**
     * The token in the ProxyOverride list that stands for local-address bypass.
     */
    private static final String IGNORE_LOCAL = "<local>";
    /**
     * SyncMode5 values: 3 is compared on read and written when refresh is on, and 2 is written
     * otherwise.
     */
    public static final int REFRESH_ALWAYS = 3;
    public static final int REFRESH_ON_START = 2;
    /**
     * Bit tested both in the WinInet type flags and in byte 8 of DefaultConnectionSettings.
     */
    private static final byte AUTO_DETECT_PROXY_CONNECTION_OPTION_MASK = 0x08;
    private static final int AUTO_PROXY_URL_DEFAULT_BUFFER_SIZE = 4096;
    private static final int PROXY_AUTO_DETECT_TYPE_DHCP = 0x1;
    private static final int PROXY_AUTO_DETECT_TYPE_DNS_A = 0x2;
    /**
     * Launch contexts for which the per-connection API is used. It is filled once by the static
     * block and then made unmodifiable.
     */
    private static final Set<BrowserLaunchContext> ENABLE_PERCON_API_FOR_CONTEXT;

    static {
        // On Windows, the auto-detect bit is read from the DefaultConnectionSettings binary value.
        // Any failure, such as a missing key, a missing value or the wrong type, counts as not
        // set. The external recording window is also enabled on Vista systems, while the embedded
        // control depends only on detection. In both cases an explicit system property overrides
        // the detected value.
        Set<BrowserLaunchContext> perConContexts = EnumSet.noneOf(BrowserLaunchContext.class);
        iSystem system = SystemFactory.getInstance().getSystem();
        SystemProperties systemProperties = SystemProperties.getInstance();
        boolean autoDetectProxy = false;
        if (system.isWindows()) {
            try {
                RegistryKey registryKey = RegistryRoot.openRegistryCurrentUserSubKey(
                        "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\Connections", 1);
                try {
                    byte[] connectionParams = registryKey.getBinaryValue("DefaultConnectionSettings");
                    autoDetectProxy = isAutoDetectProxySet(connectionParams);
                } finally {
                    registryKey.close();
                }
            } catch (Exception e) {
                autoDetectProxy = false;
            }
        }

        enablePerconFlag(perConContexts, BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW, systemProperties.willUseWinInetExtensions(),
                autoDetectProxy || system instanceof VistaSystem);
        enablePerconFlag(perConContexts, BrowserLaunchContext.EMBEDDED_CONTROL, systemProperties.willUseWinInetExtensionsEmbedded(),
                autoDetectProxy);
        ENABLE_PERCON_API_FOR_CONTEXT = Collections.unmodifiableSet(perConContexts);
    }

    /**
     * Buffers shorter than 9 bytes give false. Example: buffer[8] = 0x09 gives 0x09 & 0x08 = 8, so
     * true. The mask clears the sign bit, so negative bytes cause no trouble.
     */
    private static boolean isAutoDetectProxySet(byte[] buffer) {
        return buffer.length >= 9 && (buffer[8] & AUTO_DETECT_PROXY_CONNECTION_OPTION_MASK) > 0;
    }

    /**
     * An explicit property wins in both directions: FALSE keeps the context off even when
     * detection said on. Example: explicit null with detection true adds the context.
     */
    private static void enablePerconFlag(Set<BrowserLaunchContext> perConContexts, BrowserLaunchContext context,
            Boolean explicitSettings, boolean detectedSettings) {
        if (explicitSettings != null) {
            detectedSettings = explicitSettings;
        }
        if (detectedSettings) {
            perConContexts.add(context);
        }
        if (DEBUG_WIN_INET_AUTO_ENABLE) {
            Debug.log.out("InternetExplorer: PERCON API for context " + context + " enabled=" + detectedSettings);
        }
    }

    /**
     * Produces a value of the same shape as resource that carries the boolean. A RegistryResource
     * is rebuilt around its converted inner value. A byte[] becomes a zeroed array of the same
     * length with byte 0 set to 1 when true. Integer and Long become 0 or 1. Other numbers, other
     * types and null are returned unchanged. Example: Long 5 with false gives 0L.
     */
    static Object booleanToResource(boolean value, Object resource) {
        if (resource instanceof InternetExplorer.RegistryResource) {
            InternetExplorer.RegistryResource actualResource = (InternetExplorer.RegistryResource) resource;
            return new InternetExplorer.RegistryResource(actualResource, booleanToResource(value, actualResource._resource_value));
        }
        if (resource instanceof byte[]) {
            byte[] copy = new byte[((byte[]) resource).length];
            if (value) {
                copy[0] = 1;
            }
            resource = copy;
        } else if (resource instanceof Number) {
            int intValue = value ? 1 : 0;
            if (resource instanceof Integer)
                resource = intValue;
            else if (resource instanceof Long)
                resource = (long) intValue;
        }
        return resource;
    }
}
