package com.dalvinia.report.testcase;

import com.aldelix.net.WebPageGrouper;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;

/**
 * enumeration class to count total image size (including repeated ones if a testcase recorded any)
 */
class ImageTotalSizeCalculator extends TestCaseEnumerationAdapter {
    /**
     * count total size
     * @see com.aldelix.trainer.model.TestCaseEnumerationAdapter#transaction(com.dalvinia.net.http.HttpTransaction, int)
     */
    public void transaction(HttpTransaction txn, int idx) {
        if (WebPageGrouper.isImage(txn)) {
            // The recorded body length is preferred; the Content-Length header is used only when
            // no body is held.
            MessageBody body = txn.getResponse().getBody();
            if (body != null) {
                _size += body.getLength();
            } else {
                String len = txn.getResponse().getHeaders().getHeaderValueByID(HeaderID.CONTENT_LENGTH); 
                if (len != null) {
                    // A non-numeric Content-Length throws NumberFormatException and aborts the
                    // enumeration.
                    _size += Integer.parseInt(len);
                }
            }
        }
    }
    
    /**
     * Long so that totals of many images do not overflow; read directly by TestcaseReportModel.
     */
    long _size = 0L;
}
