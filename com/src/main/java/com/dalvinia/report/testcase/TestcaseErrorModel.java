/*
 * Describes one failed HTTP transaction of a testcase for display as a localized type label, a
 * description and the transaction's title. getType() and getDescription() test the same cases in
 * the same order: a ValidationError on the transaction, then a response with a positive status
 * code, then a response whose code is zero or less, then no response.
 */
package com.dalvinia.report.testcase;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.ValidationError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Model of a testcase error for display.
 * 
 */
public class TestcaseErrorModel {
    /**
     * Constructor
     * @param testcase
     * @param txn
     */
    public TestcaseErrorModel(HTTPTestCase testcase, HttpTransaction txn) {
        _testcase = testcase;
        _txn = txn;
    }
    
    /**
     * Get error type
     * @return
     */
    public String getType() {
        // Checked before the response, so a validation error is reported as such even when the
        // server answered.
        if (_txn.getError() instanceof ValidationError) {
            return TextFactory.getText("TestcaseErrorModel.type.validation");
        } else if (_txn.getResponse() != null) {
            // A positive code means the server replied; zero or less is treated as a network
            // failure.
            if (_txn.getResponse().getStatusLine().getStatusCode() > 0) {
                return TextFactory.getText("TestcaseErrorModel.type.http");
            } else {
                return TextFactory.getText("TestcaseErrorModel.type.network");
            }
        } else {
            return TextFactory.getText("TestcaseErrorModel.type.unknown");
        }
    }
    
    /**
     * Get error description
     * @return
     */
    public String getDescription() {
        if (_txn.getError() instanceof ValidationError) {
            return ((ValidationError)_txn.getError()).getLongDescription();
        } else if (_txn.getResponse() != null) {
            int status_code = _txn.getResponse().getStatusLine().getStatusCode();
            if (status_code > 0) {
                // For example, status 404 with reason phrase "Not Found" gives "404 Not Found".
                return Integer.toString(status_code) + " " + _txn.getResponse().getStatusLine().getReasonPhrase(); 
            } else {
                return _txn.getResponse().getStatusLine().getReasonPhrase();
            }
        } else {
            // Empty when there is neither a validation error nor a response.
            return "";
        }
    }
    
    /**
     * Get transaction title
     * @return
     */
    public String getTitle() {
        return _testcase.getTitle(_txn);
    }
    
    // data members
    private HTTPTestCase _testcase;
    private HttpTransaction _txn;
}
