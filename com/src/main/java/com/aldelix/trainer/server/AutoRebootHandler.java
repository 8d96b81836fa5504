/*
 * Reboots the host when the agent asks for a restart: it gets the platform's shutdown request,
 * marks it as a restart and submits it, and logs instead when the platform has no such request or
 * submission throws an IOException.
 */
package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.process.CommandLineFunction;

import java.io.IOException;

/**
 * This class handles scheduling automatic system reboots (by executing some
 * system command).
 */
class AutoRebootHandler extends AgentApplication.RestartHandler
{
	@Override
	protected void scheduleRestartNow()
	{
		final iSystem system = SystemFactory.getInstance().getSystem();
		final ShutdownRequest request = system.createShutdownRequest();
		if (request == null)
		{
			Debug.log.out("AutoRebootHandler.scheduleRestartNow - reboot not supported on current platform");
			return;
		}
		request.setRestart(true);
		try
		{
			final CommandLineFunction.CommandLineResult result = request.submit();
			if (result.getExitCode() != 0)
			{
				// A non-zero exit code counts as failure, so the result's failure is thrown rather
				// than returning normally.
				throw result.toFailure();
			}
		}
		catch (IOException e)
		{
			Debug.log.out("AutoRebootHandler - error executing autoreboot:", e);
		}
	}
}
