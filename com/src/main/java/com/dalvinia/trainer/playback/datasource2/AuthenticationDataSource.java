package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.auth.AuthenticationTokenProvider;
import com.dalvinia.net.http.auth.HttpAuthenticationType;

import java.nio.ByteBuffer;

/***
 * Inserts the value of a protocol authentication command into the header.
 * 
 * Without an explicit token provider, this datasource only writes the data if
 * the connection has an authentication state for its type.
 */
public class AuthenticationDataSource extends AbstractDataSource<Http>
{
    
    private static final long serialVersionUID = 3100662404307509285L;
    /**
     * Creates a new authenticator source.
     * @param h Http or Proxy.
     * @param generator Generator to look up for the value.
     */
    public AuthenticationDataSource(DataSourceInitializer c, HttpAuthenticationType h, AuthenticationTokenProvider generator)
    {
        super(c);
        // The type is required because write and toString both switch on it.
        if(h == null)
            throw new NullPointerException("type");
        _type = h;
        _token_provider = generator;
    }
    
    public AuthenticationDataSource(DataSourceInitializer c, HttpAuthenticationType h)
    {
        this(c, h, null);
    }
    
    /**
     * Clones an existing data source with a new generator.
     * @param original Data source to clone.
     * @param generator New generator.
     */
    public AuthenticationDataSource(AuthenticationDataSource original, AuthenticationTokenProvider generator)
    {
        // Shares the original's metadata and type; only the token provider changes.
        super(original);
        this._type = original._type;
        _token_provider = generator;
    }
    
    /**
     * Retrieves the location that the data source is looked up in the connection.
     * @return The authentication type.
     */
    public HttpAuthenticationType getAuthenticationType()
    {
        return _type;
    }

    @Override
    public void write(Http output) throws OutOfDataError {
        AuthenticationTokenProvider generator = _token_provider;
        if (generator == null)
        {
            // Without a fixed provider, nothing is written unless the connection already holds
            // authentication state for this type.
            generator = output.getAssembler().getConnectionAuthenticationState(_type);
            if (generator == null)
            {
                return;
            }
        }
        ByteBuffer challenge_response = generator.getNextToken(output.getAssembler());
        // A null token means no header this time, so neither the header name nor the CRLF is
        // written.
        if (challenge_response == null)
        {
            return;
        }
        // The order header name and prefix, then token, then CRLF forms one complete header line.
        output.getAssembler().write(generator.getScheme().getRequestHeaderNameAndPrefix(_type));
        
        output.getAssembler().write(challenge_response);
        output.getAssembler().write(ByteUtils.CRLF);
    }
    
    @Override
	public String toString() {
		switch (_type) {
    	case SERVER:
    		return TextFactory.getText("Server_auth_header");
    	case PROXY:
    		return TextFactory.getText("Proxy_auth_header");
		default:
			return super.toString();
		}
	}

    /**
     * Generator for the source. If null, the connection's authentication state
     * for the type is looked up instead.
     */
    private final transient AuthenticationTokenProvider _token_provider;
    
    /**
     * Http generator location to look up the data.
     */
    private final HttpAuthenticationType _type;
}
