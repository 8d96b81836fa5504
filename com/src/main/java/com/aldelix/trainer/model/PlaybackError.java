package com.aldelix.trainer.model;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;

/**
 * This class has two major functionalities: 
 * 1. It links an error to the metric data it is associated with. This data is used
 * to provide a presentation model for a specific engine, testcase or page.
 * 2. It buffers the HTTP request and response data.
 * When creating the model for analyzing data, we need to have a link from the data to the
 * original testcase. To associate loadtest errors with the testcase in the model we
 * link each error to the metric set id to which it applies. In particular there are three
 * cases: it would apply to an engine, a page or a transaction.
 */
public class PlaybackError extends com.aldelix.util.Error {
    /**
     * Create a playback error object.
     * @param metric_set_id the most specific metric set to which this error applies
     */
    public PlaybackError(long time, String description, int metric_set_id) {
        super(time, description);
        _metric_set_id = metric_set_id;
    }
    
    /**
     * If this error is associated with a transaction, this method returns the URL
     * for the transaction. Otherwise it returns the text for a deleted URL.
     * @return URL of the transaction
     */
    public String getURL(LoadtestResult result) {
        // Both a transaction error and a page error lead to a transaction here, the page error
        // through its page transaction.
        HttpTransaction txn = findOriginalTransaction(result);
        if (txn == null) {
            return TextFactory.getText("PlaybackError.deleted_url");
        }
        HttpRequest request = txn.getRequest();
        return request.getFullURL(txn.isSecure());
    }
    
    /**
     * If this error is associated with an engine, this method returns the
     * engine name, otherwise null.
     * @param result the loadtest result containing the definitions
     * @return engine name
     */
    public String getEngine(LoadtestResult result) {
        String engine_name = null;
        EngineMetricSetDefinition ems = getEngineDefinition(result);
        if (ems != null) {
            engine_name = ems.getName();
        }
        return engine_name;
    }
    
    /**
     * Returns the definition of the engine that contains the metric set of
     * this error, or null if there is none.
     * @return engine definition
     */
    public EngineMetricSetDefinition getEngineDefinition(LoadtestResult result) {
        EngineMetricSetDefinition result_def = null;
        // Takes the first engine whose definitions contain this error's metric set; later engines
        // are not checked.
        for (EngineMetricSetDefinition ems : result.getDefinition().getEngineDefinition().getSubsets()) {
            if (ems.findDefinition(_metric_set_id) != null) {
                result_def = ems;
                break;
            }
        }
        return result_def;
    }
    
    /**
     * Find the testcase to which this error is associated. If there is no
     * HTTP testcase for this error, this method returns null.
     * @param result the loadtest result to search
     * @return testcase
     */
    public HTTPTestCase getTestcase(LoadtestResult result) {
        // A negative id (METRIC_SET_ID_UNKNOWN is -1) never matches a definition, so the search is
        // skipped.
        if (_metric_set_id < 0) {
            return null;    // metric set id unknown
        }
        
        // Per-engine test summaries are searched first; the result-wide summary is only the
        // fallback.
        for (EngineMetricSetDefinition eng_def : result.getDefinition().getEngineDefinition().getSubsets()) {
            TestSummaryMetricDefinition tsmd = eng_def.getTestSummaryDefinition();
            if (tsmd == null) {
                continue;
            }
            HTTPTestCase httptc = findTestcase(tsmd);
            if (httptc != null) {
                return httptc;
            }
        }
        
        // If this summary is null, the loop in findTestcase throws NullPointerException.
        return findTestcase(result.getDefinition().getTestSummaryDefinition());
    }
    
    private HTTPTestCase findTestcase(TestSummaryMetricDefinition tsmd) {
        // The first profile entry that holds the metric set decides the result: a testcase that is
        // not HTTP gives null, and the remaining entries are not searched.
        for (ProfileEntryMetricSetDefinition entry_def : tsmd.getProfileEntryDefinitions()) {
            if (entry_def.findDefinition(_metric_set_id)!= null) {
                ITestcase testcase = entry_def.getProfileEntry().getITestcase();
                if (testcase instanceof HTTPTestCase) {
                    return (HTTPTestCase)testcase;
                }
                return null;
            }
        }
        return null;
    }
    
    public HttpTransaction findOriginalTransaction(LoadtestResult result) {
        HttpTransaction txn = null;
        MetricSetDefinition msd = getOriginatingDefinition(result);
        if (msd instanceof TransactionMetricSetDefinition) {
            txn = ((TransactionMetricSetDefinition)msd).getTransaction();
        } else if (msd instanceof PageMetricSetDefinition) {
            txn = ((PageMetricSetDefinition)msd).getPage().getPageTransaction();
        }
        return txn;
    }
    
    /**
     * Matches by transaction id, so the transaction found belongs to the given test case and not
     * to the loadtest definition.
     */
    public HttpTransaction findReplayTransaction(LoadtestResult result, HTTPTestCase httptc) {
        HttpTransaction txn = findOriginalTransaction(result);
        if (txn == null) {
            return null;
        }
        return httptc.findTransactionById(txn.getTransactionId());
    }
    
    /**
     * The lookup is cached in a transient field, so the first result passed in decides every later
     * answer for this object, and the cache is empty again after deserialization.
     */
    private MetricSetDefinition getOriginatingDefinition(LoadtestResult result) {
        if (_metric_set_id < 0) {
            return null;    // metric set id unknown
        }
        
        if (_source_definition == null) {
            _source_definition = result.getDefinition().findDefinition(_metric_set_id);
        }
        return _source_definition;
    }
    
    /**
     * If this error is associated with a transaction, this method returns the transaction
     * title from the testcase. If this error is not associated with a transaction,
     * this method returns an empty string. If the testcase is not found, it returns null.
     * @param result the result set for this error
     * @return transaction title
     */
    public String getTxnTitle(LoadtestResult result) {
        // An empty string means the error has no transaction, while null means it has one but no
        // HTTP testcase could be found; callers can tell the two apart.
        HttpTransaction txn = findOriginalTransaction(result);
        if (txn == null) {
            return "";
        }
        HTTPTestCase httptc = getTestcase(result);
        if (httptc == null) {
            return null;
        }
        return httptc.getTitle(txn);
    }
    
    public boolean hasDetailedPageInformation() {
        return getRequest() != null || getResponse() != null;
    }
    
    public void clearDetailedPageInformation() {
        _req = null;
        _resp = null;
    }
    
    public HttpResponse getResponse() {
        return _resp;
    }
    
    public void setResponse(HttpResponse response) {
        _resp = response;
    }
    
    public HttpRequest getRequest() {
        return _req;
    }
    
    public void setRequest(HttpRequest request) {
        _req = request;
    }
    
    public HttpTransaction[] getTransactionChain() {
        return _transaction_chain;
    }
    
    public void setTransactionChain(HttpTransaction ... chain) {
        _transaction_chain = chain;
    }
    
    public void setMetricSetId(int id) {
        _metric_set_id = id;
    }
    
    public int getMetricSetId() {
        return _metric_set_id;
    }
    
    /**
     * Request and response take part only by whether they are present, not by content, which keeps
     * equality cheap. hashCode uses only the metric set id, which stays consistent with this.
     */
    public boolean equals(Object o) {
        if (! super.equals(o)) {
            return false;
        }
        // A failed cast is caught and treated as not equal.
        try {
            PlaybackError fe = (PlaybackError)o;
            return _metric_set_id == fe._metric_set_id
                && (getRequest()  == null) == (fe.getRequest()  == null)
                && (getResponse() == null) == (fe.getResponse() == null);
        } catch (ClassCastException cce) {
        }
        return false;
    }
    
    public int hashCode() {
        return super.hashCode() ^ _metric_set_id;
    }
    
    /**
     * Streams written without the id field read it back as -1, which means unknown. An exception
     * stored under the legacy field name is passed on to the base class.
     */
    private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField gf = input.readFields();
        _resp = (HttpResponse)gf.get(CAPTURED_RESPONSE, null);
        _req = (HttpRequest)gf.get(CAPTURED_REQUEST, null);
        _metric_set_id = gf.get(METRIC_SET_ID, -1);
        _transaction_chain = (HttpTransaction[])gf.get(CAPTURED_TRANSACTION_CHAIN, null);

        java.lang.Throwable t = (java.lang.Throwable)gf.get(LEGACY_EXCEPTION_FIELD_NAME, null);
        if (t != null) {
            setException(t);
        }
    }
    
    /**
     * Nothing is written to the legacy exception field; it is declared only so that older streams
     * that hold it can still be read.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        ObjectOutputStream.PutField fields = oos.putFields();
        fields.put(CAPTURED_RESPONSE, _resp);
        fields.put(CAPTURED_REQUEST, _req);
        fields.put(METRIC_SET_ID, _metric_set_id);
        fields.put(CAPTURED_TRANSACTION_CHAIN, _transaction_chain);
        oos.writeFields();
    }
    
    private int _metric_set_id = 0;
    private HttpResponse _resp;
    private HttpRequest _req;
    private HttpTransaction[] _transaction_chain;
    private transient MetricSetDefinition _source_definition = null;
    
    // Value of metric set id unknown.
    public static final int METRIC_SET_ID_UNKNOWN = -1;
    private static final long serialVersionUID = -55136005676181406L;
    
    private static final String CAPTURED_REQUEST = "_req";
    private static final String CAPTURED_RESPONSE = "_resp";
    private static final String CAPTURED_TRANSACTION_CHAIN = "_transaction_chain";
    private static final String METRIC_SET_ID = "_metric_set_id";
    private static final String LEGACY_EXCEPTION_FIELD_NAME = "_exception";
    /**
     * These names and types fix the serialized form; renaming a field or changing a type breaks
     * reading of existing data.
     */
    private static final ObjectStreamField serialPersistentFields[] = new ObjectStreamField[] {
        new ObjectStreamField(CAPTURED_RESPONSE, HttpResponse.class),
        new ObjectStreamField(CAPTURED_REQUEST, HttpRequest.class),
        new ObjectStreamField(METRIC_SET_ID, Integer.TYPE),
        new ObjectStreamField(CAPTURED_TRANSACTION_CHAIN, HttpTransaction[].class),
        new ObjectStreamField(LEGACY_EXCEPTION_FIELD_NAME, Throwable.class),
    };
}
