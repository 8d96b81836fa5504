/*
 * Turns an eight-byte HTTP version token into an HttpVersion constant, or returns null when the
 * index is -1, the length is not eight, or the digits are not recognised.
 */
package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HttpVersion;

public class HttpVersionParser
{

  public static HttpVersion parseVersion(byte[] b, int index, int length)
  {
    HttpVersion version = null;
    if((index == -1) || (length != 8))
    {
      return(version);
    }

    // Only the two digits are checked: for "HTTP/1.0", offset 5 holds '1' and offset 7 holds '0',
    // giving V10.
    if (b[index+5] == '1')
    {
      if (b[index+7] == '1')
        version = HttpVersion.V11;
      else if(b[index+7] == '0')
        version = HttpVersion.V10;
    }

    return(version);

  } // end parseVersion()

} // end class HttpVersionParser
