/*
 * Leaf metric set for one HTTP transaction, with no children of its own.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.net.http.HttpTransaction;

public class TransactionMetricSetDefinition extends MetricSetDefinition
{
    public TransactionMetricSetDefinition(int set_id, HttpTransaction txn)
    {
        super(set_id);
        _txn = txn;
    }

     public TransactionMetricSetDefinition(int set_id, TransactionMetricSetDefinition source, HttpTransaction txn)
    {
        super(set_id, source);
        _txn = txn;
    }

    public HttpTransaction getTransaction()
    {
         return _txn;
    }

    public TransactionMetricSetDefinition copyDefinition(LoadtestResultDefinition new_result)
    {
         // The copy shares the same HttpTransaction object; only the set id is new.
         return new TransactionMetricSetDefinition(new_result.getNextSetID(), this, _txn);
    }

    private HttpTransaction _txn;

    final static long serialVersionUID = -4484811763415461494L;
}
