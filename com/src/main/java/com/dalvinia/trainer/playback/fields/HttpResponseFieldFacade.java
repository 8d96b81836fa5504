/*
 * Response facade that, besides the inherited parts, can expose the message's content buffer as a
 * separate body facade labelled Response_Content.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;

public class HttpResponseFieldFacade
extends HttpMessageFieldFacade
{
    public HttpResponseFieldFacade(HttpMessage contained) {
        super(contained);
    }
    
    public HttpResponseFieldFacade(HttpMessage contained, ParserRegistry parserRegistry) {
        super(contained, parserRegistry);
    }
    
    public BodyFacade getContentPseudoField() {
        // Returns null when the message has no content buffer; otherwise it builds a new facade on
        // each call, passing the message headers just as the regular body facade does.
        BaseBinaryValueFieldData field = _field.getContentPseudoField();
        if(field!=null) {
            return new BodyFacade(this, TextFactory.getText("Response_Content"), field, _message.getHeaders());
        } else {
            return null;
        }
    }
}
