package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.realbrowsers.model.browsers.firefox.FirefoxResourceManager;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;

/**
 * Base manager with no-op hooks; Chrome and Firefox get their own subclasses, all other browsers use this one.
 */
public class BrowserResourceManager {
	/**
	 * Throws NullPointerException if the specification has no type.
	 */
	public static BrowserResourceManager create(BrowserSpecification browserSpecification, BrowserContext context) {
		if (browserSpecification.getType().equals(BrowserType.Chrome)) {
			return new ChromeResourceManager(context);
		} else if (browserSpecification.getType().equals(BrowserType.Firefox)) {
			return new FirefoxResourceManager(context);
		} else {
			return new BrowserResourceManager();
		}
	}

	public void initializeVUResources() throws IOException { }

	// Clean up any resources that are allocated per execution.
	public void cleanupTestcaseResources() { }

	public void cleanupVUResources() { }
	
	// Remove a folder, if it exists, and log if it cannot be removed.
	protected void removeFolder(File folder) {
		// A null or missing folder is ignored, so it is safe to call repeatedly.
		if (folder != null && folder.exists()) {
			long start_time = System.currentTimeMillis();
			if (!FileUtilities.deleteDirectoryAndContents(folder)) {
				Debug.log.out("ChromeResourceManager.cleanupVUResources() - Unable to remove user profile folder");
			} else if (_debug_metrics) {
				Debug.log.out("ChromeResourceManager.cleanupVUResources() - deleted profile folder (" + folder.getName() + ") in " + DateUtil.toElapsedTimeString(System.currentTimeMillis() - start_time, 2));
			}
		}
	}
	
	protected static boolean _debug_metrics = DebugProperties.getDebugState("ChromeResourceManager.metrics");

}
