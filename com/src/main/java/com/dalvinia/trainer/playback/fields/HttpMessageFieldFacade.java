/*
 * Root facade for a single HTTP message, with no parent. Its start line, header and body facades
 * are created on demand from an HttpMessageFieldData over the same message. It has no current data
 * source of its own, and its recorded source concatenates the recorded sources of its parts. The
 * parser registry given at construction is what its children inherit, and subclasses extend the
 * component map through addComponents.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpMessageFieldFacade
extends BaseComponentFieldFacade
implements ComponentFieldFacade
{
    public HttpMessageFieldFacade(HttpMessage message) {
        this(message, ParserRegistry.getGlobalParserRegistry());
    }
    
    public HttpMessageFieldFacade(HttpMessage contained, ParserRegistry parserRegistry) {
        // The relative UID embeds the message's UUID, so facades over different messages get
        // different UIDs.
        super(null, new FieldFacadeRelativeUID("message("+contained.getUUID().toString()+")"), "transaction");
        _message = contained;
        _field = new HttpMessageFieldData(_message);
        // The registry is checked after the field data is built; a null registry makes
        // construction fail with a NullPointerException.
        if(parserRegistry==null)
            throw new NullPointerException("parser registry");
        _parser_registry = parserRegistry;
    }

    @Override
    public HttpMessageFieldData getField() { return _field; }
    
    @Override
    public DataSource getCurrentSource(boolean noexpansion) {
        // The noexpansion flag is ignored, and both variants return the same value.
        return getCurrentSource();
    }
    
    public DataSource getCurrentSource() {
        // Kind of strange. We can't properly dereference this facade. We are not
        // actually representing a particular piece of data that is generated;
        // we are just a segment of the transaction used as containment option in
        // our tree
        return null;
    }
    
    @Override
    public DataSource getRecordedSource() {
        // Parts are joined in wire order: start line, headers, then the body only when there is
        // one, all under a new Recorded context.
        List<DataSource> elements = new ArrayList<DataSource>(3);
        elements.add(getStartLine().getRecordedSource());
        elements.add(getHeaderSet().getRecordedSource());
        BodyFacade body = getBody();
        if(body!=null)
            elements.add(body.getRecordedSource());
        return new ConcatenatingDataSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), elements);
    }
    
    @Override
    public String getDisplayValue()
    {
        throw new UnsupportedOperationException("not yet");
    }
    
    @Override
    public void setSource(DataSource source, boolean full_reparse, DataSourceReplacementConflictHandler callback) {
        throw new IllegalArgumentException("setting datasource on response not supported");
    }
    
    /**
     * Each call builds a new facade from newly built header field data, so two calls never return
     * the same instance.
     */
    public HeaderSetFacade getHeaderSet() {
        return new HeaderSetFacade(this, _field.getHeaders());
    }
    
    public BodyFacade getBody() {
        // A body facade exists only when the field data has a body, which for a request means PUT
        // or POST; it receives the message headers along with the body bytes.
        BaseBinaryValueFieldData body = _field.getBody();
        if(body!=null) {
            return new BodyFacade(this, TextFactory.getText("(POST_content)"), body, _message.getHeaders());
        } else {
            return null;
        }
    }
    
    public StartLineFacade getStartLine() {
        return new StartLineFacade(this, _field.getStartLine());
    }
    
    @Override
    public Map<String,FieldFacade> getComponents() {
        // The map keeps insertion order, so components come out in the order addComponents puts
        // them; a message without a body still has a BODY key mapped to null.
        LinkedHashMap<String,FieldFacade> result = new LinkedHashMap<String,FieldFacade>(6);
        addComponents(result);
        return result;
    }
    
    /**
     * HttpRequestFieldFacade puts its URL entry before calling this, so URL comes ahead of the
     * start line.
     */
    protected void addComponents(LinkedHashMap<String,FieldFacade> map) {
        map.put(HttpMessageFieldData.COMPONENT_START_LINE, getStartLine());
        map.put(HttpMessageFieldData.COMPONENT_HEADERS, getHeaderSet());
        map.put(HttpMessageFieldData.COMPONENT_BODY, getBody());
    }
    
    @Override
    protected ParserRegistry getChildParserRegistry()
    {
        return _parser_registry;
    }
    
    @Override
    public String toString()
    {
        // We want to render verbatim whenever possible
        CharSequence builder = BaseFieldFacade.toString(this);
        return builder.toString();
    }
    
    @Override
    public String getStringValue() {
        // Unlike toString, which goes through the generic facade rendering, this returns the
        // message's own text form.
        return _message.toString();
    }
    
    // ****************** Non-Facade content **************************
    protected final HttpMessage _message;
    protected final HttpMessageFieldData _field;
    private final ParserRegistry _parser_registry;
    
    public HttpMessage getMessage()
    {
        return _message;
    }
    
}
