/*
 * Shared helpers for filters that cut a proxy-style absolute URL in a request line down to its
 * path. They find the http or https scheme after the method, then the host up to the next slash.
 * They return positions or lengths within the request line bytes, with 0 or -1 meaning no match.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.RequestLine;

public abstract class DeProxifyFilterBase extends BaseFilter
{
	//-----------------------------------------------------------------------------------------------
	public static int getProxyAdditionLength(RequestLine inRequestLine,int inStartSearchIndex)
	{
		byte[] start_line=inRequestLine.peekBytes();
		int start_url_index=inStartSearchIndex;
		if (start_url_index==-1)
		{
			start_url_index=ByteArrayUtils.findChar((byte)' ',start_line,0,start_line.length-1);
			if (start_url_index==-1) 
			{
				Debug.log.out("DeProxifyFilterBase.getProxyAdditionLength() - unable to locate 1st space in start-line");
				return 0;
			}
			start_url_index+=1;
		}

		// skip the scheme to find where the host name begins
		int host_name_start_index=start_url_index;
		if (ByteArrayUtils.equals(start_line,start_url_index,"http://".length(),"http://"))
			host_name_start_index+="http://".length();
		else
		if (ByteArrayUtils.equals(start_line,start_url_index,"https://".length(),"https://"))
			host_name_start_index+="https://".length();
		else
			return 0;
				
		int host_name_length=getProxyHostLength(inRequestLine,host_name_start_index);

		if (host_name_length==-1)
		{
			Debug.log.out("DeProxifyFilterBase.getProxyAdditionLength() - unable to locate end of hostname");
			return 0;
		}

		return (host_name_start_index+host_name_length)-start_url_index;
	}

	//-----------------------------------------------------------------------------------------------
	public static int getProxyHostStart(RequestLine inRequestLine,int inStartSearchIndex)
	{
		byte[] start_line=inRequestLine.peekBytes();
		int start_url_index=inStartSearchIndex;

		if (ByteArrayUtils.equals(start_line,start_url_index,"http://".length(),"http://"))
			return start_url_index+"http://".length();
		else
		if (ByteArrayUtils.equals(start_line,start_url_index,"https://".length(),"https://"))
			return start_url_index+"https://".length();
		else
			return -1;
	}

	//-----------------------------------------------------------------------------------------------
	public static int getProxyHostLength(RequestLine inRequestLine,int inProxyHostStart)
	{
		byte[] start_line=inRequestLine.peekBytes();
		int slash_index=ByteArrayUtils.findChar((byte)'/',start_line,inProxyHostStart,start_line.length-inProxyHostStart);

		if (slash_index==-1) return -1;
		
		return slash_index-inProxyHostStart;
	}
		
	//-----------------------------------------------------------------------------------------------
	public CharSequence getDescription()
	{
		return TextFactory.getText(getClass().getName());
	}
	
	//-----------------------------------------------------------------------------------------------
	static final long serialVersionUID=-323881436956051911L;
}
