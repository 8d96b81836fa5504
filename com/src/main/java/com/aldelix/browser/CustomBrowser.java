/*
 * Describes a browser defined only by a name and launch command, with no version, which cannot
 * clear cache or cookies. The static factory creates and flags entries found automatically.
 */
package com.aldelix.browser;

public class CustomBrowser extends Browser {

	public CustomBrowser(String name, String command) {
		super(name, null, command);
	}

	@Override
	public void clearCache() {
	}

	@Override
	public void clearCookies() {
	}

	@Override
	public String getDescription() {
		return getName();
	}

	/**
	 * An autodiscovered entry uses system settings and keeps recording after its process exits.
	 */
	public static Browser newAutodiscoveredBrowser(String name, String command) {
		CustomBrowser result = new CustomBrowser(name, command);
		result._autodiscovered = true;
		result.setUseSystemSettings(true);
		result.setContinueRecordingAfterProcessExit(true);
		return result;
	}

	@Override
	public boolean isAutoDiscovered() {
		return _autodiscovered;
	}

	private boolean _autodiscovered = false;

	private static final long serialVersionUID = -2558778899652369212L;

}
