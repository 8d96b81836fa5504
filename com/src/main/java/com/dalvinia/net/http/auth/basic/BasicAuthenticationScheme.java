/*
 * Checks Basic credentials on both sides of the exchange. createStateFactory hands the identity to
 * BasicAuthenticator, which produces the outgoing tokens. extractIdentity and
 * isRequestValidFollowupTo read an incoming token by base64-decoding it and searching for the
 * colon that separates username from password. A token that fails to decode, or that holds no
 * colon, yields null or false rather than an exception.
 */
package com.dalvinia.net.http.auth.basic;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteBufferUtils;
import com.dalvinia.net.http.auth.AuthenticationStateFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.trainer.playback.datasource2.transforms.ConversionOfBaseEncoder;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * <p>Description: Basic auth scheme.</p>
 */
public class BasicAuthenticationScheme extends HttpAuthenticationScheme {

  public BasicAuthenticationScheme(final String scheme)
  {
    super(scheme);
  }

  @Override
  public AuthenticationStateFactory createStateFactory(final Identity user) throws OutOfDataError
  {
    // The BasicAuthenticator constructor throws OutOfDataError when the identity has no username
    // source or no password source.
    return new BasicAuthenticator(this,user);
  }

  /**
   * {@inheritDoc}
   * 
   * <p>If the decoded data contains a colon (':'), this method returns a FixedIdentity itemizing username and
   * password.  Otherwise it returns null.</p>
   * 
   * @see com.dalvinia.net.http.auth.HttpAuthenticationScheme#extractIdentity(java.nio.ByteBuffer)
   */
  @Override
  public FixedIdentity extractIdentity(ByteBuffer data)
  {
    try
    {
      final ByteBuffer decoded = ConversionOfBaseEncoder.BASE64.decode(data);
      final int pos = decoded.position();
      if(!ByteBufferUtils.find((byte)':',decoded))
        return null;

      // The code takes find to leave the position just past the colon, so the colon is one byte
      // earlier. For "user:pw", pos is 0 and sep is 4, and the password is read from 5 to the
      // limit.
      final int sep = decoded.position()-1;
      final CharsetDecoder d = Charset.defaultCharset().newDecoder()
          .onUnmappableCharacter(CodingErrorAction.REPLACE)
          .onMalformedInput(CodingErrorAction.REPLACE);
      // The password is decoded first because decoding runs the position up to the limit. The
      // buffer is then narrowed to the range pos to sep for the username. The REPLACE actions
      // substitute bad bytes instead of throwing.
      final String pwd = d.decode(decoded).toString();
      decoded.position(pos).limit(sep);
      final String username = d.decode(decoded).toString();
      return new FixedIdentity(username,pwd,null,null);
    }
    catch(TransformationException x)
    {
      return null;
    }
    catch(CharacterCodingException e)
    {
      return null;
    }

  }

  @Override
  public boolean isRequestValidFollowupTo(ByteBuffer serverToken, ByteBuffer clientToken)
  {
    // With no server token there is nothing to check, so the request is rejected.
    if(serverToken==null)
      return false;
    try
    {
      return ByteBufferUtils.find((byte)':', ConversionOfBaseEncoder.BASE64.decode(serverToken));
    }
    catch (TransformationException x)
    {
      return false;
    }
  }

}
