/*
 * Declares the parts of an HTTP message that callers read and replace: start line, headers, body
 * and content buffer, along with cookies, a text charset, header, body and total lengths, and a
 * UUID.
 */
package com.dalvinia.net.http;

import com.aldelix.net.CookieJar;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.charset.Charset;
import java.util.UUID;

public interface HttpMessage {
    public StartLine getStartLine();

    public void setStartLine( StartLine sline );
    
    public HeaderSet getHeaders();

    public void setHeaders( HeaderSet headers );
    
    public CookieJar getCookies();
    
    public MessageBody getBody();

    public void setBody( MessageBody new_body );

    public ByteArrayBuffer getContent();
    
    public Charset getContentTextCharset();
    
    public void setContent( ByteArrayBuffer content );
    
    public int getLength();
    
    public int getHeaderLength();

    public int getBodyLength();
    
    public UUID getUUID();
}
