/*
 * Stand-in for the portal's client library (com.peltanor.portal.common), which belongs to the
 * separate web portal that headless controllers report to and is served by no registry. Only the
 * members the controller calls: a call is POSTed as JSON (written with Jackson) to
 * <portal address>/<call name> with java.net's HttpURLConnection.
 */
package com.peltanor.portal.common.webservice;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JavaHttpTransport
{
	public JavaHttpTransport(URL portal_address)
	{
		_portal_address = portal_address;
	}

	/**
	 * Sends the argument of a call as JSON and returns the body of the portal's answer.
	 *
	 * @throws IOException when the portal can't be reached or doesn't answer with a 2xx status.
	 */
	public String call(String name, Object argument) throws IOException
	{
		String base = _portal_address.toString();
		URL url = new URL(base.endsWith("/") ? base + name : base + "/" + name);
		byte[] body = MAPPER.writeValueAsBytes(argument);

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try
		{
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("Accept", "application/json");
			connection.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(body);
			}

			int status = connection.getResponseCode();
			InputStream in = (status >= 200 && status < 300) ? connection.getInputStream() : connection.getErrorStream();
			String answer = "";
			if (in != null)
			{
				try (InputStream stream = in)
				{
					answer = new String(stream.readAllBytes(), "UTF-8");
				}
			}
			if (status < 200 || status >= 300)
			{
				throw new IOException("The portal answered " + name + " at " + url + " with HTTP " + status + " " + connection.getResponseMessage());
			}
			return answer;
		}
		finally
		{
			connection.disconnect();
		}
	}

	private static final int TIMEOUT_MS = 30000;
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final URL _portal_address;
}
