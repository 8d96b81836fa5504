/*
 * Tests every pairing of outgoing address and proxy setting for reaching one URL, one route at a
 * time. The constructor queues the routes, and start reports their count before beginning a chain.
 * In that chain, startNextTransaction takes a route and runs a single GET through a fresh
 * TransactionRunner. The runner's finished callback then drives handleCompletion, which records
 * the outcome and starts the next route. Listeners get finished once the queue empties or, when
 * stopping on first success, as soon as a route succeeds.
 */
package com.dalvinia.net.http.client;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.util.MethodDispatcher;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks host addresses and proxies for connectivity.
 */
public class RouteFinder
    implements TransactionRunnerListener
{

    public RouteFinder(String url, List<InetAddress> addresses, List<BrowserProxySettings> proxies,
                       boolean stopOnFirstSuccess)
    {

        _stop_on_success = stopOnFirstSuccess;

        // Routes are queued address-major: with 2 addresses and 3 proxies, six routes are made,
        // and each address is paired with every proxy in order. An empty list on either side gives
        // no routes, so start reports finished at once.
        for (InetAddress current_address : addresses)
        {
            for (BrowserProxySettings current_proxy : proxies)
            {
                _untested_routes.add(new HttpRoute(url, current_address, current_proxy));
            }
        }
    }


    /** Start the object checking the routes. */
    public void start()
    {
        // The total is reported before any route is removed from the queue.
        _listener.started(_untested_routes.size());

        startNextTransaction();
    }


    private void startNextTransaction()
    {
        // Reached from start and after every completed check, so an empty queue is the normal end
        // of a run.
        if (_untested_routes.size() == 0)
        {
            _listener.finished();
            return;
        }

        // get the next untested route
        _current_route = _untested_routes.remove(0);

        // The same factory is later passed into the runner's NetworkContext, so the connection
        // follows the proxy decision made here.
        iProxyAddressFactory proxy_factory = ProxyAddressFactoryFactory.create(_current_route._proxy);

        // note that proxy will be null if a direct connection is checked
        // (no proxy required to get a connection)
        boolean proxy_needed = false;

        try
        {
            // A non-null proxy address for the URL's host sets proxy_needed, which is passed to
            // createGET.
            if (proxy_factory.getProxyAddress(new HttpUrl(_current_route._url).getHost(), _current_route._url) != null)
            {
                proxy_needed = true;
            }
        }
        catch (Exception e)
        {
            Debug.log.out("RouteFinder.startNextTransaction() - Unable to get proxy address", e);
            // A failed lookup is recorded as the route's exception and the run moves on to the
            // next route. No startingRouteCheck is sent for that route, but finishedRouteCheck is.
            handleCompletion(e);
            return;
        }

        // create the transaction
        _current_txn = new HttpTransaction();
        _current_txn.setRequest(HttpRequestFactory.createGET(_current_route._url, proxy_needed));
        // The secure flag depends only on whether the URL text begins with "https".
        _current_txn.setSecure(_current_route._url.startsWith("https"));

        // Detaches the previous runner so that a late callback from it cannot drive
        // handleCompletion for this route.
        if (_runner != null)
        {
            _runner.removeTransactionRunnerListener(this);
        }

        // Each route gets its own runner and context, carrying that route's proxy factory and
        // outgoing address.
        _runner = new TransactionRunner(new HttpTransaction[] {_current_txn}, new NetworkContext(proxy_factory,
                                                                                                 _current_route._outgoing_address));

        _runner.addTransactionRunnerListener(this);

        _listener.startingRouteCheck(_current_route);

        _runner.start();
    }


    /** Handle a successful or failing completion of the HTTP conversation. */
    private void handleCompletion(Exception failure)
    {
        // A null failure means the runner finished, so the outcome is taken from the response or
        // from the runner's errors.
        if (failure == null)
        {
            _current_route._tested = true;

            // determine if the response was successful
            HttpResponse response = _current_txn.getResponse();


            if (response != null)
            {
                _current_route._response = response;

                int type = HttpTypeClassifier.getResponseType(_current_txn);

                // Only classifier types 200 and 300 count as success; any other response is kept
                // as a failure.
                if ((type == 200) || (type == 300))
                    _current_route.success(response);
                else
                    _current_route.fail(response);
            }
            else
            {
                // With no response, the single transaction failed, and its error sits at index 0
                // because it is the runner's only transaction.
                _current_route.fail(_runner.getErrors()[0]);
            }
        }
        else
        {
            _current_route.fail(failure);
        }

        // Finished routes accumulate here in completion order.
        _tested_routes.add(_current_route);

        _listener.finishedRouteCheck(_current_route);

        // test if we should stop
        if (_current_route._successful && _stop_on_success)
        {
            // When stopping on first success, the remaining routes stay untested and no further
            // checks start.
            _listener.finished();
            return;
        }

        // continue running with the next transaction
        _current_route = null;
        // Either starts the next check or, if none remain, reports finished.
        startNextTransaction();
    }

    //------------------------------------------------
    //  Methods implementing TransactionRunnerListener
    //------------------------------------------------


    public void transactionRunnerFinished()
    {
        // Called once the runner's only transaction completes, fails, or is stopped; every case is
        // treated as a normal completion.
        handleCompletion(null);
    }


    private MethodDispatcher _listener_manger = new MethodDispatcher(
        RouteFinderListener.class);
    protected RouteFinderListener _listener =
        (RouteFinderListener)MethodDispatcher.getImplementation(_listener_manger);


    public void addRouteFinderListener(RouteFinderListener listener)
    {
        _listener_manger.addTarget(listener);
    }


    public void removeRouteFinderListener(RouteFinderListener listener)
    {
        _listener_manger.removeTarget(listener);
    }


    private boolean _stop_on_success;

    private HttpRoute _current_route;
    private List<HttpRoute> _untested_routes = new ArrayList<HttpRoute>();
    private List<HttpRoute> _tested_routes = new ArrayList<HttpRoute>();

    private TransactionRunner _runner;
    private HttpTransaction _current_txn;
}
