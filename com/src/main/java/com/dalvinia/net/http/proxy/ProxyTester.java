/*
 * Tests whether a set of proxy settings works by sending a GET to an HTTP URL, an HTTPS URL, or
 * both, through a network context built from those settings. start builds the transactions and
 * hands them to a TransactionRunner, which calls transactionRunnerFinished when it is done. That
 * method evaluates each response, stores the outcome for isSuccess and notifies the registered
 * ProxyTestListeners. Listeners are also notified when setup fails.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.client.TransactionRunner;
import com.dalvinia.net.http.client.TransactionRunnerListener;
import com.dalvinia.util.MethodDispatcher;

/**
 *  This class provides the ability to determine whether the proxy settings will work.
 *
 */
public class ProxyTester implements TransactionRunnerListener
{
    public ProxyTester( String http_testing_url, String ssl_testing_url,
							BrowserProxySettings settings )
    {
        _http_url = http_testing_url;
        _ssl_url = ssl_testing_url;
        _settings = settings;
    }

    /**
     * Either URL may be null or empty to skip it. A request counts as proxied when the settings'
     * calculator gives a proxy address for its URL's host, and that flag is passed to createGET.
     */
    public void start()
    {
        _success = false;

        BrowserProxySettings settings = _settings;
        if ( _debug_proxy_test )
            Debug.log.out("ProxyTester.start() - testing:" + settings.getName() + settings);

        // This plain context is replaced once the calculator is built from the settings.
        NetworkContext context = new NetworkContext();
        try
        {
        	// When creation fails, listeners are notified and the test ends without running.
        	context = new NetworkContext( ProxyAddressFactoryFactory.create( settings ) );
        }
        catch (Exception e)
        {
            Debug.log.out("ProxyTester.start() - Unable to create ProxyCalculator", e);
            _listener.proxyTestFinished();
            return;
        }

        if ( _http_url != null && _http_url.length() > 0)
        {
        	boolean is_proxied;
        	try{
        		is_proxied = context.getProxyCalculator().getProxyAddress(new HttpUrl( _http_url).getHost(), _http_url) != null;
        	}
        	catch (Exception e)
        	{
        		Debug.log.out("ProxyTester.start() - unable to determine proxy for " + _http_url, e);
        		// Ends the test early through the same completion path the runner uses, so results
        		// are evaluated and listeners are still notified.
        		this.transactionRunnerFinished();
        		return;
        	}
            HttpRequest request = HttpRequestFactory.createGET(_http_url, is_proxied);
            _http_txn = new HttpTransaction();
            _http_txn.setRequest(request);
        }

        if ( _ssl_url != null && _ssl_url.length() > 0)
        {
        	boolean is_proxied;
        	try{
        		is_proxied = context.getProxyCalculator().getProxyAddress(new HttpUrl( _ssl_url).getHost(), _ssl_url) != null;
        	}
        	catch (Exception e)
        	{
        		Debug.log.out("ProxyTester.start() - unable to determine proxy for " + _ssl_url, e);
        		this.transactionRunnerFinished();
        		return;
        	}
            HttpRequest request = HttpRequestFactory.createGET(_ssl_url, is_proxied);
            _ssl_txn = new HttpTransaction();
            _ssl_txn.setSecure( true );
            _ssl_txn.setRequest(request);
        }

        final HttpTransaction[] txns;
        // Only the transactions that were set up are run; with both, HTTP comes first, which fixes
        // the error indexes used later.
        if ( _http_txn == null)
            txns = new HttpTransaction[]{_ssl_txn};
        else if ( _ssl_txn == null)
            txns = new HttpTransaction[]{_http_txn};
        else
            txns = new HttpTransaction[]{ _http_txn, _ssl_txn};
        _runner = new TransactionRunner( txns, context);
        _runner.addTransactionRunnerListener(this);
        _runner.start();
    }

    /**
     * Valid only after start has created the runner.
     */
    public void stop()
    {
        _runner.stop();
    }

    /**
     * False until a test completes successfully; start resets it.
     */
    public boolean isSuccess(){ return _success; }

    public void transactionRunnerFinished()
    {
        evaluateResults();
        if ( _debug_proxy_test)
            Debug.log.out("ProxyTester.handleCompletion() - finished: success=" + _success);
        _listener.proxyTestFinished();
    }

    /**
     * Index i counts only the transactions present, matching their positions in the runner's
     * array. With HTTP only, HTTP is 0; with SSL only, SSL is 0; with both, HTTP is 0 and SSL is
     * 1. A skipped URL counts as passed.
     */
    private void evaluateResults()
    {
        int i=0;
        if ( _http_txn != null)
        {
        	_http_success = evaluateResults( _http_txn, i++ );
        }
        if ( _ssl_txn != null)
        {
        	_ssl_success = evaluateResults( _ssl_txn, i++ );
        }
        _success = (_http_txn == null || _http_success) && ( _ssl_txn == null || _ssl_success );
    }

    /**
     * Any status below 400 counts as success, redirects included. A 401 counts as success only
     * with a WWW-Authenticate header and no Proxy-Authenticate header, so 404 and 407 both fail. A
     * missing response fails, and the runner's error is logged for it when debugging is on.
     */
    private boolean evaluateResults(final HttpTransaction txn, int index)
    {
    	final HttpResponse response = txn.getResponse();
    	if ( response != null )
    	{
	        final int status = response.getStatusLine().getStatusCode();
	        if ( status < 400 )
	            return true;
	        // a 401 from the target server (not the proxy) means the proxy let the request through
	        if ( status == 401 )
	        {
	            final HeaderSet headers = response.getHeaders();
	            return( headers.findHeaderByID( HeaderID.PROXY_AUTHENTICATE) < 0 && headers.findHeaderByID( HeaderID.WWW_AUTHENTICATE) >= 0);
	        }
    	}
        else if ( _debug_proxy_test)
        {
        	Debug.log.out("ProxyTester.evaluateResults() - transaction failed for " + txn.getRequest().getFullURL(txn.isSecure()));
        	final com.aldelix.util.Error error = this._runner.getErrors()[index];
        	if ( error!= null )
        		Debug.log.out( error.getDescription(), error.getException());
        }
        return false;
    }



    public void addProxyTestListener(ProxyTestListener l) { _listener_manger.addTarget(l); }
    public void removeProxyTestListener(ProxyTestListener l) { _listener_manger.removeTarget(l); }

    /**
     * _listener comes from this dispatcher, where listeners register, and the test calls _listener
     * to announce its end.
     */
    private MethodDispatcher _listener_manger = new MethodDispatcher(ProxyTestListener.class);
	private ProxyTestListener _listener = (ProxyTestListener) MethodDispatcher.getImplementation(_listener_manger);

    private BrowserProxySettings _settings;
    private TransactionRunner _runner;

    private boolean _success;

    private String _http_url;
    private HttpTransaction _http_txn = null;
    private boolean _http_success = false;

    private String _ssl_url;
    private HttpTransaction _ssl_txn = null;
    private boolean _ssl_success = false;

    /**
     * Read once when the class loads, from a debug property; turns on logging of the settings and
     * results.
     */
    public static boolean _debug_proxy_test = DebugProperties.getDebugState("TestingPage.ProxyTest");

}//end ProxyTester
