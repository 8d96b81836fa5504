/*
 * Opens a portal service client over HTTP at the configuration's return address, throwing
 * MalformedURLException when that address is not a valid URL.
 */
package com.peltanor.controller;

import com.peltanor.controller.client.ControllerConfiguration;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.common.webservice.JavaHttpTransport;
import com.peltanor.portal.common.webservice.PortalClient;

import java.net.MalformedURLException;
import java.net.URL;

public class Portal
{
	/**
	 * creates a connection to the portal at the configured return address
	 */
	public static PortalServiceDatabase createConnection(ControllerConfiguration config) throws MalformedURLException
	{
		URL url = new URL(config.getReturnAddress());
		return PortalClient.create(new JavaHttpTransport(url));
	}
}
