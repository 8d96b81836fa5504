/*
 * Stand-in for the portal's client library (com.peltanor.portal.common), which belongs to the
 * separate web portal that headless controllers report to and is served by no registry. Only the
 * members the controller calls: the portal's data store reached over a transport.
 */
package com.peltanor.portal.common.webservice;

import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.common.database.controller.HeadlessControllerTestResult;

import java.io.IOException;

public class PortalClient implements PortalServiceDatabase
{
	public static PortalServiceDatabase create(JavaHttpTransport transport)
	{
		return new PortalClient(transport);
	}

	private PortalClient(JavaHttpTransport transport)
	{
		_transport = transport;
	}

	@Override
	public void newTestResult(HeadlessControllerTestResult result) throws IOException
	{
		_transport.call("newTestResult", result);
	}

	private final JavaHttpTransport _transport;
}
