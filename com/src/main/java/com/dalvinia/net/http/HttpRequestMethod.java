/*
 * An HTTP request method value that keeps both its name and its exact bytes. The eight shared
 * standard constants are also exposed as an unmodifiable list, while newCustomMethod creates
 * methods from parsed bytes. Equality and hashing use the name alone.
 */
package com.dalvinia.net.http;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HttpRequestMethod
{
	private String _name;					// = "GET"/"POST"/?
	// bytes is here to keep custom methods exactly as they were given.
	private byte[] _bytes;
  
	private HttpRequestMethod(String name)
	{
		this._name = name;
		// Standard names are encoded with the default charset.
		this._bytes = _name.getBytes();
	}
	
    public String getName() { return _name; }
    /**
     * The stored array itself is returned, not a copy.
     */
    public byte[] getBytes() { return _bytes; }
    public String toString() { return _name; }
	
	/**
	 * Returns the same unmodifiable list each time, holding the eight standard constants.
	 */
	public static List<HttpRequestMethod> getStandardMethods()
	{
		return VALUES;
	}

	@Deprecated
	public static List<HttpRequestMethod> getMethods()
	{
	    return VALUES;
	}
    
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) { return true; }
        if ((obj == null) || !(obj instanceof HttpRequestMethod)) { return false; }
        
        HttpRequestMethod other = (HttpRequestMethod)obj;
        // Only the name is compared, so a custom method built from the bytes "GET" equals GET even
        // though it is a different instance.
        if (_name.equals(other._name))
        {
            return true;
        }
        
        return false;
    }

	@Override
	public int hashCode() {
		// Derived from the name, like equals, so methods that are equal always hash alike.
		return _name.hashCode() ^ getClass().getName().hashCode();
	}
	
	/**
	 * Leaves both fields null; only newCustomMethod uses it, and it sets them right away.
	 */
	private HttpRequestMethod() {}
	
  public static HttpRequestMethod newCustomMethod(byte[] nextBytes) {
    HttpRequestMethod method = new HttpRequestMethod();
    method._name = new String(nextBytes);
    // The caller's array is cloned, so later writes to it do not change this method's bytes.
    method._bytes = nextBytes.clone();
    return method;
  }


	public static final HttpRequestMethod GET = new HttpRequestMethod("GET");
	public static final HttpRequestMethod POST = new HttpRequestMethod("POST");
	public static final HttpRequestMethod PUT = new HttpRequestMethod("PUT");
	public static final HttpRequestMethod HEAD = new HttpRequestMethod("HEAD");
	public static final HttpRequestMethod DELETE = new HttpRequestMethod("DELETE");
	public static final HttpRequestMethod OPTIONS = new HttpRequestMethod("OPTIONS");
	public static final HttpRequestMethod TRACE = new HttpRequestMethod("TRACE");
	public static final HttpRequestMethod CONNECT = new HttpRequestMethod("CONNECT");
	private static final HttpRequestMethod EMPTY = new HttpRequestMethod("");
	
	private static final HttpRequestMethod[] METHODS =
	{
		GET, POST, PUT, HEAD, DELETE, OPTIONS, TRACE, CONNECT
	};
	private static final List<HttpRequestMethod> VALUES = Collections.unmodifiableList(Arrays.asList(METHODS));
}
