package com.dalvinia.report.testcase;

import com.aldelix.net.WebPageGrouper;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.dalvinia.net.http.HttpTransaction;

/**
 * enumeration class to count total number image downloads (including repeated ones if a testcase recorded any)
 */
class ImageCounter extends TestCaseEnumerationAdapter {
    /**
     * count images
     * @see com.aldelix.trainer.model.TestCaseEnumerationAdapter#transaction(com.dalvinia.net.http.HttpTransaction, int)
     */
    public void transaction(HttpTransaction txn, int idx) {
        // Every image transaction counts, so an image fetched twice in one test case counts twice.
        if (WebPageGrouper.isImage(txn)) {
            _count++;
        }
    }
    
    /**
     * Read directly by TestcaseReportModel after enumeration finishes.
     */
    int _count = 0;
}
