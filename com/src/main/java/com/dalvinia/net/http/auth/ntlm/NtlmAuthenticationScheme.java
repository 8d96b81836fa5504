package com.dalvinia.net.http.auth.ntlm;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteBufferUtils;
import com.dalvinia.net.http.auth.AuthenticationStateFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.trainer.playback.datasource2.transforms.ConversionOfBaseEncoder;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.util.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;

import jcifs.ntlmssp.Type3Message;

/**
 * <p>Description: The scheme that recognizes NTLM tokens provided by a client and creates objects capable of generating
 * NTLM tokens for Authorization headers.</p>
 */
public class NtlmAuthenticationScheme extends HttpAuthenticationScheme
{

  /**
   * <p>Constructor for NtlmAuthenticationScheme.</p>
   * @param schemeName a {@link java.lang.String} object.
   */
  public NtlmAuthenticationScheme(final String schemeName)
  {
    super(schemeName);

  }

  /** {@inheritDoc} */
  @Override
  public AuthenticationStateFactory createStateFactory(final Identity user) throws OutOfDataError
  {
    // Fails early when the identity lacks the fields NTLM needs.
    if(!validateIdentity(user))
      throw new OutOfDataError("identity");
    return new NtlmConnectionStateFactory(this,user);
  }

  /**
   * {@inheritDoc} 
   *
   * <p>Returns the user, domain and workstation of an NTLM type 3 message; the password is not included.</p>
   */
  @Override
  public FixedIdentity extractIdentity(final ByteBuffer token)
  {
    try
    {
      final ByteBuffer decoded = ConversionOfBaseEncoder.BASE64.decode(token);
      // Reading the version moves the position, so mark and reset restore the start for the full
      // parse.
      decoded.mark();
      // Only type 3 messages carry the user, domain and workstation.
      if ( readVersion(decoded)!=3 )
        return null;
      decoded.reset();
      final byte[] arr = ByteBufferUtils.toByteArray(decoded);
      final Type3Message t3 = new Type3Message(arr);
      return new FixedIdentity(t3.getUser(),null,t3.getDomain(),t3.getWorkstation());
    }
    catch(TransformationException x)
    {
      return null;
    }
    catch (IOException x) {
      return null;
    }
  }

  /** Tests for the NTLM signature in the header of the given buffer, and 
   * returns the message type represented by the content of
   * the buffer if it is a valid signature header, -1 otherwise.
   * @param b the buffer to for which to retrieve the NTLM version.
   * @return the message type represented by the content of
   * the buffer if it is a valid signature header, -1 otherwise.
   */
  private static int readVersion(final ByteBuffer b)
  {
    if(!ByteBufferUtils.checkBufferStartsWith(b, NTLMSSP_SIGNATURE))
      return -1;
    // NTLM stores the message type as a little-endian int right after the signature.
    b.order(ByteOrder.LITTLE_ENDIAN);
    return b.getInt();
  }

  /** Decodes the start of a base64 token and returns its NTLM message type, or -1 if it is not an NTLM token. */
  private static int inspectVersion(final ByteBuffer encoded_data)
  {
    // Null or short input cannot hold a full header and is reported as not NTLM.
    if(encoded_data==null || encoded_data.remaining()<VERSION_INSPECTION_SIZE)
      return -1;
    // Slicing leaves the caller's buffer position and limit untouched.
    final ByteBuffer buf=encoded_data.slice();
    buf.limit(VERSION_INSPECTION_SIZE);
    final ByteBuffer decoded;
    try
    {
      decoded = ConversionOfBaseEncoder.BASE64.decode(buf);
    }
    catch(TransformationException x)
    {
      return -1;
    }
    return readVersion(decoded);
  }

  /** Whether the base64 token is an NTLM message of type 1 to 3. */
  public static boolean isNtlmToken(final ByteBuffer b) {
    // Only types 1 through 3 count; -1 and any other type are rejected.
    return Utils.checkBoundries(1, inspectVersion(b),3);
  }

  /** {@inheritDoc} */
  @Override
  public boolean isRequestValidFollowupTo(final ByteBuffer serverToken, final ByteBuffer clientToken)
  {
    // Despite the name, this value is the type of the client token.
    final int server_version = inspectVersion(clientToken);
    switch(inspectVersion(serverToken))
    {
      case 1: // negotiate message
        // A type 1 request is a valid follow-up only when the other token is not NTLM.
        return server_version<0;
      case 3: // authenticate message must follow a type 2 challenge
        // A type 3 request is a valid follow-up only after a type 2 challenge.
        return server_version==2;
    }
    return server_version<0;
  }

  /** {@inheritDoc} */
  @Override
  public EnumSet<IdentityField> getRequiredFields()
  {
    return EnumSet.of(IdentityField.USERNAME,IdentityField.PASSWORD,IdentityField.DOMAIN);
  }

  /** Contains the NTLM "signature".  NTLM message parts must be constructed
   * using this as the initial 8 bytes of the part.
   */
  public static final byte[] NTLMSSP_SIGNATURE = new byte[] {
    'N', 'T', 'L', 'M', 'S', 'S', 'P', '\0'
  };

  /**
   * Length of base64 text that covers the 8 signature bytes plus the 4-byte message type, so only
   * the header is decoded when inspecting a token.
   */
  private static final int VERSION_INSPECTION_SIZE=ConversionOfBaseEncoder.measureBase64EncodedSize(NTLMSSP_SIGNATURE.length+4);
}
