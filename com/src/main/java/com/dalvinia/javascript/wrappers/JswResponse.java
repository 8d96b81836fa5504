/*
 * Wraps an HTTP response for scripts, exposing its status line, header values and text content as
 * plain strings.
 */
package com.dalvinia.javascript.wrappers;

import com.aldelix.net.Cookie;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HttpResponse;

public class JswResponse
{
   private HttpResponse _response;
   
   public JswResponse( HttpResponse response )
   {
      _response = response;
   }
   
   public String getStatusLine()
   {
      return _response.getStatusLine().toString();
   }
   
   /**
    * instance is 1-based and counts only exact, case-sensitive name matches: with two Set-Cookie
    * headers, 2 returns the second. A value of 0, a negative value or one above the number of
    * matches returns null.
    */
   public String getHeaderValue( String name, int instance )
   {
      Header[] headers = _response.getHeaders().getHeaders();
      for ( Header header : headers )
         if ( header.getName().equals( name ) )
            if ( --instance == 0 )
               return header.getValue();
      return null;
   }

   public String getContent()
   {
      return _response.getTextContent();
   }
   
   public Cookie[] getCookies()
   {
      return null;
   }


}
