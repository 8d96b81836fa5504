package com.dalvinia.trainer.playback;

import java.io.Serializable;

/**
 * An implementation of SslConnectionPreferences that can be persisted or marshalled.
 * 
 */
public class SavedSslConnectionPreferences implements SslConnectionPreferences, Serializable {
	
	private String _protocol; // the protocol in use by this preference.
	
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an SavedSslConnectionPreferences object with the default properties.
	 */
	public SavedSslConnectionPreferences() {
		this(SslConnectionPreferences.DEFAULT_CONNECTION_PREFERENCES);
	}
	
	/**
	 * Constructs an SavedSslConnectionPreferences object with the given properties.
	 * @param preferences the properties for which to construct the new object.
	 */
	public SavedSslConnectionPreferences(final SslConnectionPreferences preferences) {
		// Only the current protocol value is copied. A source that reads it from system properties
		// is sampled once, and a null value throws here.
		setProtocol(preferences.getProtocol());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getProtocol() {
		return _protocol;
	}

	/**
	 * Sets the SSL protocol used by this preference.
	 * @param protocol the SSL protocol used by this preference.
	 * @throws NullPointerException if the given protocol is null.
	 */
	public void setProtocol(final String protocol) {
		// Rejecting null keeps getProtocol non-null for every instance built by these
		// constructors.
		if (protocol == null) {
			throw new NullPointerException();
		}
		_protocol = protocol;
	}
	
}
