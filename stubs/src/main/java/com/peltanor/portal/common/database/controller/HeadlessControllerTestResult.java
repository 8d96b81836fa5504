/*
 * Stand-in for the portal's client library (com.peltanor.portal.common), which belongs to the
 * separate web portal that headless controllers report to and is served by no registry. Only the
 * members the controller calls; the state of a test run that the controller reports to the
 * portal (sent as JSON by PortalClient).
 */
package com.peltanor.portal.common.database.controller;

public class HeadlessControllerTestResult implements Cloneable
{
	public HeadlessControllerTestResult()
	{
	}

	public long getOrgId()
	{
		return _org_id;
	}

	public HeadlessControllerTestResult setOrgId(long org_id)
	{
		_org_id = org_id;
		return this;
	}

	public long getTestConfigId()
	{
		return _test_config_id;
	}

	public HeadlessControllerTestResult setTestConfigId(long test_config_id)
	{
		_test_config_id = test_config_id;
		return this;
	}

	public String getTemporaryKey()
	{
		return _temporary_key;
	}

	public HeadlessControllerTestResult setTemporaryKey(String temporary_key)
	{
		_temporary_key = temporary_key;
		return this;
	}

	public long getStartingTimestamp()
	{
		return _starting_timestamp;
	}

	public HeadlessControllerTestResult setStartingTimestamp(long timestamp)
	{
		_starting_timestamp = timestamp;
		return this;
	}

	/**
	 * the time of the latest report about this run.
	 */
	public long getOngoingTimestamp()
	{
		return _ongoing_timestamp;
	}

	public HeadlessControllerTestResult touchOngoingTimestamp()
	{
		_ongoing_timestamp = System.currentTimeMillis();
		return this;
	}

	public long getNumberOfUsers()
	{
		return _number_of_users;
	}

	public HeadlessControllerTestResult setNumberOfUsers(long users)
	{
		_number_of_users = users;
		return this;
	}

	public String getRepositoryUrl()
	{
		return _repository_url;
	}

	public HeadlessControllerTestResult setRepositoryUrl(String url)
	{
		_repository_url = url;
		return this;
	}

	public String getReportUrl()
	{
		return _report_url;
	}

	public HeadlessControllerTestResult setReportUrl(String url)
	{
		_report_url = url;
		return this;
	}

	@Override
	public HeadlessControllerTestResult clone()
	{
		try
		{
			return (HeadlessControllerTestResult) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e);
		}
	}

	private long _org_id;
	private long _test_config_id;
	private String _temporary_key;
	private long _starting_timestamp;
	private long _ongoing_timestamp;
	private long _number_of_users;
	private String _repository_url;
	private String _report_url;
}
