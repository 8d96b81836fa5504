/*
 * Represents a parsed HTTP request as the start line, header set and body held by BaseMessage, and
 * builds URL strings from them. The host comes from an absolute request-line URL when it has one,
 * and otherwise from the Host header. Cached URL strings are dropped through clearDirtyFields
 * whenever the header set or the start line reports itself dirty.
 */
package com.dalvinia.net.http;

import com.aldelix.net.CookieJar;
import com.dalvinia.net.http.parsing.HostHeaderParser;

public class HttpRequest extends BaseMessage
{
	public HttpRequest(RequestLine startLine)
	{
		super(startLine);
	}
	
	public HttpRequest(RequestLine startLine, HeaderSet headers, MessageBody body)
	{
		super(startLine, headers, body);
	}

	public RequestLine getRequestLine()
	{
		return((RequestLine)getStartLine());
	}
	
	/**
	 * Recomputes whenever the header set is dirty, resetting the caches and flags first. For
	 * example, "GET /a?b=1" with Host "example.com" gives "example.com/a?b=1", while an absolute
	 * request-line URL supplies its own host.
	 */
	public String getHostPathQuery()
	{
		if ((_host_path_query == null) || getHeaders().isDirty())
		{
			if (getHeaders().isDirty())
			{
				clearDirtyFields();
			}
			if (getStartLine().isDirty()) clearDirtyFields();
			HttpUrl url = getRequestLine().getUrl();
			if (url.getHost() != null)
			{
				return(url.getHostPathQuery());
			}
			else
			{
				return(getHeaders().getHeaderValueByID(HeaderID.HOST) +
				       url.getPathQuery());
			}
		}
		return(_host_path_query);
	}
	
	/**
	 * Checking both dirty flags first means an edited Host header or request line discards the
	 * cached strings before either branch reads them.
	 */
	public String getFullURL(boolean secure)
	{
		if (getHeaders().isDirty() || getStartLine().isDirty())
			clearDirtyFields();
		if (secure)
		{
			if (_full_url_secure == null)
			{
				_full_url_secure = ("https://" +
						    getHostPathQuery());
			}
			return(_full_url_secure);
		}
		else
		{
			if (_full_url == null)
			{
				// A proxified request line already holds the absolute URL, so it is returned as
				// written rather than rebuilt.
				if (getRequestLine().isProxified())
				{
					_full_url = getRequestLine().getUrlString();
				}
				else
				{
					_full_url = ("http://" +
						     getHostPathQuery());
				}			
			}
		}
		return(_full_url);
	}
	
	// Function is intended for internal use.
	private void clearDirtyFields()
	{
		_full_url = null;
		_full_url_secure = null;
		_host_path_query = null;
		getHeaders().clearDirtyFlag();
		getStartLine().clearDirtyFlag();
	}
	
	// Intended for internal use.  This does not clear the cached
	// string forms of the URL.
	public void setRequestLine(RequestLine startLine)
	{
		super.setStartLine(startLine);
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		MessageBody body = null;
		if (_body != null) body = (MessageBody)(_body.clone());
		return(new HttpRequest((RequestLine)(getRequestLine().clone()),
				       (HeaderSet)(_headers.clone()),
				       body));
	}
	
	public String getDescription()
	{
		RequestLine request_line = getRequestLine();
		// Can't generate a description of what happened
		// when the request is invalid.
		if (request_line == null) return("<invalid request>");
		// Gives "METHOD host target" when a Host header exists and "METHOD target" otherwise, for
		// example "GET example.com /index.html".
		HeaderSet headers = getHeaders();
		if (headers != null)
		{
			String host = headers.getHeaderValueByID(HeaderID.HOST);
			if (host == null)
			{
				return(request_line.getMethod()
				       + " " + request_line.getUrlString());
			}
			else
			{
				return(request_line.getMethod()
				       + " " + host + " " +
				       request_line.getUrlString());
			}
		}
		return(request_line.getMethod()
		       + " " + request_line.getUrlString());
	}
	
	public CookieJar getCookies()
	{
		String cookie_list = getHeaders().getHeaderValueByID(HeaderID.COOKIE);
		// Returns null, not an empty jar, when there is no Cookie header.
		if (cookie_list == null) return(null);
		CookieJar jar = new CookieJar();
		jar.parseCookieHeader(cookie_list,
				      getHeaders().getHost());
		return(jar);
	}

  // See if this request is for the same URL and method, as another request.
  public boolean isEquivalentURL(HttpRequest other)
  {
    try
    {
      // The Host header is not compared here.
      if (!getRequestLine().getMethod().equals(other.getRequestLine().getMethod()) ||
          !getRequestLine().getUrl().equals(other.getRequestLine().getUrl()))
      {
        return false;
      }
      return true;
    }
    catch(NullPointerException ex)
    {
      // A null other request, or a null method or URL on this side, lands here, so such requests
      // never compare as equivalent.
      return false;
    }
  }

  //
  // If the request line carries no host, fall back to the Host header.
  //
  public String getRecordedHostname()
  {
    String hostname=getRequestLine().getUrl().getHost();
    if (hostname != null) return hostname;

    return HostHeaderParser.getHost(getHeaders().getHeaderValueByID(HeaderID.HOST));
  }

	static final long serialVersionUID = -7154403974934440054L;

	/**
	 * Transient, so a deserialized request starts with null caches and rebuilds them on demand.
	 */
	private transient String _full_url = null;
	private transient String _full_url_secure = null;
	private transient String _host_path_query = null;
}
