/*
 * Holds the per-run browser settings: replay mode, recording extension path, user profile folder
 * and downloads folder, each null until set.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.dalvinia.net.http.ReplayMode;

import java.io.File;

public class BrowserContext {

	public File getUserProfileLocation() {
		return _profile_location;
	}
	public void setUserProfileLocation(File userProfileLocation) {
		_profile_location = userProfileLocation;
	}
	public ReplayMode getReplayMode() {
		return _replay_mode;
	}
	public void setReplayMode(ReplayMode replayMode) {
		_replay_mode = replayMode;
	}
	public String getRecordingExtensionPath() {
		return _recording_extension_path;
	}
	public void setRecordingExtensionPath(String path) {
		_recording_extension_path = path;
	}
	public void setDownloadLocation(File downloadsFolder) {
		_downloads_folder = downloadsFolder;
	}
	public File getDownloadsFolder() {
		return _downloads_folder;
	}

	private ReplayMode _replay_mode;
	private String _recording_extension_path;
	/**
	 * ChromeBrowserInstance uses this folder for --user-data-dir and as the home of
	 * chromedriver.log and chrome_debug.log.
	 */
	private File _profile_location;
	// Location for downloaded files, for browsers that support setting one.
	private File _downloads_folder;
}
