package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.MessageBody;

public class BodyParserFormEncoded {

  /**
   * Scans the given body for form fields, returning a map of the fields found. This
   * resembles a header map in that it is a list of name-value pairs where the name and
   * value are optional.
   * @param body a MessageBody
   * @param list fill this map with data
   * @return the map that was passed in or a new BodyFieldMap with the form fields listed
   */
  static public BodyFieldMap mapContent(MessageBody body, BodyFieldMap list) {

    if(null==list) {
      list = new BodyFieldMap();
    }
    if(null==body) {
      return list;
    }

    /* state */
    byte[] bytes = body.peekBytes();
    // Use the body length, not the array length; the array may be larger.
    int bodylen = body.getLength();
    int start = 0;
    int endofbody = bodylen;

    /* main loop through the body */
    for( int i = 0; i<endofbody; i++ ) {

      // this is a form field: field_name=field_value&field_name_2=field_value_2...
      if( bytes[i]=='&' && i>start ) {
        // Fields hold offsets into the body bytes rather than copies, so those bytes must outlive
        // the map.
        int flen = i-start;
        if( flen>0 ) addField(list, bytes, start, flen);
        // done with current field
        start = i+1; // increment past the ampersand
      }
    }

    // check for last field
    int reslen = bodylen-start;
    if( reslen>0 ) addField(list, bytes, start, reslen);

    return list;
  }

  /**
   * Adds one field to the given field list from a subset of the given array.
   */
  private static void addField(BodyFieldMap list, byte[] bytes, int start, int flen) {
    if( flen==0 ) Debug.log.out("BodyParserFormEncoded.addField() - ");
    int equal = ByteArrayUtils.findChar((byte)'=', bytes, start, flen);
    FormField field = null;
    // With no '=', the whole range is the field name and no value is recorded.
    if( equal>0 ) {
      field = new FormField(start, flen, equal);
    } else {
      field = new FormField(start, flen, -1); // this is different from <name>=<empty> because _value_start is -1
    }
    list.addField(field);
  }
}
