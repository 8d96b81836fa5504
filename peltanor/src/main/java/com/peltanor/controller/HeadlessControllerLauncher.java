/*
 * Entry point for the headless controller process. It fixes the config location and demo status
 * providers, then starts the web service hub against the UI folder. It then blocks until
 * requestStop wakes it or the wait is interrupted, and exits the JVM. If the UI folder is missing
 * it only logs and returns.
 */
package com.peltanor.controller;

import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.engines.TerminateCloudEnginesOnShutdown;
import com.aldelix.util.Debug;
import com.aldelix.util.FileAndConsoleLogger;
import com.dalvinia.privilege.DemoStatus;
import com.peltanor.wptwebservice.WebServiceHub;

import java.io.File;

public class HeadlessControllerLauncher implements Runnable
{
	public static void main(String[] args)
	{
		fixConfigFileLocation();
		DemoStatus.setDemoStatusProvider(1, DemoStatus.FROM_FILE);
		DemoStatus.setDemoStatusProvider(0, DemoStatus.FROM_DEFAULT);
		LAUNCHER = new HeadlessControllerLauncher();
		Thread launcher_thread = new Thread(LAUNCHER);
		// run() executes on the calling thread, so main blocks here for the launcher's whole
		// lifetime.
		launcher_thread.run();
	}

	public void run()
	{
		Debug.setLogger(new FileAndConsoleLogger());
		/**
		 * force the cloud account logger to be created in the log folder...not the current temp working directory
		 */
		CloudAccounts.initLogFolder(null);
		
		/**
		 * set up the termination on shutdown feature
		 */
		TerminateCloudEnginesOnShutdown.setupShutdownHook();
		
		File ui_folder = new File(SystemProperties.getInstance().getHeadlessControllerUIFolder());
		if (ui_folder.exists() && ui_folder.isDirectory())
		{
			Debug.log.out("HeadlessControllerLauncher.run() - WebControllerUIFolder=" + ui_folder);
			WebServiceHub.start(false,false,true,ui_folder);
			waitForAWhile();
			System.exit(0);
		}
		else
		{
			Debug.log.out("HeadlessController.run() - The WebControllerUI folder does not exist. Cannot start the controller. Expected to find it at " + ui_folder.getAbsolutePath());
		}
	}


	/**
	 * Starts the idle terminator, then waits on this launcher's monitor. That is the monitor
	 * requestStop notifies. A one-second sleep follows before run calls System.exit.
	 */
	private void waitForAWhile()
	{
		IdleControllerTerminator.getInstance().start();
		synchronized(this)
		{
			try
			{
				Debug.log.out("HeadlessController.run() - running");
				this.wait();
			}
			catch (InterruptedException e)
			{
			}
		}
		Debug.log.out("HeadlessController.run() - stopping");
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * wakes up the waiting launcher so that the process exits.
	 */
	public static Boolean requestStop()
	{
		synchronized(LAUNCHER)
		{
			Debug.log.out("HeadlessController.requestStop()");
			LAUNCHER.notify();
		}
		return true;
	}

	/**
	 * Keeps the configured location when it is a directory. Otherwise it switches to
	 * plugins/WpiUtils/config, resolved against the working directory, if that exists.
	 */
	private static void fixConfigFileLocation()
	{
		String config_file_dir = SystemProperties.getConfigFileLocation();
		File location = new File(config_file_dir);
		if (location.isDirectory())
		{
			/**
			 * normal
			 */
			return;
		}
		
		/**
		 * fall back to the config folder under the plugins directory, if present.
		 */
		File wpfl_dev_location = new File("plugins/WpiUtils/config");
		if (wpfl_dev_location.isDirectory())
		{
			SystemProperties.setConfigFileLocation(wpfl_dev_location.getAbsolutePath() + File.separator);
		}
	}

	
	private static HeadlessControllerLauncher	LAUNCHER	= null;

}
