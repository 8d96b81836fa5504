/*
 * Stand-in for the portal's client library (com.peltanor.portal.common), which belongs to the
 * separate web portal that headless controllers report to and is served by no registry. Only the
 * members the controller calls; the progress of a repository creation job (JSON answer of
 * GET /controller/repository/create/status/{id}).
 */
package com.peltanor.portal.common.database.controller;

public class RepositoryCreationStatus
{
	public RepositoryCreationStatus()
	{
	}

	public String getStatusMessage()
	{
		return _status_message;
	}

	public void setStatusMessage(String message)
	{
		_status_message = message;
	}

	public boolean isSuccess()
	{
		return _success;
	}

	public void setSuccess(boolean success)
	{
		_success = success;
	}

	public boolean isComplete()
	{
		return _complete;
	}

	public void setComplete(boolean complete)
	{
		_complete = complete;
	}

	/**
	 * ends the job unsuccessfully with the given message.
	 */
	public void fail(String message)
	{
		_status_message = message;
		_success = false;
		_complete = true;
	}

	private volatile String _status_message = "";
	private volatile boolean _success = false;
	private volatile boolean _complete = false;
}
