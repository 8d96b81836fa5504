/*
 * Keeps one static logger for cloud account activity, a console logger from class load until
 * replaced. setLogger timestamps each line and announces the switch on both the old and the new
 * logger; initLogFolder swaps in a file logger writing CloudAccounts.log in the given folder
 * without console echo.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.util.ConsoleLogger;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.Logger;

import java.io.File;
import java.text.SimpleDateFormat;

public class CloudAccounts {

	public static final String CLOUD_LOG_FILENAME = "CloudAccounts.log";
	
	public static Logger log;
	
	static {
		setLogger(new ConsoleLogger());
	}
	

	public static void setLogger(Logger logger) {
		logger.setShowTime(true);
		logger.setTimeFormat( new SimpleDateFormat( "[yyyy.MM.dd 'at' HH:mm:ss.SSS] " ) );

		String msg = "Starting Cloud Account logger: " + logger + ".";
		if (CloudAccounts.log != null) {
			CloudAccounts.log.out("Switching to logger: " + logger);
			msg += "\n (switched from " + CloudAccounts.log + ")";
		}
		CloudAccounts.log = logger;
		CloudAccounts.log.out(msg);
	}

	public static void initLogFolder(File log_folder) {
		FileAndConsoleLogger logger = new FileAndConsoleLogger(new File(log_folder, CLOUD_LOG_FILENAME), false);	
		logger.setEchoToConsole(false);
		setLogger(logger);
	}
}
