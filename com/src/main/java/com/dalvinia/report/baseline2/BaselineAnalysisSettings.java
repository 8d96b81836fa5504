package com.dalvinia.report.baseline2;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.report.baseline.NetworkSpeedEstimator;
import com.dalvinia.util.PropertyMap;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Stores the settings as key/value properties, saved to FILENAME in the preferences directory.
 */
public class BaselineAnalysisSettings extends PropertyMap {

	public static BaselineAnalysisSettings DEFAULT_SETTINGS = null;
	
	/**
	 * Returns the default, globally shared instance of BaselineAnalysisSettings object.
	 */
	public static BaselineAnalysisSettings getDefaultSettings() {
		// Built once on first call and cached; later calls return the same instance, so edits to
		// it are seen by every caller.
		if(DEFAULT_SETTINGS!=null) {
			return DEFAULT_SETTINGS;
		}
		
		// try to load it ...
		File f = new File(SystemProperties.getPreferencesFileLocation(), FILENAME);
		
		BaselineAnalysisSettings s = new BaselineAnalysisSettings();
		if(f.exists()) {
			// If the file cannot be read, the error is only logged and the settings start empty,
			// so every getter falls back to its default.
			try {
				s.load(f);
			} catch (IOException ex) {
				Debug.log.out("LoadtestAnalysisSettings.getDefaultSettings()", ex);
			}
		} else {
			// A missing file still records its path as the source, so the settings know where they
			// belong.
			s.setSourceFile(f);
		}

		// ok..
		DEFAULT_SETTINGS = s;
		
		return DEFAULT_SETTINGS;
	}

	/**
	 * Sets the new instance as the default
	 * @param s
	 */
	public static void saveAsDefault(BaselineAnalysisSettings s) {
		// resolve target file ..

		File f = new File(SystemProperties.getPreferencesFileLocation(), FILENAME);
		
		try {
			// A failed save is only logged; the instance still becomes the default in memory, even
			// though the file may not hold it.
			s.save(f, BaselineAnalysisSettings.class.getSimpleName());
		} catch (IOException ex) {
			Debug.log.out("LoadtestAnalysisSettings.saveAsDefault()", ex);
		}
		
		s.setSourceFile(f); 
		
		DEFAULT_SETTINGS = s;
	}
	
	
	// default filename (no dir)
	public static final String FILENAME = "BaselineAnalysisSettings.properties";
	
	// ----------------- Constructor ---------------------------
	
	/**
	 * Instantiates a new instance
	 */
	public BaselineAnalysisSettings() {
		super();
	}
	
	/**
	 * Instantiates a new instance from specified original instance (copy constructor)
	 * @param s
	 */
	public BaselineAnalysisSettings(final BaselineAnalysisSettings s) {
		super(s);
	}
	
	// -------------------- Keys ---------------------
	
	private final static String NUM_BANDWIDTH_MARKERS = "bandwidth.markers";
	private final static String RECORDING_BANDWIDTH = "bandwidth.recording";
	
	/**
	 * Returns number of bandwidth marker lines to be shown on a chart
	 * when rendering bandwidth requirements. 
	 * @return number of expected lines
	 */
	public int getNumberBandwidthMarkers() {
		// Defaults to 3 marker lines when the key is absent.
		return this.getInt(NUM_BANDWIDTH_MARKERS, 3);
	}
	
	/**
	 * Sets a new value of number of bandwidth marker lines to be shown on a chart
	 * when rendering bandwidth requirements. 
	 * @param val - number of expected lines
	 */
	public void setNumberBandwidthMarkers(int val) {
		this.setInt(NUM_BANDWIDTH_MARKERS, val);
	}
	
	/**
	 * Returns the bandwidth setting used by the agent to stabilize network conditions while recording.
	 * If not configured explicitly, method estimates the bandwidth from the profile.
	 * 
	 * @param profile - optional, required if the agent setting wasn't explicitly configured. 
	 * 
	 * @return bandwidth setting
	 */
	public NetworkSpeedSetting getRecordingBandwidth(LoadProfile profile) {
		try {
			// This getInt overload throws NoSuchElementException when the key is absent, and that
			// is how the code falls back to estimating.
			int value = this.getInt(RECORDING_BANDWIDTH);
			return NetworkSpeedSettingManager.getInstance().getSettingForValue(value);
		} catch(NoSuchElementException e) {}	
		
		// Without a configured value or a profile there is nothing to estimate from, so Fast
		// Ethernet is used.
		if(profile==null) {
			return NetworkSpeedSettingManager.FAST_ETHERNET_SPEED;
		}
		
		// operation
		NetworkSpeedEstimator estimator = new NetworkSpeedEstimator(profile);
		return estimator.getEstimatedNetworkSpeed();
	}
	
	/**
	 * Sets the bandwidth setting used by the agent to stabilize network conitions while recording, in bits/sec.
	 * @param s
	 */
	public void setRecordingBandwidth(NetworkSpeedSetting s) {
		// Stores the speed's download bits per second, the same int that getRecordingBandwidth
		// maps back to a setting.
		this.setInt(RECORDING_BANDWIDTH, s.getOldDownloadSpeedBitsPerSec());
	}
	
	// ----------------- Implementation --------------------
	
    /** Serial version UID - never change unless the internal (private) data format changes drastically! */
    static final long serialVersionUID = 8468393592594017506L;
}
