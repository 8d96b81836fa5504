package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;
import com.dalvinia.net.http.HttpUrlMap;
import com.dalvinia.util.parsing.html.HtmlConstants;

/**
 * HttpUrlParser is a class that provides services to break apart the
 * parts of an HTTP URL (scheme, host, port, path, and query) into
 * byte-array-mapped data structures.  The parseUrl() method parses
 * the URL into an HttpUrlMap object, which is returned.
 *
 * @see HttpUrlMap
 */

public class HttpUrlParser
{
  /**
   * parseUrl() method - parses a range of a byte array.
   *
   * @param url_bytes  - An array of bytes containing the URL
   * @param index      - The offset into the 'url_bytes' to start the parse.
   * @param length     - The max length to consider for parsing.
   * @param map        - A map object to use.  If null, then a new one is created.
   * @return An HttpUrlMap object containing indexes to fields of the URL
   */

  public static HttpUrlMap parseUrl(byte[] url_bytes, int index, int length, HttpUrlMap map)
  {
    // Return a new or initialize the existing map
    //
    if (map == null)
      map = new HttpUrlMap();
    else
      map.init();
      
    // All positions are absolute offsets into url_bytes, and -1 marks a field that is absent;
    // end_index is one past the last byte considered.
    int current_index            = index;
    int end_index                = index + length;
    int first_slash_index        = -1;
    int first_colon_index        = -1;
    int question_mark_index      = -1;
    int server_name_index        = -1;
    int server_name_length       = -1;
    int scheme_index             = -1;
    int scheme_length            = -1;
    int port_index               = -1;
    int port_length              = -1;
    int path_index               = -1;
    int path_length              = -1;
    int query_index              = -1;
    int query_length             = -1;

    // Locate the first '/' to assist in the determination of the end of the 
    // server indicator.  Within the searchable field, the URL could either
    // be a full URL or a request URL.  The "request" URL doesn't provide
    // scheme, server, or port indicators.
    //
    first_slash_index = ByteArrayUtils.findChar((byte)'/', url_bytes, current_index, end_index - current_index);
    // With no slash, the colon search below covers the whole range, so "host:8080" is still
    // checked for a scheme.
    if (first_slash_index < 0)
      first_slash_index = end_index; // set the "first slash" to be the end of the URL

    // Next, find the first "colon" character to see if it belongs to a port or 
    // to the scheme delimiter.  Also locate the first '?', which starts the query.
    //
    first_colon_index   = ByteArrayUtils.findChar((byte)':', url_bytes, current_index, first_slash_index - current_index);
    // The '?' position bounds the scheme test, so a colon inside the query is never taken as
    // "scheme:".
    question_mark_index = ByteArrayUtils.findChar((byte)'?', url_bytes, current_index, end_index - current_index);

    if (question_mark_index < 0)
      question_mark_index = end_index;

    // Search for the scheme.  We expect one of 'http' or 'https' (though other schemes are
    // possible, we are only targeting 'http' or 'https').
    //
    if((first_colon_index >= 4)
    && (first_colon_index < question_mark_index)
    && ((first_colon_index + 2) < end_index)
    && (url_bytes[first_colon_index+1] == '/')
    && (url_bytes[first_colon_index+2] == '/'))
    {
      // If the character four before the colon is an 'h', we interpret this as "http://",
      // otherwise, if the character five before the colon is an 'h', as "https://".
      // Setup the index of the scheme for the call to the map.
      //
      if ((url_bytes[first_colon_index-4] == 'h') || (url_bytes[first_colon_index-4] == 'H'))
      {
        scheme_index  = first_colon_index - 4;
        scheme_length = 4;
      }
      else if (((first_colon_index >= 5)) && ((url_bytes[first_colon_index-5] == 'h') || (url_bytes[first_colon_index-5] == 'H')))
      {
        scheme_index  = first_colon_index - 5;
        scheme_length = 5;
      }
    }

    // The server name starts either at the beginning or after the scheme
    //
    if(scheme_index == -1)
    {
      // If we couldn't find the scheme, then eat linear whitespace until
      // hit a non-whitespace character.
      //
      for (server_name_index = index; (server_name_index < end_index) && (ByteUtils.isLinearWhitespace(url_bytes[server_name_index])); server_name_index++)
      {
        // eat away on this loop
      }
    }
    else
      server_name_index = scheme_index + scheme_length + 3;
    
    // Find the index of the first slash after the prefix.  This indicates the
    // split-point between the hostname and the remainder of the URL.
    //
    first_slash_index = ByteArrayUtils.findChar((byte)'/', url_bytes, server_name_index, end_index - server_name_index);
    // host_end_index bounds the colon search to the host section, while first_slash_index keeps -1
    // so the branches below can tell "no slash".
    int host_end_index = first_slash_index;
    if (first_slash_index < 0)
    {
      host_end_index = ByteArrayUtils.findChar((byte)'?', url_bytes, server_name_index, end_index - server_name_index);
      if (host_end_index < 0)
        host_end_index = end_index; // the host section runs to the end of the URL
    }

    // Go through the first slash section.  Determine if it is empty, just
    // hostname, or both host and port.
    //
    first_colon_index = ByteArrayUtils.findChar((byte)':', url_bytes, server_name_index, host_end_index - server_name_index);
    
    // Without a scheme and a slash, a '?' means we have a "request URL"
    // that holds only a path and a query - don't account for host and port.
    //
    if((scheme_index == -1) && (first_slash_index == -1)
    && (ByteArrayUtils.findChar((byte)'?', url_bytes, server_name_index, end_index - server_name_index) >= 0))
    {
      // The host, port and path searches start here, so the whole remainder is read as path and
      // query.
      current_index = server_name_index;
    }
    else
    {
      // A bare "host": the server name runs to the end or to the '?' that starts the query.
      if((first_colon_index == -1) && (first_slash_index == -1))
      {
        server_name_length = host_end_index - server_name_index;

        // Setting current_index to the host end leaves only a query, if any, to parse.
        current_index = host_end_index;
      }
      else if(first_slash_index == -1)
      {
        // "host:port" with no slash: the port runs to the end or the '?', e.g. "a:80" gives host
        // (0,1) and port (2,2).
        server_name_length = first_colon_index - server_name_index;
        port_index         = first_colon_index+1;
        port_length        = host_end_index - port_index;
        
        current_index = host_end_index;
      }
      else if(first_colon_index == -1) 
      {
        // The path index skips the slash itself; a lone trailing slash is handled by the else-if
        // after the path block.
        server_name_length = first_slash_index - server_name_index;

        current_index = first_slash_index + 1;
      }
      else if(first_colon_index < question_mark_index)
      {
        // For "a:80/p" the host is (0,1), the port is (2,2), and parsing resumes at 5, after the
        // slash.
        server_name_length = first_colon_index - server_name_index;
        port_index         = first_colon_index+1;
        port_length        = first_slash_index - port_index;
        current_index = first_slash_index + 1;
      }

      // An empty server name has no position
      //
      if (server_name_length == 0)
        server_name_index = -1;
    }

    // Attempt to get the path.  The path is between the trailing slash that 
    // terminated the hostname and either the query field or the end.
    //
    if(current_index < (index + length))
    {
      // The path here excludes the leading slash, so "/a/b" is stored as "a/b".
      path_index           = current_index;
      question_mark_index  = ByteArrayUtils.findChar((byte)'?', url_bytes, current_index, end_index - current_index);
      
      if(question_mark_index == -1)
      {
        path_length        = (index + length) - path_index;
        current_index      = index + length;
      }
      else
      {
        // The path stops before '?', and the query starts after it.
        path_length   = question_mark_index - path_index;
        current_index = question_mark_index + 1;

        // Eat all remaining question marks 
        //
        while((current_index < (index + length)) && (url_bytes[current_index] == '?'))
        {
          // Runs of '?' are skipped, so "p??q" yields the query "q".
          current_index++;
        }
      }
    }
    else if(first_slash_index != -1)
    {
      // The URL ends exactly at the slash, so the path is that single "/" byte.
      path_index     = first_slash_index;
      path_length    = 1;
    }

    // Get the Query 
    //
    if(current_index < (index + length))
    {
      // The query runs to the end of the range; '#' fragments are not split off.
      query_index  = current_index;
      query_length = ((index + length) - current_index);
    }
    
    // Populate the HttpUrlMap elements
    //
    map.setScheme(scheme_index, scheme_length);
    // A host of length 0 was given index -1 above, so callers test the index for presence.
    map.setHost(server_name_index, server_name_length);
    map.setPort(port_index, port_length);
    map.setPath(path_index, path_length);
    map.setQuery(query_index, query_length);
    
    // Parse this URL into a set of path elements and query parameters
    //
    HttpUrlParser.parsePathSegments(url_bytes, path_index, path_length, map);
    // Both helpers get -1/-1 when a field is absent; the query helper returns early on that.
    HttpUrlParser.parseQueryParameters(url_bytes, query_index, query_length, map);
    
    return(map);
    
  } // end parseUrl()

  /**
   * Parse the path elements from the path.
   *
   * @param data      The bytes of the URL.
   * @param index     The offset of the path section of the URL.
   * @param length    The length of the path section of the URL.
   * @param map       The map to add the path segments to.
   */
  
  private static void parsePathSegments(byte[] data, int index, int length, HttpUrlMap map)
  {
    // The 'last index' variable allows us to store the index of
    // the last '/' character read.  This allows us to determine if
    // we have found a list of '/' characters.
    //
    int last_index = index;
    
    // Go through the path and search for '/' characters
    //
    for(int i = 0; i < length; i++)
    {
      // The test on last_index skips a slash right after the previous one, so "a//b" gives "a" and
      // "b" with no empty segment.
      if ((data[index+i] == '/') && (last_index != index+i))
      {
          // A leading slash at index yields a zero-length segment, since last_index starts equal
          // to index only for the first byte.
          map.addPathSegment(last_index, (index+i) - last_index);
          last_index = (index + i) + 1;
      }
    }
    
    // IFF there is still data after the last index, then add that data
    //
    if (last_index < (index+length))
      map.addPathSegment(last_index, (index+length) - last_index);
    
  } // end parsePathSegments()
    
  /**
   * Parse the query elements from the query field in the URL.
   *
   * @param data      The bytes of the URL.
   * @param index     The offset of the query section of the URL.
   * @param length    The length of the query section of the URL.
   * @param map       The map to add the query parameters to.
   */

  private static void parseQueryParameters(byte[] data, int index, int length, HttpUrlMap map)
  {
    // last_index marks the start of the parameter now being scanned.
    int last_index    = -1;
    int ampersand_len = HtmlConstants.AMPERSAND_ENTITY_BYTES.length;
      
    // No query?  no problem
    //
    if((index < 0) || (length <= 0))
      return;
    
    // Take out any '&' characters that start the string 
    //
    while((length > 0) && (data[index] == '&'))
    {
      // Leading '&' bytes are dropped, so "&&a=1" parses as "a=1".
      index++;
      length--;
    }
    
    // Navigate through the query looking for ampersands, the delimiter
    //
    last_index = index;
    for(int i = 0; i < length; i++)
    {
      if((data[index+i] == '&') && (last_index != index+i))
      {
        // The third argument is the '=' position within this parameter, or negative for a
        // name-only parameter.
        map.addQueryParameter(last_index, (index + i) - last_index, ByteArrayUtils.findChar((byte)'=', data, last_index, (index+i) - last_index));
        last_index = (index + i);
 
        // Take out any duplicate '&' characters and the HTML-special
        // &amp; sequence
        //
        while ((last_index < (index + length))
            && ((ByteArrayUtils.equalsSubarray(data, last_index, Math.min(length - i, ampersand_len), HtmlConstants.AMPERSAND_ENTITY_BYTES))
               || (data[last_index] == '&')))
          if (ByteArrayUtils.equalsSubarray(data, last_index, Math.min(length - i, ampersand_len), HtmlConstants.AMPERSAND_ENTITY_BYTES))
          {
            // Both "&amp;" and plain '&' are separators, so "a=1&amp;b=2" gives two parameters.
            last_index += ampersand_len;
          }
          else
            last_index++;
        // Resumes at the next parameter; the loop increment then steps one past it, a byte that a
        // separator check never needs.
        i = last_index - index;
      }
    }
    
    // Is there still some query parameter to parse?
    //
    if(last_index < (index + length))
    {
      // The tail after the last separator is the final parameter.
      map.addQueryParameter(last_index, (index + length) - last_index, ByteArrayUtils.findChar((byte)'=', data, last_index, (index + length) - last_index));
    }
    
  } // end parseQueryParameters()

} // end class HttpUrlParser
