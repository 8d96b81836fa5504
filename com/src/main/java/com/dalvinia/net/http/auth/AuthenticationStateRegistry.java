package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * Maps requests and challenges to state factories, each built from the identity supplier's
 * credentials.
 */
public abstract class AuthenticationStateRegistry
{
	/**
	 * Construct the registry with the supplier of credentials.
	 * @param identities identity supplier
	 * @throws NullPointerException if {@code identities} is null
	 */
	protected AuthenticationStateRegistry(final IdentitySupplier<?> identities)
	{
		if (identities == null)
		{
			throw new NullPointerException("identities");
		}
		_identities = identities;
	}

	public abstract void reset();
	
	public abstract AuthenticationStateFactory getState(final DataSource url_source, final DataSourceAssembler assembler) throws OutOfDataError;

	public abstract AuthenticationStateFactory createState(final DataSource url_source, final DataSourceAssembler assembler, final HttpResponse response, final int header_index) throws OutOfDataError;

	/**
	 * Returns a new state factory with fresh credentials.
	 * @param factory state factory to replace
	 * @param response HTTP response being replayed
	 * @return new state factory
	 * @throws OutOfDataError
	 */
	public abstract AuthenticationStateFactory refreshRejectedState(final AuthenticationStateFactory factory, final HttpResponse response) throws OutOfDataError;

	/**
	 * Parses the scheme named by the given challenge header; returns null when the scheme is
	 * unrecognized or no identity is available.
	 */
	protected AuthenticationStateFactory createState(final HttpResponse response, final int header_index) throws OutOfDataError
	{
		final HttpAuthenticationScheme scheme = HttpAuthenticationScheme.getScheme(response.getHeaders(), header_index);
		if (scheme == null)
			return null;
		final Identity credentials = _identities.getIdentity(null, scheme, response);
		return createState(credentials, scheme);
	}

	protected AuthenticationStateFactory createState(final Identity credentials, final HttpAuthenticationScheme scheme) throws OutOfDataError
	{
		if (credentials == null || scheme == null)
			return null;
		return scheme.createStateFactory(credentials);
	}

	protected final IdentitySupplier<?> _identities;
}
