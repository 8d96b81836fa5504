/*
 * Checked exception for a host whose server access was refused, carrying a localized message built
 * from the text key. Both constructors keep a host name for getHostName.
 */
package com.dalvinia.net.http.io;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.ConnectionEndPoint;

@Deprecated
public class ServerAccessDeniedException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerAccessDeniedException(final String host) {
		super(TextFactory.getText("ServerAccessDeniedException.message", new Object[] { host }));
		_host = host;
	}

	public ServerAccessDeniedException(final ConnectionEndPoint ep) {
		// The message formats the whole end point, but only its hostname is stored.
		super(TextFactory.getText("ServerAccessDeniedException.message", new Object[] { ep }));
		_host = ep.getHostname();
	}

	public String getHostName() {
		return _host;
	}

	private final String _host;
}
