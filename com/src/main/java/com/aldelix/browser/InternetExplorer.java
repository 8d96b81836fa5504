package com.aldelix.browser;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.CodedSystemException;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;
import com.dalvinia.realbrowsers.model.browsers.IEBrowserInstance;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.Utils;
import com.dalvinia.util.Version;
import com.dalvinia.windows.registry.CachedParameterValue;
import com.dalvinia.windows.registry.CurrentUserReference;
import com.dalvinia.windows.registry.InvalidRegistryTypeException;
import com.dalvinia.windows.registry.MissingParameterValue;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryReference;
import com.dalvinia.windows.registry.RegistryRoot;
import com.dalvinia.windows.registry.RegistryType;
import com.dalvinia.windows.registry.SubKeyReference;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Internet Explorer installation on a Windows system.
 */
public class InternetExplorer extends Browser {
	
	/**
	 * Construct a new {@link InternetExplorer} that is not set as the default
	 * (please call {@link #setSystemDefault} to use as a default browser).
	 * 
	 * @param name The name of the Internet Explorer instance to create.
	 * @param version The version of the Internet Explorer instance to create.
	 * @param path The full path to the Internet Explorer executable.
	 * @throws IOException If unable to read the original proxy settings.
	 */
	private InternetExplorer(String name, String version, String path) throws IOException {
		super(name, version, path);
		
		// Read proxy settings.
		reinitializeOriginalProxySettings();
		// Start from a copy of the originals so that later edits to the working settings leave the
		// originals as they were read.
		setProxySettings(getOriginalProxySettings().getClone());
		// A new instance follows the system-wide proxy settings until a caller turns that off.
		setUseSystemSettings(true);
		// Cache/cookie setup.
		setClearCache(true);
		setClearCookies(true);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return The inherited process names plus {@link #PROCESS_NAME}.
	 */
	@Override
	public Set<String> getProcessNames() {
		Set<String> result = super.getProcessNames();
		result.add(PROCESS_NAME);
		return result;
	}
	
	/**
	 * @return <code>true</code> since this browser supports RealBrowsers.
	 */
	@Override
	public boolean isRealBrowsersSupported() {
		return true;
	}
	
	/**
	 * Create a browser instance for Internet Explorer.
	 * 
	 * @param context {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	@Override
	public BrowserInstance getBrowserInstance(BrowserContext context) {
		return IEBrowserInstance.createInstance(context);
	}
	
	/**
	 * @return {@link BrowserType#InternetExplorer} since this class represents
	 * that browser.
	 * @see com.dalvinia.realbrowsers.model.browsers.BrowserConfigurationInformation#getType()
	 */
	@Override
	public BrowserType getType() {
		return BrowserType.InternetExplorer;
	}
	
	/**
	 * Read the original proxy settings used by the browser.
	 * 
	 * @throws IOException If there is an error.
	 * @see WindowsProxySettings#readOriginalWindowsSystemwideProxySettings
	 */
	@Override
	public void reinitializeOriginalProxySettings() throws IOException {
		BrowserProxySettings newOriginalSettings = WindowsProxySettings.readOriginalWindowsSystemwideProxySettings();
		setOriginalProxySettings(newOriginalSettings);
		// The preferences are attached after the originals are set, so they travel with the same
		// settings object that later restores them.
		newOriginalSettings.setBrowserUserPreferences(loadOverwritableUserPreferences());
	}
	
	/**
	 * Adds the tab process growth value to the inherited preferences so that it can be put back
	 * later; if the main settings key is missing, the inherited map comes back unchanged.
	 */
	@Override
	protected Map<String, Serializable> loadOverwritableUserPreferences() throws IOException {
		Map<String, Serializable> result = super.loadOverwritableUserPreferences();
		try {
			// Open for reading.
			RegistryKey userPreferenceKey = USER_PREFERENCE_KEY_MAIN.openKey(RegistryKey.KEY_QUERY_VALUE);
			try {
				// Copy before adding the IE-specific entry.
				result = new HashMap<String, Serializable>(result);
				// The value is captured as a DWORD first; the capture switches to the real
				// registry type if the stored value has a different one.
				result.put(USER_PREFERENCES_TAB_PROC_GROWTH, CachedParameterValue.captureValue(USER_PREFERENCE_KEY_MAIN, userPreferenceKey, USER_PREFERENCES_TAB_PROC_GROWTH, RegistryType.TYPE_DWORD));
			} finally {
				// The key is closed even if the capture throws, so no registry handle is left
				// open.
				userPreferenceKey.close();
			}
		} catch (NoSuchElementException nsee) {
			// The key is missing; keep the inherited preferences.
		}
		return result;
	}
	
	/**
	 * For recording, the tab process growth entry is always a missing-value marker, whatever the
	 * registry holds now.
	 */
	@Override
	public Map<String, Serializable> getUserPreferencesForRecording() {
		Map<String, Serializable> result = new HashMap<String, Serializable>(super.getUserPreferencesForRecording());
		result.put(USER_PREFERENCES_TAB_PROC_GROWTH, new MissingParameterValue(USER_PREFERENCE_KEY_MAIN, USER_PREFERENCES_TAB_PROC_GROWTH));
		return result;
	}
	
	@Override
	protected void saveOverwritableUserPreferences(Map<String, Serializable> prefs) throws IOException {
		// A null map means nothing was captured, so there is nothing to restore.
		if (prefs == null) return;
		
		// Work on a copy so that removing entries below never changes the caller's map.
		Map<String, Serializable> result = new HashMap<String, Serializable>(prefs);
		
		// Restore IE's cached registry values directly and drop them from the map.
		Iterator<Map.Entry<String, Serializable>> i = result.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, Serializable> current = i.next();
			Serializable value = current.getValue();
			// Cached registry values restore themselves; only the other entries are left for the
			// superclass.
			if (value instanceof CachedParameterValue) {
				((CachedParameterValue) value).restoreValue();
				// Remove through the iterator, because removing from the map while looping would
				// throw a concurrent modification exception.
				i.remove();
			}
		}
		
		// Save the remaining preferences through the common implementation.
		super.saveOverwritableUserPreferences(result);
	}
	
	/**
	 * A value read from the Windows registry, remembered together with its
	 * location and registry type so that it can later be restored.
	 */
	public static class RegistryResource
	implements Serializable
	{
		
		/**
		 * Variant that creates a new value for the same registry location.
		 * 
		 * @param original Resource whose location and type are reused.
		 * @param newValue The new value (<code>null</code> indicates to delete
		 * the value).
		 */
		RegistryResource(RegistryResource original, Object newValue) {
			// The location and registry type are shared with the original; only the value differs,
			// and a null value means the value will be deleted on restore.
			_storage_reference = original._storage_reference;
			_reg_type = original._reg_type;
			_resource_value = newValue;
		}
		
		/**
		 * Variant for reading a value from the Windows registry.
		 * 
		 * @param location The location of the key.
		 * @param keyHandle The open key representing the storage location.
		 * @param initialType Assumed registry type for the entry. This code
		 * will switch to the type reported by an
		 * {@link InvalidRegistryTypeException} if that assumption fails.
		 * @param valueName Name of the value being read.
		 * @throws IOException If there is an I/O error while reading the value
		 * (other than it missing).
		 */
		RegistryResource(RegistryReference location, RegistryKey keyHandle, int initialType, String valueName)
		throws IOException {
			// The value stays null if it is missing, and then the loop ends through the break
			// below.
			Object discoveredValue = null;
			// Retry with the reported type until a value is read or it is missing.
			do {
				try {
					switch (initialType) {
						case RegistryKey.REG_SZ:
							discoveredValue = keyHandle.getStringValue(valueName);
							break;
							
						case RegistryKey.REG_EXPAND_SZ:
							discoveredValue = keyHandle.getExpandableStringValue(valueName);
							break;
							
						case RegistryKey.REG_BINARY:
							discoveredValue = keyHandle.getBinaryValue(valueName);
							break;
							
						case RegistryKey.REG_DWORD:
							discoveredValue = keyHandle.getIntValue(valueName);
							break;
							
						case RegistryKey.REG_QWORD:
							discoveredValue = keyHandle.getLongValue(valueName);
							break;
							
						case RegistryKey.REG_MULTI_SZ:
							List<String> strings = keyHandle.getMultiStringValue(valueName);
							// A multi-string is stored as an array, so that equality and
							// serialization do not depend on which list class came back.
							discoveredValue = strings.toArray(new String[strings.size()]);
							break;
							
						default:
							throw new IllegalArgumentException("Unsupported registry type: " + initialType);
					}
				} catch (InvalidRegistryTypeException irte) {
					// Retry with the type the registry reports; the loop goes on because the value
					// is still null.
					initialType = irte.TYPE;
				} catch (NoSuchElementException nsee) {
					// A missing value leaves the value null and keeps the last type that was
					// tried.
					break;
				}
			} while (discoveredValue == null);
			_storage_reference = location;
			_resource_value = discoveredValue;
			// The recorded type is the one that finally worked, which may differ from the type
			// first passed in.
			_reg_type = initialType;
		}
		
		/**
		 * Returns whether a value was present in the registry.
		 * 
		 * @return <code>true</code> if this resource holds a value.
		 */
		boolean hasEntry() {
			// A null value here means the value was missing when it was read.
			return _resource_value != null;
		}
		
		/**
		 * Restore the value associated with this resource into the registry.
		 * <p>
		 * If writing is denied, the restore still succeeds when the registry
		 * already holds the same value.
		 * 
		 * @param valueName Name of the value to restore in the owning key.
		 * @throws IOException If there is an error accessing the registry.
		 * @see #hasEntry
		 */
		void restore(String valueName)
		throws IOException {
			try {
				// Open for writing.
				RegistryKey keyHandle = _storage_reference.openKey(RegistryKey.KEY_SET_VALUE);
				try {
					InternetExplorer.saveValueToRegistry(keyHandle, valueName, _reg_type, _resource_value);
				} finally {
					keyHandle.close();
				}
			} catch (CodedSystemException cse) {
				// 5 is ERROR_ACCESS_DENIED.
				if (cse.ERROR_CODE == CodedSystemException.ERROR_ACCESS_DENIED) {
					// Accept the denial only if the registry already has this value.
					RegistryKey keyHandle2 = _storage_reference.openKey(RegistryKey.KEY_QUERY_VALUE);
					try {
						// Read the value back with the same type so that equality compares like
						// with like.
						RegistryResource compare = new RegistryResource(_storage_reference, keyHandle2, _reg_type, valueName);
						// The original access-denied exception is thrown again when the values
						// differ, so the caller sees the real cause.
						if (!compare.equals(this)) throw cse;
					} finally {
						keyHandle2.close();
					}
				} else {
					throw cse;
				}
			}
		}
		
		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof InternetExplorer.RegistryResource)) return false;
			
			InternetExplorer.RegistryResource other = (InternetExplorer.RegistryResource) o;
			// Value, location and registry type must all match; for a byte array this relies on
			// Utils.equal comparing contents.
			return Utils.equal(_resource_value, other._resource_value) && Utils.equal(_storage_reference, other._storage_reference) && (_reg_type == other._reg_type);
		}
		
		@Override
		public int hashCode() {
			// The registry type is left out of the hash; this still agrees with equals, since
			// equal objects have equal types.
			return getClass().hashCode() ^ Utils.lookupHash(_resource_value) ^ _storage_reference.hashCode();
		}
		
		/**
		 * Upgrade instances saved with the older registry key field to a
		 * reference and a registry type derived from the value.
		 * 
		 * @param in The saved stream.
		 * @throws IOException If there was an error reading from the stream.
		 * @throws ClassNotFoundException If there was an error reading from the
		 * stream.
		 */
		private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException {
			// Older streams hold only the deprecated key field, so after the default read the
			// reference is still null.
			in.defaultReadObject();
			
			if (_storage_reference == null) {
				// The registry type is worked out from the Java type of the stored value: a String
				// becomes 1 and an Integer becomes 4.
				_storage_reference = _storage_key.upgradeToReference();
				if (_resource_value instanceof String) {
					_reg_type = 1; // REG_SZ
				} else if (_resource_value instanceof byte[]) {
					_reg_type = RegistryKey.REG_BINARY;
				} else if (_resource_value instanceof Integer) {
					_reg_type = RegistryKey.REG_DWORD;
				} else if (_resource_value instanceof Long) {
					_reg_type = RegistryKey.REG_QWORD;
				} else if ((_resource_value instanceof Iterable<?>) || (_resource_value instanceof String[])) {
					_reg_type = RegistryKey.REG_MULTI_SZ;
				} else if (_resource_value == null) {
					// Doesn't matter.
				} else {
					throw new IllegalArgumentException("Unsupported resource type: " + _resource_value.getClass());
				}
			}
		}
		
		/**
		 * The key used by older serialized instances; replaced by
		 * {@link #_storage_reference}.
		 */
		@Deprecated
		private final com.aldelix.win32.RegistryKey _storage_key = null;
		
		/**
		 * The location of the key holding the value.
		 */
		private RegistryReference _storage_reference;
		
		/**
		 * The original data value (null if missing).
		 */
		final Object _resource_value;
		
		/**
		 * The registry type of the value.
		 */
		private int _reg_type;
		
		private static final long serialVersionUID = -5605834784250664568L;
		
	}
	
	/**
	 * Store a value into the Windows registry.
	 * 
	 * @param keyHandle The registry key being written to.
	 * @param valueName Name of the value that is being updated (or created
	 * if missing).
	 * @param type Registry type of the value being saved.
	 * @param value Value being saved (<code>null</code> deletes the value).
	 * The type of this instance must be compatible with the indicated type.
	 * @throws IOException If there is an error performing the update.
	 */
	static void saveValueToRegistry(RegistryKey keyHandle, String valueName, int type, Object value)
	throws IOException {
		// A null value always deletes the value, whatever type is given.
		if (value == null) {
			keyHandle.deleteValue(valueName);
		} else {
			switch (type) {
				case RegistryKey.REG_SZ:
					keyHandle.setStringValue(valueName, (String) value);
					break;
					
				case RegistryKey.REG_EXPAND_SZ:
					keyHandle.setExpandableStringValue(valueName, (String) value);
					break;
					
				case RegistryKey.REG_BINARY:
					keyHandle.setBinaryValue(valueName, (byte[]) value);
					break;
					
				case RegistryKey.REG_DWORD:
					// Any Number is accepted and cut down to 32 bits; for example, a Long of
					// 4294967297 is stored as 1.
					keyHandle.setIntValue(valueName, ((Number) value).intValue());
					break;
					
				case RegistryKey.REG_QWORD:
					keyHandle.setLongValue(valueName, ((Number) value).longValue());
					break;
					
				case RegistryKey.REG_MULTI_SZ:
					// A multi-string value may be either an array or an Iterable of strings; any
					// other type fails the cast.
					if (value instanceof String[]) {
						keyHandle.setMultiStringValue(valueName, (String[]) value);
					} else {
						keyHandle.setMultiStringValue(valueName, (Iterable<String>) value);
					}
					break;
					
				default:
					throw new IllegalArgumentException("Unsupported value type: " + type);
			}
		}
	}
	
	/**
	 * Applies the system-wide proxy settings and the browser's user
	 * preferences.
	 * 
	 * @param context {@inheritDoc}
	 * @throws Exception {@inheritDoc}
	 * @see WindowsProxySettings#saveCurrentWindowsSystemwideProxySettings
	 */
	@Override
	public void setCurrentProxySettings(BrowserLaunchContext context)
	throws Exception {
		// Write the system-wide proxy settings before the preferences; the preferences come from
		// the same current settings object.
		WindowsProxySettings.saveCurrentWindowsSystemwideProxySettings(this, context);
		saveOverwritableUserPreferences(getProxySettings().getBrowserUserPreferences());
	}
	
	@Override
	public BrowserProxySettings loadSettingsForRecorder() {
		return WindowsProxySettings.loadWindowsSystemwideSettingsForRecording(this);
	}
	
	/**
	 * Clears the browser's cache.
	 */
	@Override
	public void clearCache() {
		getLaunchSupport().clearCache();
	}
	
	/**
	 * Lazily create the launch support component.
	 * 
	 * @return The requested component.
	 */
	private synchronized IeLaunchSupport getLaunchSupport() {
		// Created on first use and kept out of serialization; synchronized so that only one
		// instance is ever created.
		if (_launch_support == null) {
			_launch_support = IeLaunchSupport.createLaunchSupport(this);
		}
		return _launch_support;
	}
	
	/**
	 * Deletes the cookie directory and its cookie index file.
	 */
	@Override
	public void clearCookies() {
		try {
			// A null cookie path, when discovery found no path, makes this throw; the failure is
			// caught and logged below.
			File cookieDirectory = new File(_cookie_dirname);
			if (cookieDirectory.exists()) FileUtilities.deleteDirectoryAndContents(cookieDirectory);
			
			// Remove the cookie index by renaming it, then deleting the renamed file.
			String separator = System.getProperty("file.separator");
			File indexFile = new File(_cookie_dirname + separator + COOKIES_INDEX_NAME);
			File indexBackup = new File(_cookie_dirname + separator + COOKIES_INDEX_NAME_BAK);
			if (indexFile.exists()) {
				// Renaming before deleting lets the delete work on a separate name; both results
				// are ignored, and failures here are not reported.
				indexFile.renameTo(indexBackup);
				indexBackup.delete();
			}
		} catch (Exception ex) {
			Debug.log.out("InternetExplorer.clearCookies() - ", ex);
		}
	}
	
	/**
	 * Used by installation determination methods in this class.
	 * 
	 * @param path IE cache path.
	 */
	public void setCacheDirectoryName(String path) {
		_cache_dirname = path;
	}
	
	/**
	 * Used by installation determination methods in this class.
	 * 
	 * @param path IE cookie path.
	 */
	public void setCookieDirectoryName(String path) {
		_cookie_dirname = path;
	}
	
	/**
	 * Returns the cache directory name for this object.
	 * 
	 * @return The directory name.
	 */
	public String getCacheDirectoryName() {
		return _cache_dirname;
	}
	
	/**
	 * The browser's cache directory's name.
	 */
	private String _cache_dirname;
	
	/**
	 * The browser's cookies directory's name.
	 */
	private String _cookie_dirname;
	
	/**
	 * Used for launching and cache clearing.
	 */
	private transient IeLaunchSupport _launch_support = null;
	
	/**
	 * The name of the IE executable process.
	 */
	public static final String PROCESS_NAME = "iexplore.exe";
	
	/**
	 * Windows registry path to the current user's shell folders, which
	 * include the cache and cookie locations.
	 */
	private static final String SETTINGS_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
	
	/**
	 * The Windows registry path holding the installed IE version.
	 */
	private static final String IE_ROOT = "SOFTWARE\\Microsoft\\Internet Explorer";
	
	/**
	 * Finds the Internet Explorer installation on Windows.
	 * 
	 * @return A list with the installation, or <code>null</code> if none was
	 * found or the system is not Windows.
	 */
	public static ArrayList<Browser> findInstallations() {
		iSystem s = SystemFactory.getInstance().getSystem();
		if (s.isWindows()) {
			// The list stays null when no usable installation is found or the registry read fails,
			// so callers get null in those cases as well.
			ArrayList<Browser> list = null;
			try {
				InternetExplorer browser = findInstallationWindows();
				if (browser != null) {
					list = new ArrayList<Browser>(1);
					list.add(browser);
				}
			} catch (IOException ioe) {
				Debug.log.out("InternetExplorer.findInstallations() - unable to query IE configuration", ioe);
			}
			return list;
		}
		return null;
	}
	
	/**
	 * Read the currently-set version from the Windows registry without any
	 * fall back behavior.
	 * 
	 * @return The "svcVersion" value, or the "Version" value if that is
	 * missing.
	 * @throws IOException If the value could not be read.
	 */
	private static String getInstalledVersion()
	throws IOException {
		RegistryKey ieKey = RegistryRoot.HKEY_LOCAL_MACHINE.openSubKey(IE_ROOT, RegistryKey.KEY_QUERY_VALUE);
		try {
			try {
				// "svcVersion" is preferred over "Version"; a NoSuchElementException is thrown
				// only if both are missing.
				return ieKey.getStringValue("svcVersion");
			} catch (NoSuchElementException nsee) {
				return ieKey.getStringValue("Version");
			}
		} finally {
			ieKey.close();
		}
	}
	
	/**
	 * Find the path of the default IE executable from the registry's
	 * application paths.
	 * 
	 * @return The path to the default IE executable (with environment
	 * variables resolved).
	 * @throws IOException If the value could not be read.
	 */
	private static String getPathToDefaultExecutable()
	throws IOException {
		RegistryKey ieExecutableKey = RegistryRoot.HKEY_LOCAL_MACHINE.openSubKey(IE_PATH, RegistryKey.KEY_QUERY_VALUE);
		try {
			// A null name reads the key's default value, with environment variables expanded.
			return ieExecutableKey.resolveStringValue(null);
		} finally {
			ieExecutableKey.close();
		}
	}
	
	/**
	 * Discover and set the cache and cookie directory names (if present).
	 * These are stored in {@link #_cache_dirname} and {@link #_cookie_dirname},
	 * respectively.
	 * 
	 * @throws IOException If there should be an error reading from the
	 * registry.
	 */
	private void findTemporaryFilePaths()
	throws IOException {
		// Parse the registry.
		RegistryKey userPreferenceKey = RegistryRoot.openRegistryCurrentUserSubKey(SETTINGS_KEY, RegistryKey.KEY_QUERY_VALUE);
		try {
			// Get our values...
			String cache;
			try {
				cache = userPreferenceKey.resolveStringValue(CACHE_VALUE);
				this.setCacheDirectoryName(cache);
				if (_debug_discovery) {
					Debug.log.out("IE cache is at " + cache);
				}
			} catch (NoSuchElementException nsee) {
				Debug.log.out("InternetExplorer.findTemporaryFilePaths() - cache directory name not present.");
			}
			
			String cookies;
			try {
				cookies = userPreferenceKey.resolveStringValue(COOKIES_VALUE);
				this.setCookieDirectoryName(cookies);
				if (_debug_discovery) {
					Debug.log.out("IE cookies are at " + cookies);
				}
			} catch (NoSuchElementException nsee) {
				Debug.log.out("InternetExplorer.findTemporaryFilePaths() - cookie directory name not present.");
			}
		} finally {
			userPreferenceKey.close();
		}
	}
	
	/**
	 * Used internally by findInstallations.
	 * 
	 * @return The installation object, or <code>null</code> to signify that
	 * the product is not installed or older than version 5.
	 * @throws IOException If there should be an error reading from the registry.
	 * @see #findInstallations
	 */
	private static InternetExplorer findInstallationWindows()
	throws IOException {
		InternetExplorer result = null;
		
		String version;
		try {
			version = getInstalledVersion();
			try {
				// Versions below 5 are skipped, while a version string that cannot be parsed is
				// still accepted.
				if (new com.dalvinia.util.Version(version).compareTo(new com.dalvinia.util.Version(5)) < 0) {
					return null;
				}
			} catch (RuntimeException re) {
				// Version comparison failed, just continue.
				Debug.log.out("InternetExplorer.findInstallationWindows() - unable to parse version string \"" + version + '"', re);
			}
			
			String path = getPathToDefaultExecutable();
			result = new InternetExplorer("Internet Explorer", version, path);
			// This constructor never sets the default flag itself, so it is set here.
			result.setSystemDefault(true);
			
			// Find the cache and cookie folders so they can be cleared.
			try {
				result.findTemporaryFilePaths();
			} catch (IOException ioe) {
				Debug.log.out("InternetExplorer.findInstallationsWindows() - unable to find cache/cookie folders: ", ioe);
			}
		} catch (NoSuchElementException nsee) {
			if (_debug_discovery) {
				Debug.log.out("InternetExplorer.findInstallationWindows() - missing necessary entry, assuming incomplete installation", nsee);
			}
		}
		return result;
	}
	
	/**
	 * Native detection of the automatic proxy configuration URL.
	 * 
	 * @return The detected URL.
	 * @throws CodedSystemException If the native call fails.
	 */
	static native String detectAutoProxyUrl(int contextFlag, int host)
	throws CodedSystemException;
	
	@Override
	protected Process launchNewBrowser(String path, BrowserLaunchContext context)
	throws IOException {
		return getLaunchSupport().launch(path, context);
	}
	
	@Override
	protected List<String> getExecutionArguments(boolean include_path, String url, BrowserLaunchContext context) {
		// The capacity of two leaves room for the executable path and the URL.
		String[] options = getCommandLineOptions(context);
		List<String> command = new ArrayList<String>(options.length + 2);
		// The executable path is added only when asked for; otherwise the caller passes the
		// executable separately.
		if (include_path) {
			// Include the executable path.
			command.add(getPath());
		}
		Collections.addAll(command, options);
		if (url != null) {
			command.add(url);
		}
		return command;
	}
	
	/**
	 * Latest reading of the version registry value, falling back to the
	 * previously detected {@link #getVersion} if it cannot be read.
	 * 
	 * @return The installed version of Internet Explorer.
	 */
	public Version getLaunchVersion() {
		try {
			String currentlySetVersion = getInstalledVersion();
			return new Version(currentlySetVersion);
		} catch (Exception e) {
			String oldVersion = getVersion();
			Debug.log.out("InternetExplorer.getLaunchVersion() - unable to determine currently installed version, assuming previously detected value \"" + oldVersion + '"');
			// If the stored version is unreadable too, the Version constructor may throw; callers
			// such as the option lookup catch that.
			return new Version(oldVersion);
		}
	}
	
	@Override
	public void scanForUpgrade()
	throws IOException {
		// Each lookup is done separately, so one missing entry does not stop the others from being
		// refreshed.
		try {
			setPath(getPathToDefaultExecutable());
		} catch (NoSuchElementException nsee) {
			Debug.log.out("InternetExplorer.scanForUpgrade - no path found", nsee);
		}
		try {
			setVersion(getInstalledVersion());
		} catch (NoSuchElementException nsee) {
			Debug.log.out("InternetExplorer.scanForUpgrade - no version found", nsee);
		}
		try {
			findTemporaryFilePaths();
		} catch (NoSuchElementException nsee) {
			Debug.log.out("InternetExplorer.scanForUpgrade - missing configuration for cookies & cache", nsee);
		}
	}
	
	/**
	 * Determines the command line options for launching Internet Explorer.
	 * Only an external recording window gets options; version 8 and newer
	 * use "-NoFrameMerging", older versions "-new".
	 * 
	 * @param context Context in which a browser launch is intended to occur.
	 * @return Options to pass to Internet Explorer.
	 * @see #getExecutionArguments
	 */
	private String[] getCommandLineOptions(BrowserLaunchContext context) {
		// Any context other than the external recording window gets no options at all, not even
		// the new-instance flag.
		if (context != BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW) {
			return StringUtils.EMPTY_STRING_ARRAY;
		}
		
		// The default "-new" is used if the version cannot be found or compared.
		String launchInstanceOption = "-new";
		try {
			Version launchInstanceThreshold = new Version(8);
			if (getLaunchVersion().compareTo(launchInstanceThreshold) >= 0) {
				launchInstanceOption = "-NoFrameMerging";
			}
		} catch (Exception e) {
			Debug.log.out("InternetExplorer.getExecutionArguments: unable to determine IE version", e);
		}
		return SystemProperties.getInstance().getInternetExplorerCommandLineOpts(launchInstanceOption);
	}
	
	/**
	 * The registry key holding the path to the Internet Explorer executable.
	 */
	private static final String IE_PATH = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\" + PROCESS_NAME.toUpperCase();
	
	/**
	 * The current user's Internet Explorer main settings key.
	 * 
	 * @see #getUserPreferencesForRecording
	 */
	private static final RegistryReference USER_PREFERENCE_KEY_MAIN = new SubKeyReference(new CurrentUserReference(), "Software\\Microsoft\\Internet Explorer\\Main");
	
	/**
	 * The registry value that points to the cache's location, read from
	 * {@link #SETTINGS_KEY}.
	 */
	private static final String CACHE_VALUE = "Cache";
	
	/**
	 * The counterpart to the {@link #CACHE_VALUE} which points to the cookies'
	 * location.
	 * 
	 * @see #CACHE_VALUE
	 */
	private static final String COOKIES_VALUE = "Cookies";
	
	/**
	 * Index file in the cookie directory.
	 * 
	 * @see #COOKIES_INDEX_NAME_BAK
	 */
	private static final String COOKIES_INDEX_NAME = "index.dat";
	
	/**
	 * Temporary name of {@link #COOKIES_INDEX_NAME} used while deleting it.
	 * 
	 * @see #COOKIES_INDEX_NAME
	 */
	private static final String COOKIES_INDEX_NAME_BAK = "index.dat.bak";
	
	/**
	 * The {@link #USER_PREFERENCE_KEY_MAIN}'s value controlling the tab
	 * process growth.
	 * 
	 * @see #getUserPreferencesForRecording
	 */
	private static final String USER_PREFERENCES_TAB_PROC_GROWTH = "TabProcGrowth";
	
	private static final long serialVersionUID = -406616099049617481L;
	
	/**
	 * The set is filled once in the static block and only read afterward.
	 */
	private static final Set<String> NATIVE_IE_RENDERER_MIME_TYPES = new HashSet<String>(15);
	
	static {
		NATIVE_IE_RENDERER_MIME_TYPES.add("application/javascript");
		NATIVE_IE_RENDERER_MIME_TYPES.add("application/x-javascript");
		NATIVE_IE_RENDERER_MIME_TYPES.add("text/css");
		NATIVE_IE_RENDERER_MIME_TYPES.add("text/html");
		NATIVE_IE_RENDERER_MIME_TYPES.add("text/javascript");
		NATIVE_IE_RENDERER_MIME_TYPES.add("text/xml");
		NATIVE_IE_RENDERER_MIME_TYPES.add("image/gif");
		NATIVE_IE_RENDERER_MIME_TYPES.add("image/jpeg");
		NATIVE_IE_RENDERER_MIME_TYPES.add("image/pjpeg");
		NATIVE_IE_RENDERER_MIME_TYPES.add("image/png");
	}
	
	/**
	 * Returns whether a MIME type is known to be rendered natively by IE.
	 * 
	 * @param type Resource MIME type to query.
	 * @return <code>true</code> if that type is in the known list.
	 */
	public static boolean isIeNativeRenderableMimeType(String type) {
		// The match is exact and case-sensitive; for example, "Text/HTML" is not found, while a
		// null type just returns false.
		return NATIVE_IE_RENDERER_MIME_TYPES.contains(type);
	}
	
}
