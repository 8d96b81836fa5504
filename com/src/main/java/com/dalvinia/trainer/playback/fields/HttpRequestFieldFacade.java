/*
 * Request facade tied to an HttpTransaction: the transaction's RequestDataSource is its current
 * source, and setSource and applyReplacements write a new RequestDataSource back into the
 * transaction. It adds a URL child ahead of the inherited start line, headers and body. It also
 * wraps the inherited parser registry with the transaction's parser preferences. Its recorded
 * source is a RequestDataSource assembled from each part's recorded source.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;
import com.dalvinia.trainer.playback.fields.parsers.PreferencedParserRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class HttpRequestFieldFacade
extends HttpMessageFieldFacade
{
    private final HttpTransaction _txn;
    
    public HttpRequestFieldFacade(HttpTransaction txn) {
        super(txn.getRequest());
        _txn = txn;
    }
    
    public HttpRequestFieldFacade(HttpTransaction txn, ParserRegistry registry) {
        super(txn.getRequest(),registry);
        _txn = txn;
    }
    
    @Override
    public RequestDataSource getCurrentSource() {
        return _txn.getRequestDataSource();
    }
    
    @Override
    public DataSource getRecordedSource() {
        // One Recorded context is shared by the empty body source and the assembled
        // RequestDataSource.
        DataSourceInitializer dini = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded);
        BodyFacade dfac = getBody();
        DataSource body;
        // Without a body facade, as for a request other than PUT or POST, an empty byte source
        // fills the body slot, so RequestDataSource gets all four parts in both branches.
        if(dfac != null)
            body = dfac.getRecordedSource();
        else
            body = ByteArrayDataSource.createFromByteArray(dini, ByteArrayUtils.EMPTY_DATA, 0, 0);
        return new RequestDataSource(dini, getUrl().getRecordedSource(), getStartLine().getRecordedSource(),
                                     getHeaderSet().getRecordedSource(), body);
    }
    
    @Override
    public void setSource(DataSource source, boolean full_reparse, DataSourceReplacementConflictHandler callback)
    {
        // The source must be a RequestDataSource, the type getSupportedDataSourceType reports, or
        // the cast throws ClassCastException; the reparse flag and the conflict callback are not
        // used.
        _txn.setRequestDataSource((RequestDataSource)source);
    }

    @Override
    public Class<? extends DataSource> getSupportedDataSourceType()
    {
        return RequestDataSource.class;
    }
    
    @Override
    protected void applyReplacements(DataSourceReplacementContext context)
    {
        RequestDataSource src = getCurrentSource();
        // When replaceReferences returns the same instance nothing changed, so the transaction is
        // updated only when a different source comes back.
        DataSource updated = src.replaceReferences(context);
        if(updated != src)
            _txn.setRequestDataSource((RequestDataSource)updated);
        else if(DEBUG_CHANGE_TO_SELF)
            Debug.log.out("HttpRequestFieldFacade - change requested, but no change was made. Possible attempt to set a field to itself?");
    }
    
    public UrlFieldFacade getUrl() {
        return new UrlFieldFacade(this);
    }
    
    @Override
    public List<FieldFacade> getChildren() {
        // Children come in the order URL, start line, headers, then the body when present.
        List<FieldFacade> result = new ArrayList<FieldFacade>(3);
        result.add(getUrl());
        result.add(getStartLine());
        result.add(getHeaderSet());
        BodyFacade body = getBody();
        if(body!=null)
            result.add(body);
        return result;
    }
    
    @Override
    protected void addComponents(LinkedHashMap<String,FieldFacade> map) {
        // URL goes in before the inherited entries, so it is first in the ordered map.
        map.put(HttpMessageFieldData.COMPONENT_URL, getUrl());
        super.addComponents(map);
    }

    /**
     * Public mutable switch; when true, a replacement that leaves the request source unchanged is
     * logged.
     */
    public static boolean DEBUG_CHANGE_TO_SELF = false;

    public HttpTransaction getTransaction()
    {
        return _txn;
    }
    
    /**
     * Each call builds a new PreferencedParserRegistry around the registry given at construction
     * and reads the transaction's preferences at that moment.
     */
    @Override
    protected ParserRegistry getChildParserRegistry()
    {
        // We incorporate the preferences of the transaction
        return new PreferencedParserRegistry(super.getChildParserRegistry(), _txn.getParserPreferences());
    }
    
    @Override
    public HttpRequest getMessage() {
        // The message given to the superclass is txn.getRequest(), and this narrows it back to
        // HttpRequest.
        return (HttpRequest)super.getMessage();
    }
    
}
