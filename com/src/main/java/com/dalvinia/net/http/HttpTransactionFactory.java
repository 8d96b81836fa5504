package com.dalvinia.net.http;

import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.processor.TransactionProcessorList;
import com.dalvinia.net.http.validator.HttpValidatorList;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ListIterator;

/**
 * Provides functionality for creating HTTP transaction objects
 */
public class HttpTransactionFactory
{
    /**
     * Clones a transaction
     */
    public static HttpTransaction cloneTransaction(HttpTransaction txn)
    {
        // Request, response, filter, extractor, post-processor and validator lists and metrics are
        // copied; the data source, error and title are shared by reference.
        if (txn == null)
            return null;

        final HttpTransaction clone = new HttpTransaction();
        clone.setRequest(HttpRequestFactory.cloneRequest(txn.getRequest()));
        clone.setResponse(HttpResponseFactory.cloneResponse(txn.getResponse()));

        // The filter list is built for the clone, and the filter map is rebuilt to match it.
        clone.setFilters(new HttpFilterList(clone, txn.getFilters()));
        clone.resetFilterMap();

        clone.setExtractors(new HttpExtractorList(txn.getExtractors()));
        clone.setPostProcessors(new TransactionProcessorList(txn.getPostProcessors()));
        clone.setValidators(new HttpValidatorList(txn.getValidators()));

        clone.setFilteredByHostname(txn.getFilteredByHostname());

        final List intercepted_txn_list = txn.getInterceptedTransactions();
        if (intercepted_txn_list != null)
        {
            // Intercepted transactions are cloned recursively, and their order is kept by using
            // the iterator's index.
            final HttpTransaction[] intercepted = new HttpTransaction[intercepted_txn_list.size()];
            final ListIterator it = intercepted_txn_list.listIterator();
            while (it.hasNext())
                intercepted[it.nextIndex()] = cloneTransaction((HttpTransaction)it.next());
            clone.setInterceptedTransactions(intercepted);
        }

        final RequestDataSource r = txn.peekRequestDataSource();
        // The request data source is shared with the original, not copied.
        if (r != null)
            clone.setRequestDataSource(r);

        // Metrics must be non-null here, unlike the setters below, which create them on demand.
        clone.setMetrics(txn.getMetrics().clone());
        clone.setSecure(txn.isSecure());
        clone.setError(txn.getError());
        clone.setTitle(txn.getTitle());
        return clone;
    }

    /**
     * Creates an HTTP transaction entirely from the specified request/response file pair.
     */
    public static HttpTransaction buildTransactionFromFiles(File req_file, File res_file) throws ParsingException, IOException
    {
        final HttpRequest req = HttpRequestFactory.createFromFile(req_file);
        final HttpResponse res = HttpResponseFactory.createFromFile(res_file);
        final HttpTransaction txn = new HttpTransaction();
        txn.setRequest(req);
        txn.setResponse(res);
        txn.setFilters(new HttpFilterList(txn));
        // Both request and response durations are measured from this start, so they only cover the
        // time since the files were parsed.
        initMetrics(txn, System.nanoTime() / 1000000L);
        return txn;
    }

    /**
     * Request metrics are set before response metrics; both read the clock independently, so each
     * duration is measured from start.
     */
    public static void initMetrics(HttpTransaction txn, long start)
    {
        setRequestMetrics(txn, start);
        setResponseMetrics(txn, start);
    }

    /**
     * Calculate the response metrics (duration and size) for the
     * transaction and save them to the appropriate fields.
     * @param txn HTTP transaction to update
     * @param request_time request start time, in milliseconds
     */
    public static void setResponseMetrics(HttpTransaction txn, long request_time)
    {
        HttpTransactionMetrics metrics;
        if ((metrics = txn.getMetrics()) == null)
        {
            metrics = new HttpTransactionMetrics();
            txn.setMetrics(metrics);
        }
        // Time is in milliseconds from System.nanoTime(), so request_time must come from the same
        // clock, not from currentTimeMillis().
        metrics.setResponseDuration((System.nanoTime() / 1000000L) - request_time);
        metrics.setResponseSize(txn.getResponse().getLength());
    }

    /**
     * Calculate the request metrics (duration and size) for the transaction and save them to the
     * appropriate fields.
     * @param txn HTTP transaction to be updated
     * @param request_time the time the request was started, in milliseconds.
     * @return the current <i>nanoTime()</i> value, in milliseconds.
     */
    public static long setRequestMetrics(HttpTransaction txn, long request_time)
    {
        HttpTransactionMetrics metrics;
        if ((metrics = txn.getMetrics()) == null)
        {
            metrics = new HttpTransactionMetrics();
            txn.setMetrics(metrics);
        }
        // The returned value can serve as the start time for a later setResponseMetrics call.
        final long cur_time = System.nanoTime() / 1000000L;
        metrics.setRequestDuration(cur_time - request_time);
        metrics.setRequestSize(txn.getRequest().getLength());
        return cur_time;
    }
}
