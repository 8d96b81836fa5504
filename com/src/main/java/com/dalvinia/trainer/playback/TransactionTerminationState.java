package com.dalvinia.trainer.playback;

import com.dalvinia.net.ClientConnectionAbandonedError;

/**
 * An enumration that classifies the state in which we terminated a transaction
 * in a VU.  We can terminate a transaction normally, fail to terminate normally,
 * or we can terminate a transaction because the client closed on us.
 *
 */
public enum TransactionTerminationState
{
	/** the transaction terminated normally */
	SUCCESS,
	
	/** the transaction failed */
	FAILURE,
	
	/** the transaction was terminated because the client closed on us */
	ABANDONED;
	
	/**
	 * Classifies the given error into a TransactionTerminationState
	 * @param e the error to classify
	 * @return A TransactionTerminationState corresponding to the given error.
	 */
	public static TransactionTerminationState classify(com.aldelix.util.Error e) {
		// A null error means nothing went wrong, so it counts as success.
		if (e == null) {
			return SUCCESS;
		}
		// This is tested before the default case so that a client closing the connection is not
		// counted as a failure.
		if (e instanceof ClientConnectionAbandonedError) {
			return ABANDONED;
		}
		return FAILURE;
	}
}
