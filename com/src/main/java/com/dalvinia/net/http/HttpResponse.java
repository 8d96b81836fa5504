package com.dalvinia.net.http;

import com.aldelix.net.CookieJar;

public class HttpResponse extends BaseMessage
{
	public HttpResponse(StatusLine startLine)
	{
		super(startLine);
	}
	
	public HttpResponse(StatusLine startLine, HeaderSet headers, MessageBody body)
	{
		super(startLine, headers, body);
	}
	
	public StatusLine getStatusLine()
	{
		return((StatusLine)getStartLine());
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		MessageBody body = null;
		if (_body != null) body = (MessageBody)(_body.clone());
		return(new HttpResponse((StatusLine)(this.getStatusLine().clone()),
					(HeaderSet)(_headers.clone()),
					body));
	}

	//
	// Normally returns _body.getLength, but if this response has a separate
  // content length stored,
  // return that instead.
  //
	public int getContentLength()
	{
		// A negative value means no override is set, so the body length is used.
		if (_content_length >= 0) return(_content_length);
		return(super.getContentLength());
	}
	
  //
  // Sometimes we want to set a separate content length value.  If so, do
  // that here.
  //
	public void setContentLength(int length)
	{
		_content_length = length;
	}
	
  //
  // Clear the cached ContentLength we have set
  //
	public void clear(boolean clear_cache)
	{
		super.clear(clear_cache);
		// Resets the override so a reused response reports its body length again.
		_content_length = -1;
	}
	
	public CookieJar getCookies()
	{
		String cookie_list = this.getHeaders().getHeaderValueByID(HeaderID.SET_COOKIE);
		if (cookie_list == null) return(null);
		CookieJar jar = new CookieJar();
		jar.parseCookieHeader(cookie_list,
				      this.getHeaders().getHeaderValueByID(HeaderID.HOST));
		return(jar);
	}
	
	//
	// Return true if the connection will terminate after this
	// response.  Returns true for a 302 response, or when there is content
	// but no content length and no transfer encoding; otherwise true only
	// if the Connection header is "close".
	//
	public boolean isTerminatedByClose()
	{
		// Any 302 response is treated as closing the connection, whatever its headers say.
		if (this.getStatusLine().getStatusCode() == 302)
		{
			return(true);
		}
		// Content with neither Transfer-Encoding nor Content-Length can only be delimited by
		// closing the connection.
		if ((getBody() != null) ||
		    (getContent() != null))
			if (getHeaders().findHeaderByID(HeaderID.TRANSFER_ENCODING) == -1)
				if (getHeaders().findHeaderByID(HeaderID.CONTENT_LENGTH) == -1)
					return(true);
		String connection_header = getHeaders().getHeaderValueByID(HeaderID.CONNECTION);
		if (connection_header != null)
		{
			// Only an exact "close", case-insensitive, counts; a list of tokens does not.
			if (connection_header.equalsIgnoreCase("close"))
			{
				return(true);
			}
		}
		return(false);
	}
	
	private int _content_length = -1;
	
	private static final long serialVersionUID = -8076050504511937964L;
}
