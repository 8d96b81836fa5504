/*
 * Turns an HttpMessage into field data made of a start line, a header list split into name/value
 * fields, and an optional body. Apart from the type list nothing is cached: the header list and
 * the body fields are built again from the message on each call, so getComponents and getChildren
 * each rebuild them. The component keys defined here are the ones the facades use to find these
 * parts.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.util.ByteArrayBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpMessageFieldData
implements ComponentFieldData<BinaryValueFieldData>
{
    public HttpMessageFieldData(HttpMessage message) {
        _message = message;
    }
    
    public BaseParsedComponentFieldData<ParsedBinaryFieldData> getStartLine() {
        return _message.getStartLine().toParsedField();
    }
    
    /**
     * Builds the header list over the raw header bytes, split on CRLF. The HeaderSetMap gives each
     * header's name and value positions within those bytes, and subtracting the header's start
     * offset makes them relative to the header: a header at 40 with its name at 40 and its value
     * at 46 gets name offset 0 and value offset 6.
     */
    @SuppressWarnings("unchecked")
    public ParsedListFieldData<BaseNameValueFieldData<ParsedBinaryFieldData>> getHeaders() {
        HeaderSet headerset = _message.getHeaders();
        HeaderSetMap headerMap = headerset.getMap();
        ListFieldFactory headerListFactory = new ListFieldFactory(headerset.peekBytes(), headerset.getLength(), "\r\n");
        int nHeaders = headerMap.getNumberHeaders();
        for(int index=0; index<nHeaders; index++) {
            int offset = headerMap.getHeaderStartIndex(index);
            NameValueFieldFactory headerFactory = new NameValueFieldFactory(headerListFactory, offset, headerMap.getHeaderLength(index)); 
            headerFactory.setName(headerMap.getHeaderNameIndex(index)-offset, headerMap.getHeaderNameLength(index));
            headerFactory.setValue(headerMap.getHeaderValueIndex(index)-offset, headerMap.getHeaderValueLength(index));
            headerFactory.addType(FieldType.Header);
            headerFactory.createField();
        }
        headerListFactory.addType(FieldType.Header);
        return (ParsedListFieldData<BaseNameValueFieldData<ParsedBinaryFieldData>>)headerListFactory.createField();
    }
    
    public BaseBinaryValueFieldData getBody() {
        // Only the body field gets the MessageBody type; the content pseudo-field built by the
        // same helper is left untagged.
        BaseBinaryValueFieldData field = getBody(false);
        if(field!=null)
            field.addType(FieldType.MessageBody);
        return field;
    }
    
    public BaseBinaryValueFieldData getContentPseudoField() {
        return getBody(true);
    }
    
    /**
     * isContent selects the message's content buffer (getContent) instead of its body (getBody);
     * either branch returns null when that object is missing.
     */
    private BaseBinaryValueFieldData getBody(boolean isContent) {
        // Requests only carry a body for PUT and POST
        if(_message instanceof HttpRequest) {
            HttpRequestMethod method = ((HttpRequest)_message).getRequestLine().getMethod();
            if(!(method.equals(HttpRequestMethod.PUT) || method.equals(HttpRequestMethod.POST)))
                return null;
        }
        
        if(isContent) {
            ByteArrayBuffer content = _message.getContent();
            if(content == null)
                return null;
            byte[] data = content.peekByteArray();
            int length = content.getDataLength();
            // A missing array with zero length is replaced by the shared empty array, so empty
            // content still gets a non-null array.
            if(length == 0 && data == null)
                data = ByteArrayUtils.EMPTY_DATA;
            return new BaseBinaryValueFieldData(data,length);
        } else {
            MessageBody postbody = _message.getBody();
            if(postbody == null)
                return null;
            byte[] data = postbody.peekBytes();
            int length = postbody.getLength();
            // A body with no array is accepted only when its length is 0, and then the empty array
            // is used; a missing array with a nonzero length gives no body field.
            if(data == null) {
                if(length == 0)
                    data = ByteArrayUtils.EMPTY_DATA;
                else
                    return null;
            }
            return new BaseBinaryValueFieldData(data, length);
        }
    }
    
    @Override
    public Map<String,BinaryValueFieldData> getComponents() {
        // Insertion order is start line, headers, body; the BODY key is present even when getBody
        // returns null, with a null value.
        Map<String,BinaryValueFieldData> result = new LinkedHashMap<String,BinaryValueFieldData>(5);
        addStartLine(result);
        result.put(COMPONENT_HEADERS, getHeaders());
        result.put(COMPONENT_BODY, getBody());
        return result;
    }
    
    private void addStartLine(Map<String,BinaryValueFieldData> result) {
        result.put(COMPONENT_START_LINE, getStartLine());
    }
    
    @Override
    public Collection<BinaryValueFieldData> getChildren() {
        // Holds the same parts as getComponents, but a missing body is left out, so the list has
        // two or three entries.
        List<BinaryValueFieldData> result = new ArrayList<BinaryValueFieldData>(4);
        result.add(getStartLine());
        result.add(getHeaders());
        BaseBinaryValueFieldData body = getBody();
        if(body!=null)
            result.add(body);
        return result;
    }
    
    @Override
    public boolean isType(FieldType type) {
        return _types.contains(type);
    }

    @Override
    public void addType(FieldType type)
    {
        // Adding a type that is already present is ignored, so each type appears at most once;
        // getTypes exposes the list read-only.
        if(!_types.contains(type))
            _types.add(type);
    }

    @Override
    public Collection<FieldType> getTypes() { return Collections.unmodifiableCollection(_types); }
    
    private final Collection<FieldType> _types = new ArrayList<FieldType>();
    private final HttpMessage _message;
    
    /**
     * Not used by this class's own components; the request facade adds a URL entry under this key.
     */
    public static final String COMPONENT_URL = "URL";
    public static final String COMPONENT_START_LINE = "STARTLINE";
    public static final String COMPONENT_HEADERS = "HEADERS";
    public static final String COMPONENT_BODY = "BODY";
    public HttpMessage getMessage() {
        return _message;
    }
}
