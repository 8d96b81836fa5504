package com.dalvinia.report.testcase;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Model of an HTTP Transaction for display in a report. 
 *
 */
public class TransactionModel {
    /**
     * Constructor
     * @param testcase the transaction belongs to
     * @param txn transaction
     */
    public TransactionModel(HTTPTestCase testcase, HttpTransaction txn) {
        _testcase = testcase;
        _txn = txn;
    }
    
    /**
     * Get transaction title
     * @return
     */
    public String getTitle() {
        return _testcase.getTitle(_txn);
    }
    
    /**
     * Get transaction size
     * @return
     */
    public String getSize() {
        return NumberUtil.formatBytes(_txn.getMetrics().getSize());
    }
    
    /**
     * Get transaction size as a long number. For sorting purpose.
     * @return
     */
    public long getSizeLong() {
        return _txn.getMetrics().getSize();
    }
    
    /**
     * Get transaction duration
     * @return
     */
    public String getDuration() {
        return DateUtil.toDurationString(_txn.getMetrics().getDuration(),2);
    }
    
    /**
     * Get transaction duration. For sorting purpose.
     * @return
     */
    public long getDurationValue() {
        return _txn.getMetrics().getDuration();
    }
    
    /**
     * Get transaction status
     * @return
     */
    public int getStatus() {
        // Returns 0 for a transaction with no response, such as a network
        // failure.
        if (_txn.getResponse() == null) {
            return 0;
        }
        return _txn.getResponse().getStatusLine().getStatusCode();
    }
    
    /**
     * Get transaction request size
     * @return
     */
    public String getRequestSize() {
        return NumberUtil.formatBytes(getRequestSizeLong());
    }
    
    /**
     * Get transaction request size as a long number. For sorting purpose.
     * @return
     */
    public long getRequestSizeLong() {
        return _txn.getMetrics().getRequestSize();
    }
    
    /**
     * Get transaction response size
     * @return
     */
    public String getResponseSize() {
        return NumberUtil.formatBytes(getResponseSizeLong());
    }

    /**
     * Get transaction response size as a long number. For sorting purpose.
     * @return
     */
    public long getResponseSizeLong() {
        return _txn.getMetrics().getResponseSize();
    }

    /**
     * Get transaction request duration
     * @return
     */
    public String getRequestDuration() {
        return DateUtil.toDurationString(_txn.getMetrics().getRequestDuration(),2);
    }

    /**
     * Get transaction request duration. For sorting purpose.
     * @return
     */
    public long getRequestDurationValue() {
        return _txn.getMetrics().getRequestDuration();
    }
    
    /**
     * Get transaction response duration
     * @return
     */
    public String getResponseDuration() {
        return DateUtil.toDurationString(_txn.getMetrics().getResponseDuration(),2);
    }
    
    /**
     * Get transaction response duration. For sorting purpose.
     * @return
     */
    public long getResponseDurationValue() {
        return _txn.getMetrics().getResponseDuration();
    }
    
    /**
     * Get transaction time to first byte
     * @return
     */
    public String getTimeToFirstByte() {
        return DateUtil.toDurationString(_txn.getMetrics().getTimeToFirstByte(),2);
    }
    
    /**
     * Get transaction time to first byte. For sorting purpose.
     * @return
     */
    public long getTimeToFirstByteValue() {
        return _txn.getMetrics().getTimeToFirstByte();
    }

    private HTTPTestCase _testcase;
    private HttpTransaction _txn;
}
