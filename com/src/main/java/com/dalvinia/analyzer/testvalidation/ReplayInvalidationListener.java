/*
 * Turns each reported replay condition failure into a thrown ReplayValidationFailure.
 */
package com.dalvinia.analyzer.testvalidation;

public class ReplayInvalidationListener
{

	public void replayConditionFailed(String e)
	{
		throw new ReplayValidationFailure(e);
	}

}
