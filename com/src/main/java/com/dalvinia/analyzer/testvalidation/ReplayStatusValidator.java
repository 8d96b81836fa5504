/*
 * Checks each transaction of a load profile enumeration by rebuilding its filter map, and turns an
 * InvalidFilterConfiguration into ReplayValidationFailure.
 */
package com.dalvinia.analyzer.testvalidation;

import com.aldelix.trainer.model.LoadProfileEnumerationAdapter;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.InvalidFilterConfiguration;

public class ReplayStatusValidator
	extends LoadProfileEnumerationAdapter
{
	@Override
	public void transaction(HttpTransaction transaction, int exchange_index)
	{
		transaction.resetFilterMap();
		try
		{
			// The returned map is ignored; the call matters only for the exception it may throw.
			transaction.getFilterMap();
		}
		catch( InvalidFilterConfiguration e )
		{
			throw new ReplayValidationFailure(e);
		}
	}
}
