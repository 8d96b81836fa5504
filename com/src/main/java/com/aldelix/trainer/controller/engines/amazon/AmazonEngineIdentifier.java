/*
 * Identifies a cloud engine as one EC2 instance id reached through one connection. Equality and
 * hashing use both fields, so the same id under two connections counts as two engines, and the
 * account is read through the connection.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.model.Instance;
import com.aldelix.trainer.controller.engines.CloudEngineIdentifier;

public class AmazonEngineIdentifier extends CloudEngineIdentifier {
	
	public AmazonEngineIdentifier(Instance instance, AmazonConnection connection) {
		_connection = connection;
		_instance_id = instance.getInstanceId();
	}
	
	public String getInstanceId() {
		return _instance_id;
	}

	public AmazonConnection getConnection() {
		return _connection;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other) {
		// Anything not of this type, including null, is unequal.
		if (!(other instanceof AmazonEngineIdentifier)) return false;
		
		AmazonEngineIdentifier that = (AmazonEngineIdentifier) other;
		return _instance_id.equals(that._instance_id) &&
				_connection.equals(that._connection);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Mixes the class hash with both fields' hashes, so identifiers that are equal also hash
		// alike.
		return getClass().hashCode() ^ 
				_connection.hashCode() ^ 
				_instance_id.hashCode();
	}
	
	/* (non-Javadoc)
	 * @see com.aldelix.trainer.controller.engines.CloudEngineIdentifier#getAccount()
	 */
	@Override
	public AmazonConfiguration getAccount() {
		return _connection.getAccount();
	}

	private final AmazonConnection _connection;
	private final String _instance_id;
}
