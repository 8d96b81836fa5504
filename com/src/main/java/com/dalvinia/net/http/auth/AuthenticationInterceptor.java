/*
 * Adds HTTP authentication to replayed requests by rewriting their data sources when a response
 * carries the challenge status code of the configured type. One token provider is cached in
 * _auth_state between calls and cleared by reset(). getAuthenticationToken fills that cache from
 * the registry, keyed by the current transaction's URL, and reissueRequest replaces or advances it
 * from the challenge headers of a response. Connection-based providers build the next request
 * themselves. For other providers, resendRequest copies the request with the token placed in its
 * authentication header, inserting that header if none exists.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.TransactionInterceptor;
import com.dalvinia.trainer.playback.datasource2.AuthenticationDataSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ByteLengthTransform;

import java.nio.ByteBuffer;

public class AuthenticationInterceptor extends TransactionInterceptor
{
	/**
	 * Both type and registry must be non-null; a null one raises NullPointerException carrying the
	 * parameter name.
	 */
	public AuthenticationInterceptor(final HttpAssemblerAdapter adapter, final HttpAuthenticationType type, final AuthenticationStateRegistry registry)
	{
		super(adapter);
		if (type == null)
		{
			throw new NullPointerException("type");
		}
		_type = type;
		if (registry == null)
			throw new NullPointerException("registry");
		_registry = registry;
	}

	@Override
	public void reset()
	{
		// The next getAuthenticationToken call will ask the registry again instead of reusing the
		// old provider.
		_auth_state = null;
	}

	public HttpAuthenticationType getType()
	{
		return _type;
	}

	/**
	 * Returns the cached provider if there is one. Otherwise it asks the registry for a factory
	 * using the request URL source, which is null when the assembler has no transaction, and
	 * caches the provider that factory builds. When the registry has no factory, it returns null
	 * and caches nothing, so a later call asks again.
	 */
	public AuthenticationTokenProvider getAuthenticationToken() throws OutOfDataError
	{
		if (_auth_state != null)
			return _auth_state;
		final DataSourceAssembler dataSourceAssembler = getDataSourceAssembler();
		final HttpTransaction txn = dataSourceAssembler.getTransaction();
		DataSource url = null;
		if (null != txn)
			url = txn.getRequestDataSource().getUrlSource();
		final AuthenticationStateFactory factory = _registry.getState(url, dataSourceAssembler);
		if (factory == null)
			return null;
		_auth_state = factory.createTokenProvider(this);
		return _auth_state;
	}

	@Override
	protected RequestDataSource reissueRequest(final RequestDataSource src, final HttpResponse response) throws OutOfDataError, AuthenticationException
	{
		// For a non-challenge response, a connection-based state is told about the response and
		// kept, while any other provider is dropped. No new request is returned.
		if (response.getStatusLine().getStatusCode() != _type.response_status_code)
		{
			if (_auth_state instanceof ConnectionAuthenticationState)
			{
				((ConnectionAuthenticationState) _auth_state).handleResponseWithoutAuthentication(response);
			}
			else
			{
				_auth_state = null;
			}
			return null;
		}
		final HeaderSet headers = response.getHeaders();
		// The header offsets used below index into this byte array.
		final byte[] hbytes = headers.peekBytes();
		final DataSourceAssembler assembler = getDataSourceAssembler();
		boolean retry;
		// The outer loop makes at most two passes, because the second pass starts with no state
		// and so sets retry to false.
		do
		{
			// Starting at -1 makes findHeaderByID begin at the first header; each later call
			// passes the previous index to continue after it.
			int hidx = -1;
			// an existing state that matches no header is dropped and the headers are scanned again without it
			retry = _auth_state != null;
			while ((hidx = headers.findHeaderByID(_type.response_header, hidx)) >= 0)
			{
				final int hstart = headers.getHeaderValueStart(hidx);
				if (_auth_state != null)
				{
					final byte[] sabytes = _auth_state.getScheme().peekNameBytes();
					// Case-insensitive prefix match of the state's scheme name against the start
					// of this header value.
					if (ByteArrayUtils.startsWithIgnoreCase(hbytes, hstart, sabytes))
					{
						if (_auth_state instanceof ConnectionAuthenticationState)
						{
							final ConnectionAuthenticationState state = (ConnectionAuthenticationState) _auth_state;

							final ByteBuffer outputToken = getToken(headers, hidx, sabytes);
							if (null != outputToken)
							{
								// The state may answer the server token with the next request of
								// the handshake; a null answer falls through to the completion
								// check.
								final RequestDataSource requestToSend = state.processToken(src, outputToken, assembler);
								if (null != requestToSend)
									return requestToSend;
							}
							// A completed exchange answered by a new challenge restarts the
							// handshake from its first leg.
							if (state.isAuthenticationComplete())
							{
								return state.beginAuthentication(src, assembler);
							}
						}

						// retry in response to a fresh token?
						final AuthenticationStateFactory refreshedState = _registry.refreshRejectedState(_auth_state.getFactory(), response);
						// A refreshed factory replaces the provider, so the request is retried
						// with the new credentials rather than the rejected ones.
						if (refreshedState != null)
						{
							_auth_state = refreshedState.createTokenProvider(this);
							if (_auth_state instanceof ConnectionAuthenticationState)
							{
								final ConnectionAuthenticationState state = (ConnectionAuthenticationState) _auth_state;
								return state.beginAuthentication(src, assembler);
							}
							else
							{
								// Non-connection providers only need the token placed in the
								// header; the body is left unchanged.
								return resendRequest(src, _auth_state, false);
							}
						}

						// a new token may be initiated
						_auth_state = null;
						// The state was already dropped here, so no rescan is needed. The
						// remaining headers of this pass are seen with no state, and the registry
						// may create a new one from them.
						retry = false;
						// continue to the next authentication header
						continue;
					}

					// authentication header is present, but not of interest
					continue;
				}
				// no authentication record is present
				final AuthenticationStateFactory factory = _registry.createState(src.getUrlSource(), assembler, response, hidx);
				// The registry built nothing from this header, so the next challenge header is
				// tried.
				if (factory == null)
					continue;
				_auth_state = factory.createTokenProvider(this);
				if (_auth_state instanceof ConnectionAuthenticationState)
				{
					final ConnectionAuthenticationState state = (ConnectionAuthenticationState) _auth_state;
					return state.beginAuthentication(src, assembler);
				}
				return resendRequest(src, _auth_state, false);
			}
			// No header matched the existing state, so it is discarded, and the next pass lets the
			// registry create one from the headers.
			if (retry)
			{
				_auth_state = null;
			}
		}
		while (retry);
		return null;
	}

	/**
	 * Expects the header value to be laid out as the scheme name, one space, then the token. For
	 * example, with a value length of 20 and a scheme name of 9 bytes, tstart is hstart+9 and tend
	 * is hstart+20; the byte at tstart must be a space, and the 10 bytes after it form the token.
	 * It returns null when one byte or fewer follow the name, or when that byte is not a space.
	 */
	private static ByteBuffer getToken(final HeaderSet headers, final int hidx, final byte[] sabytes)
	{
		final byte[] hbytes = headers.peekBytes();
		final int hstart = headers.getHeaderValueStart(hidx);
		final int tstart = hstart + sabytes.length;
		final int tend = hstart + headers.getHeaderValueLength(hidx);
		if (tend - tstart <= 1)
			return null;
		if (hbytes[tstart] != ' ')
		{
			return null;
		}
		return ByteBuffer.wrap(hbytes, tstart + 1, tend - tstart - 1);
	}

	/**
	 * Only a zero-length ConstantDataSource counts as empty; any other source type is treated as
	 * having a body.
	 */
	private static boolean isEmpty(final DataSource bodySource)
	{
		return bodySource instanceof ConstantDataSource && ((ConstantDataSource) bodySource).getLength() == 0;
	}

	/**
	 * Shared replacements for a dropped body: an empty body and the one-byte Content-Length value
	 * "0".
	 */
	static final ConstantDataSource NO_BODY;
	static final ConstantDataSource NO_BODY_LENGTH;
	static
	{
		final DataSourceInitializer init = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Authenticator);
		NO_BODY = new ByteArrayDataSource(init, ByteArrayUtils.EMPTY_DATA);
		NO_BODY_LENGTH = new ByteArrayDataSource(init, new byte[] { (byte) '0' });
	}
	
	/**
	 * A replacement filter walks the request's data sources. An AuthenticationDataSource of this
	 * interceptor's type is rewrapped with the token, and when the body is dropped, a byte-length
	 * transform of the old body becomes NO_BODY_LENGTH. After the header source is processed,
	 * finishReplacement inserts an authentication header if none was rewritten and patches
	 * Content-Length headers if no length transform was found. replaceReferences then produces the
	 * new request.
	 */
	public RequestDataSource resendRequest(final RequestDataSource source, final AuthenticationTokenProvider token, final boolean changeBody)
	{
		final DataSource oldheaders = source.getHeaderSource();
		final DataSource oldbody = source.getBodySource();
		// Dropping a body that is already an empty constant would change nothing, so such requests
		// skip all body and length handling.
		final boolean mustchangebody = changeBody && !isEmpty(oldbody);
		DataSourceReplacementContext replacements = new DataSourceReplacementContext(new DataSourceReplacementContext.PostChildReplacementFilter()
		{
			private boolean _auth_header_changed = false;
			private boolean _content_length_updated = false;

			@Override
			public DataSource map(final DataSource candidate, final DataSourceReplacementContext replacements)
			{
				if (mustchangebody && candidate instanceof TransformedDataSource)
				{
					final TransformedDataSource txformed = (TransformedDataSource) candidate;
					// The comparison is by identity, so only a length computed directly from this
					// exact body object is replaced.
					if (txformed.getTransformedSource() == oldbody)
					{
						if (txformed.getTransformation() == ByteLengthTransform.INSTANCE)
						{
							_content_length_updated = true;
							return NO_BODY_LENGTH;
						}
					}
				}
				if (candidate instanceof AuthenticationDataSource)
				{
					final AuthenticationDataSource authsrc = (AuthenticationDataSource) candidate;
					// Authentication headers of another type pass through untouched.
					if (_type != authsrc.getAuthenticationType())
					{
						return candidate;
					}
					// The flag is set before the null-token check, so a null token also prevents
					// finishReplacement from inserting a header.
					_auth_header_changed = true;
					if (token == null)
					{
						return null;
					}
					return new AuthenticationDataSource(authsrc, token);
				}
				return candidate;
			}

			private boolean needToUpdateContentLength()
			{
				return mustchangebody && !_content_length_updated;
			}

			private boolean needToModifyHeaders()
			{
				return !_auth_header_changed || needToUpdateContentLength();
			}

			@Override
			public DataSource finishReplacement(CompoundDataSource origin, DataSource candidate, DataSourceReplacementContext replacements)
			{
				// The flags read here are set by map, so this relies on map having visited the
				// header source's children first; other compound sources pass through unchanged.
				if (origin == oldheaders && needToModifyHeaders())
				{
					final DataSourceInitializer init = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Authenticator);
					AuthenticationDataSource insertHeader = null;
					if (!_auth_header_changed)
					{
						insertHeader = new AuthenticationDataSource(init, _type, token);
					}
					if (candidate instanceof PartitionableDataSource)
					{
						PartitionableDataSource partitioned = ((PartitionableDataSource) candidate);
						if (needToUpdateContentLength())
						{
							// These offsets come from the assembler's message headers but are
							// applied to the candidate, so both must index the same bytes.
							HeaderSet headers = getAssembler().getMessage().getHeaders();
							int cl_header_index = headers.findHeaderByID(HeaderID.CONTENT_LENGTH);
							while (cl_header_index >= 0)
							{
								try
								{
									final int cl_value_offset = headers.getHeaderValueStart(cl_header_index);
									final int cl_value_length = headers.getHeaderValueLength(cl_header_index);
									// If a region cannot be replaced, the failure is logged and
									// that Content-Length value stays as it was, while the loop
									// moves on to the next header.
									partitioned = partitioned.replaceRegion(cl_value_offset, cl_value_length, NO_BODY_LENGTH, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
								}
								catch (DataSourceReplacementException e)
								{
									Debug.log.out("AuthenticationInterceptor.resendRequest - unable to update content length for bodyless request", e);
								}

								// The search resumes after the current index, so every
								// Content-Length header is visited once.
								cl_header_index = headers.findHeaderByID(HeaderID.CONTENT_LENGTH, cl_header_index);
							}
						}
						if (insertHeader != null)
						{
							// A zero-length region at offset 0 with INSERT_BEFORE places the new
							// header at the start of the header block.
							partitioned = partitioned.replaceRegion(0, 0, insertHeader, DataSourceReplacementConflictHandler.INSERT_BEFORE);
						}
						candidate = partitioned;
					}
					else if (insertHeader != null)
					{
						// A source that cannot be partitioned gets the header prepended by
						// concatenation instead.
						candidate = new ConcatenatingDataSource(init, insertHeader, candidate);
					}
				}
				return candidate;
			}

		}, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH, null);
		if (mustchangebody)
		{
			// Registering the body substitution before replaceReferences swaps the body in the
			// same pass as the header changes.
			replacements.substitueReplacement(source.getBodySource(), NO_BODY);
		}
		return (RequestDataSource) source.replaceReferences(replacements);
	}

	
    private final AuthenticationStateRegistry _registry;
	protected final HttpAuthenticationType _type;
    /**
     * Current provider for this connection; null means none has been obtained or the last one was
     * dropped.
     */
    private AuthenticationTokenProvider _auth_state;
}
