package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.trainer.model.SystemProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Identify a supported browser.
 */
public class BrowserSpecification implements Serializable {

	/**
	 * Keeps only the browser's type; two specifications with the same type compare equal.
	 */
	public BrowserSpecification(Browser browser) {
		_type = browser.getType();
	}
	
	public BrowserSpecification(BrowserType type) {
		_type = type;
	}
	
	public BrowserType getType() {
		return _type;
	}
	
	// Locate the configured browser of the specified type.
	public Browser findSpecifiedBrowser() {
		for (Browser browser : BrowserConfigurationManager.getInstance().getBrowsers()) {
			if (browser.getType() != null && browser.getType().equals(_type)) return browser;
		}
		return null;
	}
	
	public String getDescription() {
		return _type.getDescription();
	}

	// Determine whether a specification required by a script can be satisfied by this browser (e.g. IE can replay anything that
	// requires IE but only anything that requires IE).
	public boolean isSatisfiedBy(BrowserSpecification specification) {
		return _type.equals(specification._type);
	}
	
	public boolean equals(Object o) {
		if (!(o instanceof BrowserSpecification)) return false;
		BrowserSpecification obj = (BrowserSpecification) o;
		return _type.equals(obj._type);
	}
	
	public int hashCode() {
		// Mixing in the class hash keeps the value apart from a plain BrowserType hash.
		return _type.hashCode() ^ getClass().hashCode();
	}
	
	// Get all browsers that can be specified for testcases, scenario, etc.
	public static List<BrowserSpecification> getAvailableBrowserSpecifications() {
		List<BrowserSpecification> result = new ArrayList<BrowserSpecification>();
		SystemProperties system = SystemProperties.getInstance();
		if (system.enableAllRealBrowsers()) {
			for (BrowserType type : BrowserType.values()) {
				result.add(new BrowserSpecification(type));
			}
		} else {
			result.add(new BrowserSpecification(BrowserType.Chrome));
		}
		return result;
	}

	private final BrowserType _type;
	
	private static final long serialVersionUID = 4289908260317523921L;
}
