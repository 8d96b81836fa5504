/*
 * Stand-in for the portal's client library (com.peltanor.portal.common), which belongs to the
 * separate web portal that headless controllers report to and is served by no registry. Only the
 * members the controller calls: the portal's data store as the controller sees it.
 */
package com.peltanor.portal.common.database;

import com.peltanor.portal.common.database.controller.HeadlessControllerTestResult;

import java.io.IOException;

public interface PortalServiceDatabase
{
	/**
	 * Stores a new state of the result of a test the controller runs for the portal.
	 */
	public void newTestResult(HeadlessControllerTestResult result) throws IOException;
}
