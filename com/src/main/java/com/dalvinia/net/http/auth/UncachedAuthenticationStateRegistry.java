/*
 * Keeps no domain table: getState always returns null, and createState ignores the URL and asks
 * the base class for a new factory from the challenge on each call. A rejected factory is replaced
 * by one built from the identity supplier's answer to the rejection, with no other state to
 * update. It also serves as its own proxy registry.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/** Authentication registry that keeps no state; every challenge creates a new
 * authentication state.
 */
public final class UncachedAuthenticationStateRegistry extends AuthenticationStateRegistry implements ProxyAuthenticationStateFactory
{
	public UncachedAuthenticationStateRegistry(IdentitySupplier<?> identities)
	{ super(identities); }
	
	@Override public void reset()
	{ }

	@Override public AuthenticationStateFactory getState(DataSource url, DataSourceAssembler source_assembler) throws OutOfDataError
	{ return null;
	}

	@Override public AuthenticationStateFactory createState(DataSource urlRef, DataSourceAssembler source_assembler, HttpResponse response, int auth_header_index) throws OutOfDataError
	{ return createState(response, auth_header_index);
	}

	@Override public AuthenticationStateFactory refreshRejectedState(AuthenticationStateFactory invalid_auth, HttpResponse server_response) throws OutOfDataError
	{ HttpAuthenticationScheme type = invalid_auth.getScheme();
	  return createState(_identities.processRejectedIdentity(invalid_auth.getIdentity(), null, type, server_response), type);
	}
	
	/**
	 * Returns itself for any non-null proxy ID and null for a null ID.
	 */
	@Override
	public AuthenticationStateRegistry getProxyAuthenticationRegistry(String proxyAuthID)
	{ if(proxyAuthID==null)
		return null;
	  return this;
	}
}
