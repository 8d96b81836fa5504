/*
 * Builds an HTTP Basic authorization header value by Base64-encoding the incoming bytes and
 * prefixing them with the bytes of "Basic ".
 */
package com.aldelix.param;

import com.aldelix.crypto.Base64;
import com.aldelix.util.ByteArrayUtils;

public class AuthorizationHeaderTransformation extends ValueTransformation
{

  public AuthorizationHeaderTransformation(String label)
  {
    super(label);
  }

  public byte[] transform(byte[] inValue)
  {
    return ByteArrayUtils.join(
        new byte[][]{BASIC_PREFIX, Base64.encodeBytes(inValue)});
  }
  /**
   * A shared mutable array, so every transform call reuses these same prefix bytes.
   */
  public static final byte[] BASIC_PREFIX = "Basic ".getBytes();
}
