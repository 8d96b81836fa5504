package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;

/**
 * Waits for launched cloud engines to connect.
 */
public interface CloudEngineConnectionMonitor
{
	/**
	 * Registers a cloud engine whose automatic connection is pending; the monitor counts it as
	 * outstanding until it connects, fails or is removed.
	 */
	void registerPendingCloudEngineConnection(CloudEngineConfiguration engine);
}
