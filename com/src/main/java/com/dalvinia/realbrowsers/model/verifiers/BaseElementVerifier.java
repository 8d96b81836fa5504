/*
 * Base for element-based verifiers: it passes the failure text up to BaseVerifier and keeps the
 * locator that subclasses resolve.
 */
package com.dalvinia.realbrowsers.model.verifiers;

import com.dalvinia.realbrowsers.model.locators.ElementLocator;

public abstract class BaseElementVerifier extends BaseVerifier
{
	public BaseElementVerifier( String description_of_failure, ElementLocator locator_ )
	{
		super(description_of_failure);
		_locator = locator_;
	}

	protected ElementLocator _locator;
	
}
