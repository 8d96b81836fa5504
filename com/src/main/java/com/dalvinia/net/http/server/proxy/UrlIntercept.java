package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;

/**
 * A proxy intercept that uses the URL as its mechanism for
 * recognition.
 */
public class UrlIntercept
    implements ProxyIntercept
{
    /**
     * The fully qualified URL scheme://host:port/path?query to match against.
     */
    public UrlIntercept(String url, HttpResponse response, int max_usages)
    {
        _max_usages = max_usages;
        _usage_counter = 0;
        _response = response;
        _full_url = url;
    }

    public HttpResponse getResponse(HttpRequest request, boolean secure)
    {
        HttpResponse response = null;
        // Only an exact full-URL match, scheme and port included, is intercepted.
        if (request.getFullURL(secure).equals(_full_url) == true)
        {
            /* Test if this rule can still be used. */
            if (isValid() == true)
            {
                // The validity check is outside the lock, so two threads at once can push the
                // count one past max_usages.
                synchronized(this)
                {
                    _usage_counter++;
                    response = _response;
                }
            }
        }

        return response;
    }

    public boolean isValid()
    {
        // max_usages of zero or less means the intercept is never valid.
        if (getUsageCount() < _max_usages)
            return true;
        else
            return false;
    }

    public String getUrl()
    {
        return _full_url;
    }
    
    public synchronized int getUsageCount()
    {
    	return _usage_counter;
    }
    
    /**
     * Makes the intercept usable again for another max_usages responses.
     */
    public synchronized void resetUsageCount()
    {
    	_usage_counter = 0;
    }
    
    /**
     * The response returned when the URL is recognized.
     */
    public HttpResponse getResponseOnIntercept()
    {
        return _response;
    }

    /**
	 * The counter of total number of responses return thus far.
	 */
    private int _usage_counter;

    /**
     * The number of responses to return before invalidating this intercept.
     */
    private final int _max_usages;

    /**
     * The full URL of scheme://authority/path?query.
     */
    private final String _full_url;

    /**
     * The fixed response to return if the URL was recognized
     * and the intercept is valid.
     */
    private final HttpResponse _response;

}
