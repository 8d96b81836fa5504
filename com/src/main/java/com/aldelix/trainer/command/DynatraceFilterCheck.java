/*
 * Finds whether a test case, or a single transaction, carries a filter that adds the Dynatrace
 * header, and which username source that filter uses. The test-case methods build a private
 * instance and walk every transaction of the test case through TestCaseEnumerator. They then read
 * the flag or the source that the walk left behind.
 */
package com.aldelix.trainer.command;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.AddDynatraceHeaderFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;

public class DynatraceFilterCheck extends TestCaseEnumerationAdapter
{
	public static boolean hasDynatraceFilter(HttpTransaction aTransaction)
	{
		AddDynatraceHeaderFilter dtf = getDynatraceFilter(aTransaction);
		if(dtf == null)
			return false;
		return true;
	}
	
	public static AddDynatraceHeaderFilter getDynatraceFilter(HttpTransaction aTransaction)
	{
		HttpFilterList filters = aTransaction.getFilters();
		return filters.findDynatraceHeaderFilter();
	}
	
	/**
	 * Returns the username source of the first matching filter found, or null when no transaction
	 * has one.
	 */
	public static VUStateDataSource getDynatraceFilterSource(HTTPTestCase aTestcase)
	{
		DynatraceFilterCheck dtc = new DynatraceFilterCheck();

		TestCaseEnumerator tce = new TestCaseEnumerator(aTestcase, dtc);
		tce.enumerate();
      return dtc._source;
	}
	
	public static boolean hasDynatraceFilter(HTTPTestCase aTestcase)
	{
		DynatraceFilterCheck dtc = new DynatraceFilterCheck();

		TestCaseEnumerator tce = new TestCaseEnumerator(aTestcase, dtc);
		tce.enumerate();
		return dtc._has_dynatrace_headers;
	}

	private DynatraceFilterCheck()
	{
	}

	@Override
	public void transaction(HttpTransaction aTrans, int aNdx) throws RuntimeException
	{
		// Once a filter is found, later transactions are ignored, so the flag and source stay
		// those of the first match while enumeration runs on.
		if(_has_dynatrace_headers)
			return; //short circuit
		
		AddDynatraceHeaderFilter dtf = getDynatraceFilter(aTrans);
		if(dtf != null)
		{
			_has_dynatrace_headers = true;
			_source = dtf.getUsernameSource();
		}
		return;
	}
	
	private boolean _has_dynatrace_headers = false;
	private VUStateDataSource _source = null;
}
