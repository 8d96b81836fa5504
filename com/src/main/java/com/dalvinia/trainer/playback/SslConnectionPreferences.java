package com.dalvinia.trainer.playback;

import com.aldelix.trainer.model.SystemProperties;

/**
 * The definition of the connection preferences used for connections over SSL. The main relevant setting defines the SSL protocol used.
 * 
 */
public interface SslConnectionPreferences {
	
	/**
	 * The default connection preferences used by our SSL connections.
	 */
	public static final SslConnectionPreferences DEFAULT_CONNECTION_PREFERENCES = new SslConnectionPreferences() {

		/**
		 * {@inheritDoc}
		 */
		public String getProtocol() {
			// This is the fixed default used when no protocol has been chosen.
			return "TLS";
		}
	};
	
	/**
	 * The connection preferences used during recording.
	 */
	public static final SslConnectionPreferences RECORDING_CONNECTION_PREFERENCES = new SslConnectionPreferences() {

		/**
		 * {@inheritDoc}
		 */
		public String getProtocol() {
			// The property is read on every call, so a changed setting applies on the next call
			// without rebuilding this object.
			return SystemProperties.getInstance().getRecordingSslProtocolPreference();
		}
	};

	/**
	 * Returns the SSL protocol used by this preference.
	 * @return the SSL protocol used by this preference.
	 */
	public String getProtocol();

}
