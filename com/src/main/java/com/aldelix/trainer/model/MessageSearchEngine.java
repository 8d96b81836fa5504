/*
 * Searches the recorded HTTP transactions of a test case for requests that match one or more
 * criteria: a header, a query parameter name or value, a POST body field value, or a Basic or NTLM
 * Authorization header. Criteria are set through the setters, or by a static helper that builds a
 * fresh engine with a single criterion. findTransactions then walks every page of the test case
 * and every transaction on each page, testing the request against each criterion that is set. The
 * setters must be called before findTransactions, because the criteria are read only during that
 * walk.
 */
package com.aldelix.trainer.model;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.net.WebPage;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionList;

import java.util.Enumeration;

public class MessageSearchEngine {
    
    public MessageSearchEngine(HTTPTestCase httptc) {
        _testcase = httptc;
    }
    
    /**
     * Collects matches from all pages into one list, but returns null rather than an empty list
     * when nothing matched, so callers, including every static helper, must check for null.
     */
    public HttpTransactionList findTransactions() {
        HttpTransactionList transactions = new HttpTransactionList();
        // Each child of the test case is cast to WebPage, so any other child type fails with
        // ClassCastException.
        Enumeration pages = _testcase.getChildren();
        while (pages.hasMoreElements()) {
            WebPage page = (WebPage)pages.nextElement();
            findTransactions(page, transactions);
        }
        if (transactions.size() > 0) {
            return transactions;
        }
        return null;
    }
    
    /**
     * Appends to the caller's list instead of returning one, so several pages can share a single
     * result list. Each page child must be a CompositeWrapper around an HttpTransaction.
     */
    public void findTransactions(WebPage page, HttpTransactionList transactions) {
        Enumeration objs = page.getChildren();
        while (objs.hasMoreElements()) {
            CompositeWrapper wrapper = (CompositeWrapper)objs.nextElement();
            HttpTransaction txn = (HttpTransaction)wrapper.getWrappedObject();
            // Criteria are tested independently and combined as OR: a transaction that matches two
            // set criteria is passed to addTransaction twice, and with no criterion set nothing is
            // added.
            if (_header_id != null) {
                if (findByHeader(txn, _header_id)) {
                    transactions.addTransaction(txn);
                }
            }
            if (_param_name != null) {
                if (findByParameterName(txn, _param_name)) {
                    transactions.addTransaction(txn);
                }
            }
            if (_param_value != null) {
                if (findByParameterValue(txn, _param_value)) {
                    transactions.addTransaction(txn);
                }
            }
            if (_field_value != null) {
                if (findByFormFieldValue(txn, _field_value)) {
                    transactions.addTransaction(txn);
                }
            }
            if (_basic_auth) {
                if (findByBasicAuth(txn)) {
                    transactions.addTransaction(txn);
                }
            }
            if (_ntlm_auth) {
                if (findByNtlmAuth(txn)) {
                    transactions.addTransaction(txn);
                }
            }
        }
    }
    
    /**
     * Only POST requests are checked; for any other method the body is never parsed, so a GET
     * whose body holds the value does not match.
     */
    private boolean findByFormFieldValue(HttpTransaction txn, String value) {
        if (txn.getRequest().getRequestLine().getMethod() != HttpRequestMethod.POST) {
            return false;
        }
        BodyFieldMap map = BodyFieldMap.getMap(txn.getRequest());
        // findFieldByValue gives -1 when no body field holds the value; any other index counts as
        // a match.
        if (map.findFieldByValue(value) != -1) {
            return true;
        }
        return false;
    }
    
    private boolean findByParameterValue(HttpTransaction txn, String value) {
        // Only the query string of the request URL is searched, not the body.
        if (txn.getRequest().getRequestLine().getUrl().findQueryParameterValue(value) != -1) {
            return true;
        }
        return false;
    }
    
    private boolean findByParameterName(HttpTransaction txn, String name) {
        if (txn.getRequest().getRequestLine().getUrl().findQueryParameter(name) != -1) {
            return true;
        }
        return false;
    }
    
    private boolean findByHeader(HttpTransaction txn, HeaderID header_id) {
        if (txn.getRequest().getHeaders().findHeaderByID(header_id) != -1) {
            return true;
        }
        return false;
    }
    
    private boolean findByBasicAuth(HttpTransaction txn) {
        // A missing Authorization header comes back as null and is treated as no match.
        String authorization = txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.AUTHORIZATION);
        if (authorization == null) {
            return false;
        }
        // The scheme prefix is compared case-insensitively: "Basic abc" lowercases to "basic abc"
        // and matches, while "Bearer abc" does not.
        return authorization.toLowerCase().startsWith("basic");
    }
    
    private boolean findByNtlmAuth(HttpTransaction txn) {
        String authorization = txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.AUTHORIZATION);
        if (authorization == null) {
            return false;
        }
        return authorization.toLowerCase().startsWith("ntlm");
    }
    
    public void setHeaderID(HeaderID header_id) {
        _header_id = header_id;
    }
    
    public void setParameterName(String name) {
        _param_name = name;
    }
    
    public void setParameterValue(String value) {
        _param_value = value;
    }
    
    public void setFormFieldValue(String value) {
        _field_value = value;
    }
    
    public void setBasicAuthentication(boolean enabled) {
        _basic_auth = enabled;
    }
    
    public void setNtlmAuthentication(boolean enabled) {
        _ntlm_auth = enabled;
    }
    
    /**
     * Each static helper sets exactly one criterion on a new engine and returns null when no
     * transaction matches.
     */
    public static HttpTransactionList findByHeader(HTTPTestCase httptc, HeaderID header_id) {
        MessageSearchEngine searcher = new MessageSearchEngine(httptc);
        searcher.setHeaderID(header_id);
        return searcher.findTransactions();
    }
    
    public static HttpTransactionList findByQueryParameterName(HTTPTestCase httptc, String name) {
        MessageSearchEngine searcher = new MessageSearchEngine(httptc);
        searcher.setParameterName(name);
        return searcher.findTransactions();
    }
    
    public static HttpTransactionList findByQueryParameterValue(HTTPTestCase httptc, String value) {
        MessageSearchEngine searcher = new MessageSearchEngine(httptc);
        searcher.setParameterValue(value);
        return searcher.findTransactions();
    }
    
    public static HttpTransactionList findByFormFieldValue(HTTPTestCase httptc, String value) {
        MessageSearchEngine searcher = new MessageSearchEngine(httptc);
        searcher.setFormFieldValue(value);
        return searcher.findTransactions();
    }
    
    public static HttpTransactionList findByBasicAuth(HTTPTestCase httptc) {
        MessageSearchEngine searcher = new MessageSearchEngine(httptc);
        searcher.setBasicAuthentication(true);
        return searcher.findTransactions();
    }
    
    public static HttpTransactionList findByNtlmAuth(HTTPTestCase httptc) {
        MessageSearchEngine searcher = new MessageSearchEngine(httptc);
        searcher.setNtlmAuthentication(true);
        return searcher.findTransactions();
    }
    
    /**
     * Sums the filter counts of every transaction the TestCaseEnumerator reports, through a local
     * adapter whose counter field keeps the total after enumeration; for example, three
     * transactions with 2, 0 and 1 filters give 3.
     */
    public static int countFilters(HTTPTestCase httptc) {
        class Counter2 extends TestCaseEnumerationAdapter {
            public int num_filters = 0;
            
            public void transaction(HttpTransaction txn, int page_id) {
                num_filters += txn.getFilters().size();
            }
        }
        Counter2 counter = new Counter2();
        TestCaseEnumerator tce = new TestCaseEnumerator(httptc, counter);
        tce.enumerate();
        return counter.num_filters;
    }
    
    /**
     * Follows the same pattern as countFilters, but sums extractor counts instead.
     */
    public static int countExtractors(HTTPTestCase httptc) {
        class Counter2 extends TestCaseEnumerationAdapter {
            public int num_extractors = 0;
            
            public void transaction(HttpTransaction txn, int page_id) {
                num_extractors += txn.getExtractors().size();
            }
        }
        Counter2 counter = new Counter2();
        TestCaseEnumerator tce = new TestCaseEnumerator(httptc, counter);
        tce.enumerate();
        return counter.num_extractors;
    }
    
    /**
     * A null or false value disables the matching criterion, and every criterion starts disabled.
     */
    private HeaderID _header_id = null;
    private String _param_name = null;
    private String _param_value = null;
    private String _field_value = null;
    private HTTPTestCase _testcase = null;
    private boolean _basic_auth = false;
    private boolean _ntlm_auth = false;
}
