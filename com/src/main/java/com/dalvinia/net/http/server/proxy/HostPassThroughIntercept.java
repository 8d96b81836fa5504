package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;

import java.util.Set;

/**
 * Rejects requests whose domain is not allowed, or whose
 * domain or URL is denied, with a 503 response.
 */
public class HostPassThroughIntercept 
   implements ProxyIntercept
{
	/**
	 * Any rule may be null, which turns that check off.
	 */
	private HostPassThroughIntercept(Rule allow, Rule deny, Rule url) 
	{
		_domain_allow = allow;
		_domain_deny  = deny;
		_url_deny     = url;
	}
	
	public boolean isValid()
	{
		return true;
	}
	
	public HttpRequest getRequest(HttpTransaction original, HttpResponse response)
	{
		return null;
	}
	
	/**
	 * Checks the request's host and each of its parent domains
	 * against the rule.
	 */
	public static boolean recognizeDomain(Rule r, HttpRequest request)
	{
		// An absolute URL in the request line names the host; otherwise the Host header is used.
		String domain = request.getRequestLine().getUrl().getHost();
		if (domain == null)
		{
			/* If no Host is in the RequestLine, attempt to pull it
			 * out of the headers. */
			domain = request.getHeaders().getHeaderValueByID(HeaderID.HOST);
			if (domain == null)
				return false;		
		}
		
		int dot;
		// Tries the full name, then each parent with its leading dot: "a.b.com", ".b.com", ".com".
		do {
			if (r.recognize(domain))
				return true;
			// Starting at 1 skips the leading dot left by the previous step, so the loop always
			// moves forward.
			dot = domain.indexOf('.', 1);
			if (dot > 0)
				domain = domain.substring(dot);
		} while (dot > 0);
		
		return false;
	}	
	
	public HttpResponse getResponse(HttpRequest request, boolean secure)
	{
		HttpResponse response = null;
		
		/* if not a match in pass through, see if we need to reject */
		if ((_domain_allow != null) && (recognizeDomain(_domain_allow, request) == false))
		{
		    response = HttpResponseFactory.createErrorResponse(request.getRequestLine().getVersion(), 
                    503, 
                    "domain not eligible for recording");
		    
		} else if ((_domain_deny != null) && (recognizeDomain(_domain_deny, request) == true)) {
		    
			response = HttpResponseFactory.createErrorResponse(request.getRequestLine().getVersion(), 
                    503, 
                    "domain not eligible for recording");
			
		} else if (response == null) {
			
			/* Check just the URL if we have that rule defined */ 
			if (_url_deny != null)
			{
				// The URL rule sees the full URL including scheme, so list entries must be written
				// that way.
				if (_url_deny.recognize(request.getFullURL(secure)))
				{
					response = HttpResponseFactory.createErrorResponse(request.getRequestLine().getVersion(), 
			                503, 
			                "URL not eligible for recording");
				}
			}
		}
		
		return response;
	}
	
	public static interface Rule
	{
		public boolean recognize(String domain);
	}

	public static Rule newRuleFromSet(final Set<String> in)
	{
		// A null set gives a null rule, which turns that check off.
		if (in == null) {
			return null;
		} else {
			return new Rule() {
				public boolean recognize(String domain) {
					return in.contains(domain);
				}
			};
		}
	}

	/** 
	 * Returns the shared instance built from the GlobalBlockList. 
	 */
	public static HostPassThroughIntercept getInstance()
	{
		// Not synchronized; two threads at once may each build an instance, which only differ by
		// identity.
		if (_global_block_list_instance == null) {
			_global_block_list_instance = newFromBlockList(GlobalBlockList.getInstance());
		}
		
		return _global_block_list_instance;
	}
	
	public static HostPassThroughIntercept newDomainFilter(Set<String> allow, Set<String> deny)
	{
		return new HostPassThroughIntercept(newRuleFromSet(allow),newRuleFromSet(deny),null);
	}

	public static HostPassThroughIntercept newFromBlockList(GlobalBlockList list)
	{
		// No allow rule, so every domain passes unless it is denied.
		return new HostPassThroughIntercept(null, list.denyDomains(), list.denyURLs());
	}
	
	private Rule _domain_allow;
	private Rule _domain_deny;
	private Rule _url_deny;
	private static HostPassThroughIntercept _global_block_list_instance;
}
