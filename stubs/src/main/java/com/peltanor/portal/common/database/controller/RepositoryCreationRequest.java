/*
 * Stand-in for the portal's client library (com.peltanor.portal.common), which belongs to the
 * separate web portal that headless controllers report to and is served by no registry. Only the
 * members the controller calls; a JSON body (POST /controller/repository/create) asking the
 * controller to build a test repository that loads the given URLs.
 */
package com.peltanor.portal.common.database.controller;

public class RepositoryCreationRequest
{
	public RepositoryCreationRequest()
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

	/**
	 * the file name of the repository to create, e.g. "shop.wpt".
	 */
	public String getRepositoryName()
	{
		return _repository_name;
	}

	public void setRepositoryName(String name)
	{
		_repository_name = name;
	}

	/**
	 * the name of the load profile in the repository.
	 */
	public String getTestName()
	{
		return _test_name;
	}

	public void setTestName(String name)
	{
		_test_name = name;
	}

	public String[] getUrls()
	{
		return _urls;
	}

	public void setUrls(String[] urls)
	{
		_urls = urls;
	}

	/**
	 * the page duration goal in ms.
	 */
	public int getPerformanceGoal()
	{
		return _performance_goal;
	}

	public void setPerformanceGoal(int goal_ms)
	{
		_performance_goal = goal_ms;
	}

	public long getMaxVUs()
	{
		return _max_vus;
	}

	public void setMaxVUs(long vus)
	{
		_max_vus = vus;
	}

	/**
	 * the test duration in ms.
	 */
	public long getTestDuration()
	{
		return _test_duration;
	}

	public void setTestDuration(long duration_ms)
	{
		_test_duration = duration_ms;
	}

	private long _org_id;
	private String _repository_name;
	private String _test_name;
	private String[] _urls = new String[0];
	private int _performance_goal;
	private long _max_vus;
	private long _test_duration;
}
