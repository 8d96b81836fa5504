package com.dalvinia.net.http.server.proxy;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Manages a list of domains and full URLs that should be
 * blocked from entering the cache as well as URLs whose
 * requests should be dropped.
 */
public class GlobalBlockList 
{
	public static final String BLOCK_VALUE      = "BLOCK";
	public static final String DROP_VALUE       = "DROP";
	public static final String DOMAIN_FILE_NAME = "domainblock.cfg";
	public static final String URL_FILE_NAME    = "urlblock.cfg";
	public static final String DROP_FILE_NAME   = "urldrop.cfg";
	
	/**
	 * Recognizes domains marked as blocked in the domain block list.
	 * 
	 * @return {@link HostPassThroughIntercept.Rule} 
	 *         implementation using the GlobalBlockList Domain block list
	 */
	public HostPassThroughIntercept.Rule denyDomains()
	{
		return new HostPassThroughIntercept.Rule()
		{
			public boolean recognize(String hostname) 
			{
				// The lookup is exact; parent domains are tried by
				// HostPassThroughIntercept.recognizeDomain.
				String value = _domain_list.getProperty(hostname);
				// Only the value BLOCK counts; a key with any other value is not blocked.
				return GlobalBlockList.BLOCK_VALUE.equals(value);
			}
		};
	}

	/**
	 * Recognizes URLs marked as blocked in the URL block list.
	 * 
	 * @return {@link HostPassThroughIntercept.Rule}
	 *         implementation using the GlobalBlockList URL block list.
	 */
	public HostPassThroughIntercept.Rule denyURLs()
	{
		return new HostPassThroughIntercept.Rule()
		{
			public boolean recognize(String hostname) 
			{
				String value = _url_list.getProperty(hostname);
				return GlobalBlockList.BLOCK_VALUE.equals(value);
			}
		};
	}
	
	/**
	 * Recognizes URLs marked for dropping in the URL drop list.
	 * 
	 * @return {@link HostPassThroughIntercept.Rule}
	 *         implementation using the GlobalBlockList URL drop list.
	 */
	public HostPassThroughIntercept.Rule dropURLs()
	{
		return new HostPassThroughIntercept.Rule()
		{
			public boolean recognize(String url) 
			{
				// Only the value DROP counts as a drop entry.
				String value = _drop_list.getProperty(url);
				return GlobalBlockList.DROP_VALUE.equals(value);
			}
		};
	}

	/**
	 * Returns the live list, so changes made through it show up in the rules and in later saves.
	 */
	public Properties getURLList() { return _url_list; }
	
	public Properties getDomainList() { return _domain_list; }
	
	/**
	 * Loads the values for the block and drop lists, replacing
	 * any existing data.
	 */
	public synchronized void loadFromFile()
	{
		// Each list is cleared first so entries removed from the file do not remain, and a failed
		// or missing file leaves that list empty.
		_domain_list.clear();
		// Each list loads in its own try, so a failure in one does not stop the others.
		try {
			URL domains = _domain_list_file.getSource();
			if (domains != null) {
				InputStream is = domains.openStream();
				_domain_list.load(is);
				// The stream is not closed if load throws.
				is.close();
			} else {
				Debug.log.out("Domain block list file not present");
			}
		} catch (Exception e) {
			Debug.log.out("Error loading domain block list", e);
		}
		
		_url_list.clear();
		try {
			URL urls = _url_list_file.getSource();
			if (urls != null) {
				InputStream is = urls.openStream();
				_url_list.load(is);
				is.close();
			} else {
				Debug.log.out("URL block list file not present");
			}
		} catch (Exception e) {
			Debug.log.out("Error loading URL block list", e);
		}

		_drop_list.clear();
		try {
			URL drops = _drop_list_file.getSource();
			if (drops != null) {
				InputStream is = drops.openStream();
				_drop_list.load(is);
				is.close();
			} else {
				Debug.log.out("URL drop list file not present");
			}
		} catch (Exception e) {
			Debug.log.out("Error loading URL drop list", e);
		}
	}
	
	/** Adds the specified domain to the list, replacing any existing value. */
	public void blockDomain(String domain)
	{
		block(_domain_list, domain);
	}
	
	/**
	 * Synchronized on this instance so blocking does not mix with a reload or save.
	 */
	private synchronized void block(Properties list, String key)
	{
		list.put(key, BLOCK_VALUE);
	}
	
	/** Adds the specified URL to the list, replacing any existing value. */
	public void blockUrl(String url)
	{
		block(_url_list, url);
	}
	
	/** Writes out the current domain list to a file. */
	public synchronized void saveDomainList() throws IOException
	{
		// Only the domain and URL lists can be saved; the drop list is only read.
		OutputStream os = new FileOutputStream(_domain_list_file.getDestination());
		_domain_list.store(os, null);
		os.close();
	}

	/** Writes out the current URL list to a file. */
	public synchronized void saveUrlList() throws IOException
	{
		OutputStream os = new FileOutputStream(_url_list_file.getDestination());
		_url_list.store(os, null);
		os.close();
	}
	
	/** Deletes the saved block and drop lists and reloads them. */
	public synchronized void revertToDefaults() 
	{
		// Deleting the saved copies lets loadFromFile pick up whatever source PreferenceFile falls
		// back to.
		_domain_list_file.getDestination().delete();
		_url_list_file.getDestination().delete();
		_drop_list_file.getDestination().delete();
		loadFromFile();
	}
	
	/**
	 * Synchronized on the class so only one instance is created and loaded.
	 */
	public synchronized static GlobalBlockList getInstance() 
	{
		if (_instance == null) 
		{
			_instance = new GlobalBlockList();
			_instance.loadFromFile();
		}

		return _instance;
	}
	
	private GlobalBlockList() {}
	
	private static GlobalBlockList _instance;
	
	/** 
	 * Creates a non-singleton version of the GlobalBlockList.
	 * For test use only.
	 */	
	public static GlobalBlockList createUnitTestInstance()
	{
		// Not loaded from file, so all lists start empty until loadFromFile is called.
		return new GlobalBlockList();
	}
	
	private final Properties     _domain_list = new Properties();
	private final PreferenceFile _domain_list_file = new PreferenceFile(DOMAIN_FILE_NAME);
	
	private final Properties     _url_list = new Properties();
	private final PreferenceFile _url_list_file = new PreferenceFile(URL_FILE_NAME);
	
	/** URLs whose requests should be dropped. */
	private final Properties     _drop_list = new Properties();
	private final PreferenceFile _drop_list_file = new PreferenceFile(DROP_FILE_NAME);
}
