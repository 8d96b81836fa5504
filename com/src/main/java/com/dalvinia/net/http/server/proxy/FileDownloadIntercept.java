package com.dalvinia.net.http.server.proxy;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;

import java.io.File;

/**
 * Simple response intercept based on a specific URL
 * and a statically set response. A file downloader
 * for example would make use of an intercept as such.
 */
public class FileDownloadIntercept 
   implements ProxyIntercept
{
	
	/**
	 * count is how many responses this intercept will give; zero or less means it never matches.
	 */
	public FileDownloadIntercept(String url, File file, int count, boolean close_connection)
	{
		_usage_counter = count;
		_response_data = file;
		_host_path_query = url;
		_close_connection = close_connection;
	}
	
	public HttpResponse getResponse(HttpRequest request, boolean secure)
	{
		// Only an exact host/path/query match is intercepted; anything else returns null to let
		// the request pass.
		if (request.getHostPathQuery().equals(_host_path_query) == false)
		  return null;
		
		/* Test if this intercept can still be used. */
		if (isValid() == false)
			return null;	
		
        // Counts down only on a match that produces a response; the counter is not synchronized.
        _usage_counter--;
		return makeResponse();
	}
	
	public HttpRequest getRequest(HttpTransaction original, HttpResponse response)
	{
		return null;
	}
	
	public boolean isValid()
	{
		if (_usage_counter > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Initializes (if its not been already) and 
	 * returns the cached response.
	 */
	private HttpResponse makeResponse()
	{
		// The file is read once and the same response is returned for later uses.
		if (_response != null)
			return _response;
		
		try
		{
		  // close_connection is passed through to the response.
		  _response = HttpResponseFactory.createWithFileContent(_response_data, _close_connection);
		}
		catch (Exception e)
		{
			Debug.log.out("FileDownloadIntercept.makeResponse()",e);
			// A failed read is not cached, so the next use tries the file again; each failure
			// still uses up one count.
			return HttpResponseFactory.createExceptionResponse("Unable to export file.", e, 
															   404, "File not found");
		}
		
		return _response;
	}
	
	/** Number of times this intercept can be used to create a response */
	private int _usage_counter;
	
	/** The host/path/query to match for the response. */
	private String _host_path_query;
	
	/** The file that should be used as the response. */
	private File _response_data;
	
	private HttpResponse _response;
	
	/** A flag for closing the downloader's connection after the download. */
	private boolean _close_connection = false;
} /* End of the FileDownloadIntercept class. */
