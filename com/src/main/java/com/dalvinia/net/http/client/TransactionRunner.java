package com.dalvinia.net.http.client;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Error;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.util.MethodDispatcher;

/**
 * Used for fairly simple testing of HTTP transactions
 * (e.g. checking transactions for connectivity, successful response, etc).
 *
 */
public class TransactionRunner
    implements ConnectionListener, TransactionListener
{
    /**
     * Error slots line up with the transactions by index and stay null for transactions that
     * succeed.
     */
    public TransactionRunner(HttpTransaction[] transaction_list, NetworkContext context)
    {

        _txn_list = transaction_list;

        _context = context;

        _error_list = new Error[_txn_list.length];

        _start_count = 0;
        _completion_count = 0;

        _aborted = false;
    }


    /** Start <tt>this</tt> runner. */
    public void start()
    {
        // Each start makes its own client, with no listener on client-wide events.
        _test_client = new ListDrivenClient();
        _test_client.addConnectionListener(this);

        _test_client.setContext(_context);

        _test_client.start();

        // kick off the runner loop
        handleCompletion();
    }


    public void stop()
    {
        _test_client.stop();

        // Set after stopping the client so the call below takes the finished branch and does not
        // queue more work.
        _aborted = true;

        // report that the run has finished
        handleCompletion();
    }


    public Error[] getErrors()
    {
        return _error_list;
    }


    public boolean isAborted()
    {
        return _aborted;
    }


    // return the index of the transction in the given list that matches the passed in one (or -1 if it cannot be matched)
    private int getTransactionIndex(HttpTransaction transaction)
    {

        for (int ii = 0; ii < _txn_list.length; ii++)
        {
            // Matched by identity, not equality; a transaction not in the list gives -1.
            if (_txn_list[ii] == transaction) return ii;
        }

        return -1;
    }


    private void handleCompletion()
    {
        // check whether we are done (i.e. all transactions have been executed)
        if ((_completion_count < _txn_list.length) && (!_aborted))
        {

            // One start happens per completion, so _start_count never runs ahead of the list while
            // the guard holds.
            HttpTransaction txn = _txn_list[_start_count];

            if (_debug_progress)
                Debug.log.out("TransactionRunner.handleCompletion() - starting transaction " + txn.getRequest().getFullURL(txn.isSecure()));

            _test_client.addTransaction(txn);

            _start_count++;
        }
        else
        { // completing the whole list
            if (!_aborted)
                _test_client.stop();
            _listener.transactionRunnerFinished();
            if (_debug_progress)
                Debug.log.out("TransactionRunner.handleCompletion() - done.");

        }
    }

    //------------------------------------------------
    //  Methods implementing ConnectionListener
    //------------------------------------------------


    public void connectionOpened(ChannelConnectionHandler pHandler)
    {

    }


    public void connectionClosed(ChannelConnectionHandler pHandler, Error reasonForClose)
    {
        if (reasonForClose != null)
        {
            // A close with a reason is blamed on the last started transaction; a close with no
            // reason is ignored.
            transactionFailure(_txn_list[_start_count - 1], pHandler, reasonForClose);
        }
    }


    public void connectionInitiated(ChannelConnectionHandler pHandler)
    {
        pHandler.addTransactionListener(this);

        if (_debug_progress)
            Debug.log.out("Testing proxy configuration: connection initiated.");

    }


    //------------------------------------------------
    //  Methods implementing TransactionListener
    //------------------------------------------------


    public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler pHandler)
    {
    }


    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler pHandler)
    {
    }


    public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler pHandler)
    {
    }


    public void responseStarted(HttpTransaction txn, ChannelConnectionHandler pHandler)
    {
    }


    public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler pHandler)
    {
        // The response is cloned because the handler's own response may be reused for later
        // traffic on that connection.
        txn.setResponse(HttpResponseFactory
            .cloneResponse(((ServerConnectionHandler)pHandler).peekResponse()));
        _completion_count++;

        if (_debug_progress)
            Debug.log.out("TransactionRunner.responseCompleted() - completed with status " + txn.getResponse().getStatusLine().toString());

        handleCompletion();
    }


    public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler pHandler, Error error)
    {
        // Throws ArrayIndexOutOfBoundsException if the transaction is not one of this runner's.
        _error_list[getTransactionIndex(txn)] = error;
        _completion_count++;

        if (_debug_progress)
            Debug.log.out("TransactionRunner.transactionFailure() - failed: " + error.toString());

        handleCompletion();
    }


    public void addTransactionRunnerListener(TransactionRunnerListener listener)
    {
        _listener_manger.addTarget(listener);
    }


    public void removeTransactionRunnerListener(TransactionRunnerListener listener)
    {
        _listener_manger.removeTarget(listener);
    }


    private MethodDispatcher _listener_manger = new MethodDispatcher(
        TransactionRunnerListener.class);
    private TransactionRunnerListener _listener = (TransactionRunnerListener)MethodDispatcher.getImplementation(
        _listener_manger);
    private ListDrivenClient _test_client;

    private NetworkContext _context;

    // the list of transactions to run
    private HttpTransaction[] _txn_list;

    // the list of errors for each transaction in the _txn_list (if the transacton succeeded then it is "null")
    private Error[] _error_list;

    // provides a count of the transactions which started executing
    private int _start_count;

    // provides a count of the transactions which completed executing
    private int _completion_count;

    private boolean _aborted;

    /**
     * Read once when the class loads, so changing the debug property later has no effect.
     */
    public static boolean _debug_progress = DebugProperties.getDebugState("TransactionRunner.progress");

}
