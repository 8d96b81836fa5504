/*
 * Binary field facade that keeps the owning message's header set, so the text charset of its value
 * can come from the Content-Type header.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;

public class HeaderTaggedFieldFacade
extends BaseBinaryFieldFacade
{
    private final HeaderSet _headers;

    public HeaderTaggedFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID relativeUID, String displayName,
                                   BinaryValueFieldData field, HeaderSet headers)
    {
        super(parent, relativeUID, displayName, field);
        _headers = headers;
    }
    
    public HeaderSet getHeaders() { return _headers; }
    
    /**
     * Returns the sibling headers facade found under COMPONENT_HEADERS in the parent's components,
     * or null when the parent is not a component facade or that entry is not a list facade.
     */
    protected ListFieldFacade getHeaderField() {
        FieldFacade parent = getParent();
        if(!(parent instanceof ComponentFieldFacade))
            return null;
        FieldFacade facade = (FieldFacade)((ComponentFieldFacade)parent).getComponents().get(HttpMessageFieldData.COMPONENT_HEADERS);
        if(!(facade instanceof ListFieldFacade))
            return null;
        return (ListFieldFacade)facade;
    }

    @Override
    public String getTextCharsetName()
    {
        // The charset parameter of Content-Type takes precedence; with no header set, no
        // Content-Type map or no charset detail, the inherited charset is used.
        if(_headers!=null) {
            HeaderValueAttributesMap map = _headers.getHeaderValueMap(HeaderID.CONTENT_TYPE);
            if(map!=null) {
                String charset = map.getDetailValue("charset");
                if(charset!=null)
                    return charset;
            }
        }
        return super.getTextCharsetName();
    }
}
