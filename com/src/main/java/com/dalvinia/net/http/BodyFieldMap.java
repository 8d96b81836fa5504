/*
 * Indexes the fields of an HTTP message body as offsets into the body bytes rather than as copied
 * text. createMap chooses a parser by Content-Type prefix: URL-encoded forms go to
 * BodyParserFormEncoded, and multipart/form-data parts become form or file-upload fields depending
 * on whether they have a filename. Multipart/related parts become part fields, and anything else
 * becomes one field over the whole body. getMap caches the map on the body, and names and values
 * are decoded to text only when asked for, with URL decoding where the field needs it.
 */
package com.dalvinia.net.http;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.URLDecoder;
import com.dalvinia.net.http.parsing.BodyParserFormEncoded;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.parsing.CumulativeBodyField;
import com.dalvinia.net.http.parsing.Field;
import com.dalvinia.net.http.parsing.FileUploadField;
import com.dalvinia.net.http.parsing.MultipartBodyParser;
import com.dalvinia.net.http.parsing.MultipartFormField;
import com.dalvinia.net.http.parsing.MultipartPart;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.parsing.PartField;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public
class BodyFieldMap
{
   private static final String THERE_IS_NO = "There is no ";
   private static final String NTH_ELEMENT = "th element!";

   private static
   BodyFieldMap createMap(final HttpMessage message, BodyFieldMap map) {
       if (map == null)
           map = new BodyFieldMap();
       // Matching by prefix lets parameters such as "; boundary=..." follow the media type; a
       // missing header falls through to the catch-all branch.
       final String content_type = message.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
       // The source is set before parsing because every later getter and findField read offsets
       // against this message's body.
       map.setSource(message);
       if (content_type != null &&
           content_type.startsWith("application/x-www-form-urlencoded")
          )
       {
           // The form-encoded parser's returned map is what the caller receives, not necessarily
           // the local one.
           return BodyParserFormEncoded.mapContent(message.getBody(), map);
       } else
       if (content_type != null &&
           content_type.startsWith("multipart/form-data")
          )
       {
           try {
               for (MultipartPart part : MultipartBodyParser.mapParts(message).getParts()) {
                   // A part with no filename is a plain form field; one with a filename also
                   // records where that filename sits.
                   if (part.getFilename() == null) {
                       map.addField(new MultipartFormField(
                               part.getNameStart(),
                               part.getNameLength(),
                               part.getPartContentStart(),
                               part.getPartContentLength()
                               ));
                   } else {
                       map.addField(new FileUploadField(
                               part.getNameStart(), 
                               part.getNameLength(), 
                               part.getPartContentStart(), 
                               part.getPartContentLength(),
                               part.getFilenameStart(),
                               part.getFilenameLength()
                           ));
                   }
               }
           } catch (ParsingException pe) {
               // The failure is logged and not propagated; the map is returned with whatever
               // fields were added before it.
               Debug.log.out("BodyFieldMap.createMap()", pe);
           }           
       } else
       if (content_type != null &&
           content_type.startsWith("multipart/related")
          )
       {
           try {
               for (MultipartPart part : MultipartBodyParser.mapParts(message).getParts()) {
                   map.addField(new PartField(
                           part.getNameStart(),
                           part.getNameLength(),
                           part.getPartContentStart(),
                           part.getPartContentLength()
                           ));
               }
           } catch (ParsingException pe) {
               Debug.log.out("BodyFieldMap.createMap()", pe);
           }           
       } else
       {
           parseUnrecognizedContentType(message, map);
       }
       return map;       
   }
   
   public static
   BodyFieldMap createMap(final HttpMessage message) {
       return createMap(message, null);
   }

   public static
   BodyFieldMap getMap(final HttpMessage message)
   {
       // The map stored on the body is reused when present; otherwise a new one is built and
       // stored. A message with no body gets a freshly parsed, uncached map on every call.
       BodyFieldMap result = null;
       MessageBody body = message.getBody();
       if (body != null)
           result = body.peekFieldMap();
       if (result == null) {
           result = createMap(message);
           if (body != null)
               body.setFieldMap(result);
       }
       return result;
   }

   private static
   void parseUnrecognizedContentType(
      final HttpMessage message,
      final BodyFieldMap bodyFieldMap
   ) {
      // One field built from the body length alone, so the whole body is treated as a single
      // field.
      bodyFieldMap.addField(new CumulativeBodyField(message.getBodyLength()));
   }

   public
   int getNumberFields(
   ) {
      return _fields.size();
   }

   public
   void addField (
      final Field in
      ) {
       _fields.add(in);
   }

   public
   boolean isFieldNameValuePair (
      final int fieldId
   ) {
      // Only the upper bound is checked here; a negative index goes on to the list, which throws
      // IndexOutOfBoundsException.
      if (fieldId >= _fields.size()) {
         throw new IllegalArgumentException(THERE_IS_NO + fieldId + NTH_ELEMENT);
      }
      return _fields.get(fieldId).isFieldNameValuePair();
  }

   public 
   int getFieldStart (
      final int fieldId
   ) {
      if (fieldId >= _fields.size()) {
         throw new IllegalArgumentException(THERE_IS_NO + fieldId + NTH_ELEMENT);
      }
      return _fields.get(fieldId).getFieldStart();
  }

   public
   int getFieldLength (
      final int fieldId
   ) {
      if (fieldId >= _fields.size()) {
         throw new IllegalArgumentException(THERE_IS_NO + fieldId + NTH_ELEMENT);
      }
      return _fields.get(fieldId).getFieldLength();
   }

   public
   int getFieldNameStart (
      final int fieldId
   ) {
      if (fieldId >= _fields.size()) {
         throw new IllegalArgumentException(THERE_IS_NO + fieldId + NTH_ELEMENT);
      }
      return _fields.get(fieldId).getFieldNameStart();
  }

   public 
   int getFieldNameLength (
      final int fieldId
   ) {
      if (fieldId >= _fields.size()) {
         throw new IllegalArgumentException(THERE_IS_NO + fieldId + NTH_ELEMENT);
      }
      return _fields.get(fieldId).getFieldNameLength();
  }

   public 
   int getFieldValueStart (
      final int fieldId
   ) {
      if (fieldId >= _fields.size()) {
         throw new IllegalArgumentException(THERE_IS_NO + fieldId + NTH_ELEMENT);
      }
      return _fields.get(fieldId).getFieldValueStart();
  }

   public 
   int getFieldValueLength (
      final int fieldId
   ) {
      if (fieldId >= _fields.size()) {
         throw new IllegalArgumentException(THERE_IS_NO + fieldId + NTH_ELEMENT);
      }
      return _fields.get(fieldId).getFieldValueLength();
  }

   public
   int findField (
      final String name
   ) {
      // Compares raw name bytes without URL decoding, so an encoded name "a%20b" matches only the
      // literal "a%20b"; findFieldByName compares decoded names. The message must have a body. The
      // first match wins, and -1 means none.
      int result = -1;
      final int n = getNumberFields();
      final byte[] body = _message.getBody().peekBytes();
      for (int i = 0; i < n; i++) {
         if (ByteArrayUtils.equals
             (body, getFieldNameStart (i), getFieldNameLength(i), name)) {
            result = i;
            break;
         }
      }
      return result;
   }

    public String getFieldName (final int fieldId) {
      // Unlike the other numbered getters, this one rejects negative indexes as well.
      if (fieldId >= getNumberFields() || fieldId < 0) {
         throw new IllegalArgumentException("There is no field #" + fieldId);
      }
      final Field field = _fields.get(fieldId);
      final int start = field.getFieldNameStart();
      // A negative name start means the field has no name, so null is returned without decoding.
      if (start < 0) {
          return null;
      }
      return decodedForm(fieldId, ContentDecoder.decodeTextContent(_message, start, field.getFieldNameLength(), Integer.MAX_VALUE));
   }

    public String getFieldValue (
      final int fieldId
    ) {
       return getFieldValueExcerpt(fieldId, Integer.MAX_VALUE);
    }

    public String getFieldValueExcerpt (
        final int fieldId,
        final int maxTerminalWidth
    ) {
       final Field field = getFieldByIndex(fieldId);
       final int start = field.getFieldValueStart();
              // If decoding yields null, the caller gets "" instead, so findFieldByValue("")
              // matches such a field.
              String result = ContentDecoder.decodeTextContent(_message, start, field.getFieldValueLength(), maxTerminalWidth);
       if (result == null)
           return "";
       return decodedForm(fieldId, result);
    }

   public
   int findFieldByName (
      final String name
   ) {
      int result = -1;
      final int n = getNumberFields();
      for (int i = 0; i < n; i++) {
         // Decodes each name in turn until one matches; a nameless field's null never equals the
         // name.
         if (name.equals(getFieldName(i))) {
            result = i;
            break;
         }
      }
      return result;
   }

   public
   int findFieldByValue (
      final String value
   ) {
      int result = -1;
      final int n = getNumberFields();
      for (int i = 0; i < n; i++) {
         if (value.equals (getFieldValue(i))) {
            result = i;
            break;
         }
      }
      return result;
   }

   public
   ListIterator<Field> getFieldIterator(
   ) {
      // A live iterator over the internal list, so adds or removes made through it change this
      // map.
      return _fields.listIterator();
   }

   public
   Field getFieldByIndex (
      final int index
   ) {
      return _fields.get(index);
   }

   private
   String decodedForm (
         final int fieldId,
         String value
      ) {
        // A URL decoding failure is logged and the undecoded text is returned unchanged.
        if (requiresUrlEncoding(fieldId)) {
            try {
                value = URLDecoder.decode(value);
            } catch (Exception ex) {
                Debug.log.out("BodyFieldMap.decodedForm() - unable to decode: " + value, ex);
            }
        }
        return value;
   }

   public 
   boolean requiresUrlEncoding (
      final int fieldId
   ) {
      return _fields.get(fieldId).requiresUrlEncoding();
   }
   
   private
   void setSource (
      HttpMessage message
      ) {
     _message = message;
  }

   private
   HttpMessage _message;
   /**
    * Fields in insertion order; the index taken by every getter is a position in this list.
    */
   private
   List<Field> _fields = new ArrayList<Field>();

}
