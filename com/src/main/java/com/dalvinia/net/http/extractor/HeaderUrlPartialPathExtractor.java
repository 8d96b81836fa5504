/*
 * Copies a path segment from a response header into a user variable. It finds the header by ID,
 * locates a fixed prefix inside the header value, and takes the bytes after the prefix up to the
 * next delimiter. Only headers are read, so no body is needed. Example: the value /app/abc123/next
 * with prefix /app/ stores abc123.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

public class HeaderUrlPartialPathExtractor
   extends BaseExtractor
   implements Serializable
{
   private byte[] _prefix;
   private String _variable_name;
   private HeaderID _header_id;

   static final long serialVersionUID = 5358392850367805318L;

   public HeaderUrlPartialPathExtractor( final HeaderID header_id,
                             final byte[] prefix,
                             final String variable_name )
   {
      _header_id = header_id;
      _prefix = prefix;
      _variable_name = variable_name;
   }

   public boolean requiresContent()
   {
      return false;
   }

   public void extractData( final HttpRequest request,
                            final HttpResponse response,
                            final UserState user_state,
                            final DataSourceAssembler assembler )
      throws ExtractorSourceNotFoundException
   {
      final HeaderSet headers = response.getHeaders();
      final int index = headers.findHeaderByID( _header_id );
      // A missing header and a missing prefix both raise ExtractorSourceNotFoundException before
      // any variable is set.
      if( index == -1 )
         throw new ExtractorSourceNotFoundException( "Header " + _header_id + " not present in response" );

      final int start = headers.getHeaderValueStart( index );
      final int length = headers.getHeaderValueLength( index );
      // These bytes hold the header block, and start and length mark this header's value within
      // it, which bounds the prefix search to that value.
      final byte[] value = headers.peekBytes();
      final int anchor = ByteArrayUtils.findSubarray( value, start, length, _prefix );
      if( anchor == -1 )
         throw new ExtractorSourceNotFoundException( "Header " + _header_id + " did not contain anchor " + new String(_prefix) );

       // i is the first byte after the prefix and the start of the copied path.
       int i = anchor + _prefix.length;
       int j = i+1;
       LOOP: while( j <= start + length )
       {
          switch( value[j] )
          {
          case ' ':
             break LOOP;
          case '?':
             break LOOP;
          case '/':
        	break LOOP;
          case ';':
        	break LOOP;
          case '"':
        	break LOOP;
          case 0xd:
        	break LOOP;
          case 0xa:
        	break LOOP;
          }
          j++;
       }

       // The path part ends at a space, quote, semicolon, slash, question mark or line break
      final byte[] path = ByteArrayUtils.copy( value, i, j-i  );
      if( _debug_show_extraction )
         Debug.log.out( "HeaderUrlPartialPathExtractor.extractData(): " + _variable_name + "=" + new String(path)
                        + "\n  from header: " + headers.getHeader(index) );
         
      // The stored value is the copied path bytes, not a view into the header block.
      user_state.setVariable( _variable_name, path );
   }

   public CharSequence getDescription()
   {
      return TextFactory.getText( "HeaderUrlPartialPathExtractor.description",
              new Object[]{ _header_id,
                                  new String(_prefix),
                                  _variable_name } );
   }

   public String getVariableName()
   {
      return _variable_name;
   }

   public Actor replaceReferences( final DataSourceReplacementContext context )
   {
      return this;
   }
}
