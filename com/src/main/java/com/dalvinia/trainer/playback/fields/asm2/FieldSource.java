/*
 * Places one field within the recorded test case by keeping the field together with a
 * TransactionCursor for its transaction, and finds that transaction through the request enclosing
 * the field. The URL is cached after the first successful lookup.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;

import java.net.MalformedURLException;
import java.net.URL;

public class FieldSource extends BaseTransactionSource implements RequestSource {
    
    FieldSource(FieldFacade field, TransactionCursor cursor) {
        if(field == null) throw new NullPointerException("field");
        _field = field;
        _cursor = cursor;
    }
    
    /**
     * _field must be set before seek, because getTransaction reads it to find the enclosing
     * request.
     */
    public FieldSource(FieldFacade field, HTTPTestCase testcase) {
        if(field == null) throw new NullPointerException("field");
        _field = field;
        TransactionIterator ti = new TransactionIterator(testcase);
        ti.seek(getTransaction());
        _cursor = ti.getCursor();
    }
    
    public FieldFacade getField() {
        return _field;
    }
    
    public HttpRequestFieldFacade getRequest() {
        return FieldFacades.getRequest(_field);
    }
    
    public HttpTransaction getTransaction() {
        HttpRequestFieldFacade rf = getRequest();
        // Null when the field has no enclosing request.
        return rf==null?null:rf.getTransaction();
    }
    
    public TransactionCursor getCursor() {
        return _cursor;
    }
    
    public URL getUrl() throws MalformedURLException {
        if(_url == null) {
            // If the lookup throws, nothing is cached and the next call tries again.
            _url = super.getUrl();
        }
        return _url;
    }

    private final FieldFacade _field;
    private URL _url;
    private final TransactionCursor _cursor;
    
}
