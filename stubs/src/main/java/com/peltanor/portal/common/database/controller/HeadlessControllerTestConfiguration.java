/*
 * Stand-in for the portal's client library (com.peltanor.portal.common), which belongs to the
 * separate web portal that headless controllers report to and is served by no registry. Only the
 * members the controller calls; a JSON body (POST /controller/testconfig/run) naming the
 * test the portal asks a controller to run.
 */
package com.peltanor.portal.common.database.controller;

public class HeadlessControllerTestConfiguration
{
	public HeadlessControllerTestConfiguration()
	{
	}

	public long getOrgId()
	{
		return _org_id;
	}

	public void setOrgId(long org_id)
	{
		_org_id = org_id;
	}

	public long getTestConfigId()
	{
		return _test_config_id;
	}

	public void setTestConfigId(long test_config_id)
	{
		_test_config_id = test_config_id;
	}

	/**
	 * the key by which the portal accepts the results of this run.
	 */
	public String getTemporaryKey()
	{
		return _temporary_key;
	}

	public void setTemporaryKey(String temporary_key)
	{
		_temporary_key = temporary_key;
	}

	/**
	 * the file name of the test repository in the organisation's repository folder (see S3Path).
	 */
	public String getRepositoryName()
	{
		return _repository_name;
	}

	public void setRepositoryName(String repository_name)
	{
		_repository_name = repository_name;
	}

	private long _org_id;
	private long _test_config_id;
	private String _temporary_key;
	private String _repository_name;
}
