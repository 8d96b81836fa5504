/*
 * Base for HTTP messages, holding a start line, a header set and an optional body, and deriving
 * lengths, text dumps and decoded content from them. Content is decoded through ContentDecoder on
 * first request and cached on the body. The cache holds it directly when it shares the body's byte
 * array and through a SoftReference otherwise. The start line may never be null; length and
 * toString read the headers unguarded, while a null body counts as zero bytes.
 */
package com.dalvinia.net.http;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.Utils;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.nio.charset.Charset;
import java.util.UUID;

public abstract
class BaseMessage implements HttpMessage, Serializable, Cloneable {

   public BaseMessage(StartLine start_line) {
     this (start_line, new HeaderSet(), null);
   }

   public BaseMessage(StartLine start_line, HeaderSet headers, MessageBody body) {
     // Goes through setStartLine, so a null start line is rejected here as well; headers and body
     // are stored without any check.
     setStartLine(start_line);
     _headers = headers;
     _body = body;
   }

   public
   void clear (
      boolean clnSt
   ) {
      // The start line is reset only on request, while headers and body are cleared whenever they
      // are present; the objects themselves are kept.
      if (clnSt) {
         _start_line.clear();
      }
      if (_headers != null) {
         _headers.clear();
      }
      if (_body != null) {
         _body.clear();
      }
   }

   public
   boolean isCleared(
   ) {
      // Only the start line and headers are checked, and the body plays no part; missing headers
      // count as cleared.
      return _start_line.isCleared() && (_headers == null || _headers.isCleared());
   }

    public MessageBody getBody() {
        return _body;
    }

    public HeaderSet getHeaders() {
        return _headers;
    }

    public StartLine getStartLine() {
        return _start_line;
    }

    public void setBody(MessageBody body) {
        _body = body;
    }

    public void setContent(ByteArrayBuffer content) {
        if (_body == null)
            _body = new MessageBody(null, 0);
        _body.setSavedContent(content);
    }

    public void setHeaders(HeaderSet headers) {
        _headers = headers;
    }

    public void setStartLine(StartLine start_line) {
      if (start_line == null) {
         throw new IllegalArgumentException("The start-line may not be null");
      }
      _start_line = start_line;
  }

   public
   int getLength (
   ) {
      // Adds the start line with its terminators, the header bytes and the body bytes, e.g. 17 +
      // 120 + 0 = 137 for a message with no body.
      return _start_line.getLengthWithLineTerminators()
               + _headers.getLength()
               + getContentLength();
   }

   public
   int getHeaderLength(
      ) {
         return _start_line.getLengthWithLineTerminators() + _headers.getLength();
      }

   public
   int getBodyLength(
   ) {
      return _body != null? _body.getLength(): 0;
   }

    @Override
    protected
    abstract
   Object clone (
   ) throws CloneNotSupportedException;

    public String toString () {
      // The capacity covers only the start line and headers, and the buffer grows if a body is
      // appended; bytes become text in the platform default charset.
      StringBuffer ss = new StringBuffer(_start_line.getLengthWithLineTerminators() + _headers.getLength());
      ss.append(new String(_start_line.peekBytes(), 0, _start_line.getLengthWithLineTerminators()));
      ss.append(new String(_headers.peekBytes(), 0, _headers.getLength()));
      if (_body != null && _body.getLength() > 0) {
          byte[] bytes = _body.peekBytes();
          if (bytes != null) {
              ss.append(new String(bytes, 0, _body.getLength()));
          }
      }
      return ss.toString();
    }

   public
   int getContentLength(
   ) {
      return _body == null? 0: _body.getLength();
   }

   public
   ByteArrayBuffer getContent (
   ) {
      final MessageBody body = getBody();
      // Content the body already supplies is returned as is; decoding runs only when the body
      // yields null but raw bytes exist.
      ByteArrayBuffer result = body == null? null: body.getContent();
      if (result == null && body != null && body.peekBytes() != null) {
          try {
              result = ContentDecoder.decode(this);
          } catch (ParsingException pe) {
              // A parsing failure is logged and leaves the result null, so the caller gets null
              // rather than an exception.
              Debug.log.out("BaseMessage.getContent()", pe);
          }
          if (result != null) {
              Object cached_ref = result;
              // A decoded buffer over the body's own byte array costs no extra memory, so it is
              // cached directly; a separate buffer is held only softly, so the collector may
              // reclaim it when memory runs short.
              if (result.peekByteArray() != body.peekBytes())
                  cached_ref = new SoftReference<ByteArrayBuffer>(result);
              body.setContentCache(cached_ref);
          }
      }
      return result;
   }

   public String getSpecifiedTextCharsetName() {
       // Returns the trimmed charset attribute of Content-Type, or null when the headers, that
       // header or the attribute is missing.
       if (_headers == null)
           return null;
       HeaderValueAttributesMap content_type = _headers.getHeaderValueMap(HeaderID.CONTENT_TYPE);
       if (content_type == null)
           return null;
       String result = content_type.getDetailValue("charset");
       if (result != null)
           result = result.trim();
       return result;
   }
   
   @Override
    public Charset getContentTextCharset() {
       String spec_charcode = getSpecifiedTextCharsetName();
       return ContentDecoder.lookupCharsetForConversion(spec_charcode);
   }

    public String getTextContent(int max_terminal_width) {
        return ContentDecoder.decodeTextContent(this, 0, Integer.MAX_VALUE, max_terminal_width);
    }

    public String getTextContent() {
        return getTextContent(Integer.MAX_VALUE);
    }

    public static boolean isEqual(final BaseMessage m1, final BaseMessage m2) {
        if (m1 == null)
            return m2 == null;
        if (m2 == null)
            return false;
        
        // Messages of different concrete classes never compare equal, even when their bytes are
        // identical.
        if (m1.getClass() != m2.getClass())
            return false;

        if (!StartLine.isEqual(m1._start_line, m2._start_line))
            return false;

        if (!HeaderSet.isEqual(m1._headers, m2._headers))
            return false;

        // Bodies are compared through getContent, which may decode and cache content on either
        // message as a side effect.
        ByteArrayBuffer b1 = m1.getContent();
        ByteArrayBuffer b2 = m2.getContent();
        return Utils.equal(b1, b2);
    }

    public String toString (
      boolean dump_body
   ) {
      StringBuffer ss = new StringBuffer(_start_line.getLengthWithLineTerminators() + _headers.getLength());
      ss.append(new String(_start_line.peekBytes(), 0, _start_line.getLengthWithLineTerminators()));
      ss.append(new String(_headers.peekBytes(), 0, _headers.getLength()));
      if (_body != null)
      if (dump_body) {
         ss.append(new String(_body.peekBytes(), 0, _body.getLength()));
      } else {
         // Without dump_body only the size is shown, e.g. "<body = 42 bytes>".
         ss.append("<body = ").append(_body.getLength()).append(" bytes>  ");
      }
      ss.append("<message length = ").append(getLength()).append(" bytes>");
      return ss.toString();
    }

    public UUID getUUID() {
        if (_unique_id == null)
            _unique_id = UUID.randomUUID();
        return _unique_id;
    }

    protected HeaderSet _headers = null;

    protected MessageBody _body = null;

    protected StartLine _start_line;

    protected UUID _unique_id = UUID.randomUUID();

    static final long serialVersionUID = 5655275417971773327L;

    public static boolean _debug_decode = 
        DebugProperties.getDebugState("BaseMessage.decode_content");
}
