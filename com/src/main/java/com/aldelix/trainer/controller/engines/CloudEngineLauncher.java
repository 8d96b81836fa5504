package com.aldelix.trainer.controller.engines;

import java.util.List;

/**
 * Launches a fixed number of cloud engines, set when the launcher is made.
 */
public abstract class CloudEngineLauncher {

	protected final int _cloud_engine_count;
	
	protected CloudEngineLauncher(int cloud_engine_count)
	{
		_cloud_engine_count = cloud_engine_count;
	}

	// Returns the reasons why the engines cannot be launched.
	public abstract List<String> validateCanLaunchEngines() throws Exception;

	public abstract List<CloudEngineConfiguration> launchEngines() throws Exception;

}
