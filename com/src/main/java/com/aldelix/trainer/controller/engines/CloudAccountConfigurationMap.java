/*
 * Holds the account configurations read from storage at load time and finds, in their stored
 * order, the first one belonging to a given datacenter, or null when none does; the datacenter
 * argument must not be null.
 */
package com.aldelix.trainer.controller.engines;

import java.util.List;

public class CloudAccountConfigurationMap {
	
	private final List<CloudAccountConfiguration> _configurations;
	
	private CloudAccountConfigurationMap(List<CloudAccountConfiguration> configurations) {
		_configurations = configurations;
	}

	public static CloudAccountConfigurationMap loadConfiguredAccounts() {
		List<CloudAccountConfiguration> configurations = CloudAccountConfiguration.readConfigurations();
		return new CloudAccountConfigurationMap(configurations);
	}

	public CloudAccountConfiguration getFirstConfiguration(CloudDatacenter cloud_datacenter) {
		for (CloudAccountConfiguration account : _configurations) {
			if (cloud_datacenter.equals(account.getDatacenter())) {
				return account;
			}
		}
		return null;
	}
	
}
