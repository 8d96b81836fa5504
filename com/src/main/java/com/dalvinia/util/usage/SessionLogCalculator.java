package com.dalvinia.util.usage;

import java.io.Serializable;

/**
 * Performs a calculation on a SessionLog and stores the results.
 */
public interface SessionLogCalculator extends Serializable
{

	/**
	 * Called once for each log that passed validation and the filter.
	 */
	public void processLog( SessionLog analyzed_log );

}
