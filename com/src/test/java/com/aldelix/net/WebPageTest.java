package com.aldelix.net;

import static org.junit.Assert.assertEquals;

import com.aldelix.model.CompositeWrapper;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;

import org.junit.Test;

/**
 * How long a page is expected to take, as testcase and report estimates add it up.
 */
public class WebPageTest
{
    private static HttpTransaction transaction(long duration_ms)
    {
        HttpTransaction transaction = new HttpTransaction();
        HttpTransactionMetrics metrics = new HttpTransactionMetrics();
        metrics.setResponseDuration(duration_ms);
        transaction.setMetrics(metrics);
        return transaction;
    }

    @Test
    public void theLongestTransactionAfterThePageTransactionAddsToTheEstimate()
    {
        HttpTransaction page = transaction(200);
        WebPage wp = new WebPage(transaction(100));
        wp.add(new CompositeWrapper(page));
        wp.add(new CompositeWrapper(transaction(50)));
        wp.add(new CompositeWrapper(transaction(80)));
        // The page transaction is the second one added, so only 50 and 80 come after it.
        wp.setPageTransaction(page);

        // 100 and 200 one after the other, then the longest later one (80); all 430 shared by
        // 10 connections
        assertEquals(100 + 200 + 80 + 430 / 10, wp.estimateDuration(1000000, 1000000, 10, null));
    }
}
