/*
 * Builds Basic credentials lazily from an identity. The constructor joins the identity's username
 * source, a fixed colon and the password source into one concatenated data source. getNextToken
 * resolves that source against the caller's assembler and base64-encodes the result. The object
 * serves as both the state factory and the token provider, so every interceptor gets this same
 * instance, and each token reflects whatever values the sources yield at that moment.
 */
package com.dalvinia.net.http.auth.basic;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.AuthenticationStateFactory;
import com.dalvinia.net.http.auth.AuthenticationTokenProvider;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.transforms.ConversionOfBaseEncoder;

import java.nio.ByteBuffer;

/**
 * <p>
 * Description: An authenticator for the basic authentication scheme.
 * </p>
 */
public class BasicAuthenticator extends AuthenticationStateFactory
  implements
    AuthenticationTokenProvider
{

  /**
   * Holds the username, colon and password chain; it is resolved only when a token is requested.
   */
  private final DataSource _decoded_credentials;

  /**
   * One shared, constant colon source, reused by every instance.
   */
  private static final ConstantDataSource USERNAME_PASSWORD_SEPARATOR=new ByteArrayDataSource(
      DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Authenticator), new byte[] {':'});

  BasicAuthenticator(final HttpAuthenticationScheme scheme, final Identity user) throws OutOfDataError
  {
    super(scheme,user);
    final DataSourceInitializer ctx = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Authenticator);
    final DataSource usernm = user.getUsernameSource();
    // Missing sources are rejected here, so getNextToken never has to resolve a null part.
    if(usernm==null)
      throw new OutOfDataError(TextFactory.getText("Username"));
    final DataSource pwd = user.getPasswordSource();
    if(pwd==null)
      throw new OutOfDataError(TextFactory.getText("Password"));
    _decoded_credentials=new ConcatenatingDataSource(ctx,
      usernm,
      USERNAME_PASSWORD_SEPARATOR,
      pwd);
  }

  @Override
  public AuthenticationTokenProvider createTokenProvider(final AuthenticationInterceptor interceptor) {
    // Basic needs no per-connection handshake state, so no separate provider is created.
    return this;
  }

  @Override
  public AuthenticationStateFactory getFactory()
  {
    return this;
  }

  @Override
  public ByteBuffer getNextToken(final DataSourceAssembler ctx) throws OutOfDataError
  {
    // For example, username "user" and password "pw" resolve to "user:pw", which encodes to
    // "dXNlcjpwdw==".
    return ConversionOfBaseEncoder.BASE64.encode(
        DataSourceAssembler.getValue(ctx,_decoded_credentials));
  }
}
