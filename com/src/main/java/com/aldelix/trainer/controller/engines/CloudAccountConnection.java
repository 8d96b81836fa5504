/*
 * Wraps one cloud account configuration as the base for provider-specific connections that list
 * launch recipes and create engine groups. Two connections are equal when they have the same
 * concrete class and accounts with the same internal id, and hashCode mixes those same two parts.
 */
package com.aldelix.trainer.controller.engines;

import java.util.Collection;

public abstract class CloudAccountConnection<EC extends CloudEngineConfiguration> {

	protected final CloudAccountConfiguration _account;
	
	public CloudAccountConnection(CloudAccountConfiguration account) {
		// Rejecting null here lets equals, hashCode and toString use the account without checks.
		if (account == null) {
			throw new NullPointerException("account");
		}
		_account = account;
	}

	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		} else if (object == this) {
			return true;
		} else if (object.getClass() == this.getClass()) {
			CloudAccountConnection<?> other = (CloudAccountConnection<?>) object;
			return _account.equals(other._account);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() ^ _account.hashCode();
	}

	@Override
	public String toString() {
		return _account.toString();
	}

	public CloudAccountConfiguration getAccount() {
		return _account;
	}

	public abstract Collection<? extends CloudMachineLaunchRecipe> getCloudLaunchRecipes() throws Exception;

	// Create a new engine group object for this account.
	public abstract CloudEngineGroup<EC> createNewEngineGroup(); 
	
}
