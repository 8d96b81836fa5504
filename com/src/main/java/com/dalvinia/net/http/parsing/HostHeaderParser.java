package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HttpConstants;

public class HostHeaderParser
{
	/**
	 * @return Returns the host portion of a header (without the
	 * port portion).*/
	public static String getHost( String host_header )
	{
		// A null header gives an empty host, but getPort falls back to the default port on null.
		if ( host_header == null ) return "";
		int colon_position = host_header.indexOf( ':' );
		if ( colon_position == -1 )
			return host_header;
		else
			return host_header.substring( 0, colon_position );
	}
	/** 
	 * @param is_for_ssl Selects the default port (443 if true, otherwise 80),
	 *                   used when the header has no valid port number */
	public static int getPort( String host_header, boolean is_for_ssl )
	{
		try
		{
			int colon_pos = host_header.indexOf( ':' );
			if ( colon_pos == -1 )
			{
				if ( is_for_ssl == true )
					return HttpConstants.DEFAULT_HTTPS_PORT;
				else
					return HttpConstants.DEFAULT_HTTP_PORT;
			}
			else
				return Integer.parseInt( host_header.substring( colon_pos + 1 ));
		}
		catch( Exception x )
		{
			if ( is_for_ssl == true )
				return HttpConstants.DEFAULT_HTTPS_PORT;
			else
				return HttpConstants.DEFAULT_HTTP_PORT;
		}
	}
}
