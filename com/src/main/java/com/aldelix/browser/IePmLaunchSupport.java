/*
 * Extends the IE launcher for Vista with a native launch path and an extra cache-wiping step. The
 * constructor loads the IePmSupport library, and the factory in IeLaunchSupport catches a failed
 * load. launch picks the native launcher or the inherited one per call. Cache wiping runs the
 * WinInet clear and then an external wiper executable, whose location is resolved lazily and
 * stored statically.
 */
package com.aldelix.browser;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.util.Version;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

public class IePmLaunchSupport extends IeLaunchSupport {

	IePmLaunchSupport(InternetExplorer ie) {
		super(ie);
		System.loadLibrary("IePmSupport");
	}

	private native Process launchPm(String autoBahnUrl) throws IOException;

	/**
	 * Checks are made in order. Any context other than EXTERNAL_RECORDING_WINDOW returns false. A
	 * non-null property override decides next. Otherwise the launch version is compared with 8, so
	 * version 7 gives true and 8 gives false. A lookup error gives false.
	 */
	private boolean usePmLaunch(BrowserLaunchContext context) {

		if (context != BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW) {
			return false;
		}

		Boolean overridden = SystemProperties.getInstance().willUseIePmApis();

		if (overridden != null) {
			return overridden;
		}

		try {
			return _ie.getLaunchVersion().compareTo(new Version(Integer.valueOf(8))) < 0;
		} catch (Exception e) {
			Debug.log.out("IePmLaunchSupport - unable to lookup system settings for IE PM support", e);
			return false;
		}
	}

	@Override
	public Process launch(String autoBahnUrl, BrowserLaunchContext context) throws IOException {

		Process browserProcess;

		if (usePmLaunch(context)) {
			browserProcess = launchPm(autoBahnUrl);
		} else {
			browserProcess = super.launch(autoBahnUrl, context);
		}
		return browserProcess;
	}

	/**
	 * Runs the wiper with /low /quiet and merges stderr into stdout. Its output is copied to
	 * System.out in the background so a full pipe cannot block waitFor. Returns true only for exit
	 * code 0, and false when the executable is missing or launching fails.
	 */
	private static boolean launchWiperProcess() {

		boolean success = false;
		try {
			File wiperTool = getWiperLocation();

			if (!wiperTool.exists()) {
				Debug.log.out("IePmLaunchSupport - could not find wiper process at " + wiperTool);
				return false;
			}

			ProcessBuilder wiper = new ProcessBuilder(wiperTool.getAbsolutePath(), "/low", "/quiet");

			wiper.redirectErrorStream(true);

			Process proc = wiper.start();

			StreamUtils.asyncTransfer(proc.getInputStream(), System.out, 0x40, false);

			int exitCode = proc.waitFor();

			if (exitCode != 0) {
				Debug.log.out("IePmLaunchSupport - wiper exited with error code " + exitCode);
			}

			success = exitCode == 0;

		} catch (Exception e) {
			Debug.log.out("IePmLaunchSupport - error launching cache wiper", e);
		}

		return success;

	}

	/**
	 * The inherited WinInet clear runs first, and the external wiper runs after it.
	 */
	@Override
	protected void wipeInetCache() {
		super.wipeInetCache();
		launchWiperProcess();
	}

	/**
	 * File(URI) accepts only a file: URI, so a resource packed inside a jar cannot be used as the
	 * wiper location.
	 */
	public static void setWiperLocation(URL wiperUrl) throws URISyntaxException {
		setWiperLocation(new File(wiperUrl.toURI()));
	}

	public static synchronized void setWiperLocation(File location) {
		WIPER = location;
	}

	/**
	 * On first use, the wiper is looked up as InetWipe.exe next to this class on the class path.
	 * An explicit setWiperLocation made earlier takes precedence.
	 */
	private static synchronized File getWiperLocation() throws URISyntaxException {

		if (WIPER == null) {
			setWiperLocation(IePmLaunchSupport.class.getResource(WIPER_EXE_NAME));
		}

		return WIPER;
	}

	private static File WIPER = null;

	public static final String WIPER_EXE_NAME = "InetWipe.exe";
}
