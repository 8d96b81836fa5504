/*
 * Holds the failure description given at construction and returns it unchanged, so subclasses only
 * need to implement verify().
 */
package com.dalvinia.realbrowsers.model.verifiers;

public abstract class BaseVerifier implements Verifier
{
	protected BaseVerifier( String description_of_failure )
	{
		_failure_description = description_of_failure;
	}
	
	@Override
	public String getFailureDescription()
	{
		return _failure_description;
	}
	
	private String _failure_description;
	
}
