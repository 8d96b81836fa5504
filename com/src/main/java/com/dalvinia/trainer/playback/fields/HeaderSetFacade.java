/*
 * Presents an HTTP message's header block as a list facade whose children are the individual
 * headers. Its current source comes from the header part of the parent request's
 * RequestDataSource. Its recorded source is either a recorded source already linked from that
 * request or a new byte source over the message's header bytes. It also computes the offsets where
 * new headers can be inserted, finds headers by HeaderID, adds authentication parsers to the child
 * parser registry when a system property asks for it, and tags synthetic children as headers.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DerivedDataSource;
import com.dalvinia.trainer.playback.datasource2.ReferenceDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.fields.parsers.AuthenticationHeaderParser;
import com.dalvinia.trainer.playback.fields.parsers.InheritableParserRegistry;
import com.dalvinia.trainer.playback.fields.parsers.NtlmMessageParser;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class HeaderSetFacade
extends ListBinaryFieldFacade
{
    HeaderSetFacade(HttpMessageFieldFacade parent,
                    ParsedListFieldData<? extends BaseNameValueFieldData<? extends ParsedBinaryFieldData>> field)
    {
        // The relative UID HEADERS is the same string as HttpMessageFieldData.COMPONENT_HEADERS.
        super(parent, new FieldFacadeRelativeUID("HEADERS"), TextFactory.getText("Headers"), field);
    }
    
    @Override
    protected DatasourceLookupResult lookupCurrentSource()
    {
        // The base HttpMessageFieldFacade returns null as its current source, so for a response
        // the instanceof test fails and the headers are reported as overlapped instead of being
        // looked up.
        DataSource src = ((HttpMessageFieldFacade)getParent()).getCurrentSource();
        if(src instanceof RequestDataSource) {
            return DatasourceLookupResult.createResult(getField(), ((RequestDataSource)src).getHeaderSource());
        } else {
            return DatasourceLookupResult.OVERLAPPED_RESULT;
        }
    }
    
    @Override
    public DataSource getRecordedSource() 
    {
        FieldFacade parent = getParent();
        // A parent that is not a message facade yields no recorded source.
        if(!(parent instanceof HttpMessageFieldFacade))
            return null;
        
        // Try to special case links to the recorded source
        if(parent instanceof HttpRequestFieldFacade) {
            HttpRequestFieldFacade reqparent = (HttpRequestFieldFacade)parent;
            // One level of ReferenceDataSource is unwrapped, so a header source that only points
            // at a recorded constant still resolves to that constant.
            DataSource s = reqparent.getCurrentSource().getHeaderSource();
            if(s instanceof ReferenceDataSource)
                s = ((ReferenceDataSource)s).getSource();
            if(s instanceof ConstantDataSource) {
                if(AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(s)))
                    return s;
            }
            // For a derived source, the constant it was built on is returned when that base was
            // authored as Recorded, instead of the derived source itself.
            if(s instanceof DerivedDataSource) {
                ConstantDataSource base = ((DerivedDataSource)s).getBaseSource();
                if(AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(base)))
                    return base;
            }
        }
        
        // Used for responses and for request sources that do not lead back to recorded data: a new
        // Recorded byte source over the header bytes now in the message, from offset 0 for
        // getLength bytes.
        HeaderSet headers = ((HttpMessageFieldFacade)parent).getMessage().getHeaders();
        return ByteArrayDataSource.createFromByteArray(
                DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), 
                headers.peekBytes(), 0,headers.getLength()
        );
    }
    
    @Override
    protected List<InsertionReferencePoint> getInsertionOffsetPoints() {
        // Offsets are relative to the header block. The first header gets a point at its start,
        // its own span and a point at its end, and each later header adds only its span and its
        // end point. Example: headers at offset 0 length 10 and offset 12 length 8 give (0,0),
        // (0,10 element), (10,0), (12,8 element), (20,0).
        List<InsertionReferencePoint> result = new ArrayList<InsertionReferencePoint>();
        Iterator<?> iter = getField().getChildren().iterator();
        // With no headers the only point is (0,0), before the blank line that ends the headers.
        if(iter.hasNext()) {
            ParsedBinaryFieldData data = (ParsedBinaryFieldData)iter.next();
            result.add(new InsertionReferencePoint(data.getSourceOffset(), 0, InsertionReferenceType.AFTER_DELIMITER_BEFORE_ELEMENT, data));
            result.add(new InsertionReferencePoint(data.getSourceOffset(), data.getSourceLength(), InsertionReferenceType.ELEMENT, data));
            result.add(new InsertionReferencePoint(data.getSourceOffset() + data.getSourceLength(), 0, InsertionReferenceType.AFTER_DELIMITER_BEFORE_ELEMENT, data));
        } else {
            result.add(new InsertionReferencePoint(0, 0, InsertionReferenceType.AFTER_DELIMITER_BEFORE_ELEMENT, null));
        }
        while(iter.hasNext()) {
            ParsedBinaryFieldData data = (ParsedBinaryFieldData)iter.next();
            result.add(new InsertionReferencePoint(data.getSourceOffset(), data.getSourceLength(), InsertionReferenceType.ELEMENT, data));
            result.add(new InsertionReferencePoint(data.getSourceOffset() + data.getSourceLength(), 0, InsertionReferenceType.AFTER_DELIMITER_BEFORE_ELEMENT, data));
        }
        return result;
    }
    
    /**
     * Walks the current child facades in order and collects each name/value child whose name text
     * matches id; returns an empty list when there are no children or nothing matches.
     */
    public List<NameValueFieldFacade> getHeadersById(HeaderID id) {
        List<NameValueFieldFacade> list = new ArrayList<NameValueFieldFacade>();
        Collection<? extends FieldFacade> collection = getChildren();
        if(collection != null) {
            for(FieldFacade child : collection) {
                if(child instanceof NameValueFieldFacade) {
                    NameValueFieldFacade facade = (NameValueFieldFacade)child;
                    if(id.isMatch(facade.getName().getStringValue()))
                        list.add(facade);
                }
            }
        }
        return list;
    }
    
    @Override
    protected ParserRegistry getChildParserRegistry() {
        // Without the detailed-authentication setting the inherited registry is used unchanged;
        // with it, the authentication header parser and the NTLM message parser are layered over
        // the inherited one.
        ParserRegistry registry = super.getChildParserRegistry();
        if(SystemProperties.getInstance().showDetailedAuthenticationFields()) {
            registry = new InheritableParserRegistry(registry, 
                    new AuthenticationHeaderParser(), new NtlmMessageParser()
            );
        }
        return registry;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public List<? extends FieldFacade> getChildren()
    {
        // Each synthetic child produced by the base class gets the single type Header on every
        // call, the same type HttpMessageFieldData gives parsed headers; the list itself is
        // returned exactly as super built it.
        List<? extends FieldFacade> children = super.getChildren();
        for(FieldFacade facade : children) {
            if(facade instanceof SyntheticFieldFacade)
                ((SyntheticFieldFacade)facade).setTypes(Arrays.<FieldType>asList(FieldType.Header));
        }
        return children;
    } 
}
