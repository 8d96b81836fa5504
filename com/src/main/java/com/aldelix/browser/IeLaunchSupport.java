/*
 * Clears Internet Explorer's cache and launches it as an external process. clearCache uses either
 * the WinInet cache API or deletion of the cache directory's files, as chosen by a system
 * property. The factory returns the Vista subclass when running on a VistaSystem and its native
 * library loads; otherwise it returns this base class.
 */
package com.aldelix.browser;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.CodedSystemException;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.VistaSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.win32.WindowsServices;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.windows.inet.InetCache;

import java.io.File;
import java.io.IOException;

public class IeLaunchSupport {

	protected IeLaunchSupport(InternetExplorer ie) {
		if (ie == null) {
			throw new NullPointerException();
		}
		_ie = ie;
	}

	/**
	 * A CodedSystemException is logged and not rethrown, so clearing goes on even if incomplete;
	 * the exception itself is logged only when DEBUG_CACHE_CLEARING is set.
	 */
	protected void wipeInetCache() {
		try {
			InetCache.clearCache(null, 65537);
		} catch (CodedSystemException cse) {
			//incomplete clearing is only reported in detail when debugging cache clearing
			if (DEBUG_CACHE_CLEARING) {
				Debug.log.out("InternetExplorer.clearCache() cache clearing incomplete", cse);
			} else {
				Debug.log.out("InternetExplorer.clearCache() cache clearing incomplete");
			}
		}
	}

	/**
	 * A missing cache directory is skipped, and any failure while deleting is logged and
	 * swallowed.
	 */
	private void removeCacheFiles() {
		try {
			File cachePath = new File(_ie.getCacheDirectoryName());

			if (cachePath.exists()) {
				FileUtilities.deleteDirectoryContents(cachePath);
			}
		} catch (Exception e) {
			Debug.log.out("InternetExplorer.clearCache() - ", e);

		}
	}

	public void clearCache() {

		if (SystemProperties.getInstance().willUseWinInetCacheExtensions()) {
			WindowsServices.winInit();
			wipeInetCache();
		} else {
			removeCacheFiles();
		}

	}

	public Process launch(String autoBahnUrl, BrowserLaunchContext context) throws IOException {

		return Browser.launchExternalProcess(_ie, autoBahnUrl, context);
	}

	/**
	 * The subclass constructor loads a native library, so an UnsatisfiedLinkError there falls back
	 * to the default launcher instead of failing.
	 */
	public static IeLaunchSupport createLaunchSupport(InternetExplorer ie) {

		if (SystemFactory.getInstance().getSystem() instanceof VistaSystem) {
			try {
				return new IePmLaunchSupport(ie);
			} catch (UnsatisfiedLinkError ule) {
				Debug.log.out("IeLaunchSupport - unable to load Vista modules, using default behavior");
			}
		}

		return new IeLaunchSupport(ie);
	}

	protected final InternetExplorer _ie;
	public static boolean DEBUG_CACHE_CLEARING = DebugProperties.getDebugState("InternetExplorer.debug_cache_clearing");

}
