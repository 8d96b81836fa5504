/*
 * Reads the authentication tokens of each transaction for every authentication type, caching them
 * per type and request and feeding each newly read set once into per-type usage analyses. For a
 * combined transaction, every intercepted transaction is scanned, and the types whose challenge it
 * received become the types sought. If there are none, or the transaction is not combined, all
 * types are sought through the detector's own search. isConfigurationAdvised reads the analyses
 * after run().
 */
package com.dalvinia.net.http.auth;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scans through transactions to find information necessary to authenticate and highlight potential issues with
 * authentication replay
 */
public class AuthenticationScanner extends AuthenticationDetector
{
	public AuthenticationScanner(final HTTPTestCase httptc)
	{
		super(httptc, false);
		_session_log_info = new EnumMap<HttpAuthenticationType, AuthenticationUsageAnalysis>(HttpAuthenticationType.class);
		_token_map = new EnumMap<HttpAuthenticationType, Map<HttpRequest, TokenAnalyzer.RequestTokenSet>>(HttpAuthenticationType.class);
	}

	private void initLogging()
	{
		// Fresh analyses are created on every run, discarding the results of earlier runs.
		_session_log_info.put(HttpAuthenticationType.PROXY, new AuthenticationUsageAnalysis(6));
		_session_log_info.put(HttpAuthenticationType.SERVER, new AuthenticationUsageAnalysis(5));
	}

	@Override
	public void run()
	{
		initLogging();
		_token_map.clear();
		super.run();
	}

	@Override
	protected boolean findSuccessors()
	{
		// Reset per source transaction; tokens of a type not in this set are reported as
		// speculative.
		_types_sought.clear();
		final HttpTransaction src_txn = _iterator.getTransaction();
		final List<HttpTransaction> intercepted = src_txn.getInterceptedTransactions();
		if (intercepted == null || intercepted.isEmpty())
		{
			lookForTokens(src_txn);
		}
		else
		{
			for (final HttpTransaction each : intercepted)
			{
				lookForTokens(each);
				final HttpAuthenticationType type = getAuthTypeRequested(each.getResponse());
				if (type != null)
				{
					_types_sought.add(type);
				}
			}
			// When challenged types were found among the intercepts, the detector search is
			// skipped.
			if (!_types_sought.isEmpty())
				return true;
		}
		// since we might have found tokens that are speculative, go with the super-class search
		Collections.addAll(_types_sought, AUTHTYPES);
		return super.findSuccessors();
	}

	private void lookForTokens(final HttpTransaction txn)
	{
		for (final HttpAuthenticationType req_type : AUTHTYPES)
		{
			getRequestTokens(txn, req_type);
		}
	}

	public AuthenticationUsageAnalysis getUsageAnalysis(final HttpAuthenticationType type)
	{
		return _session_log_info.get(type);
	}

	/**
	 * Must be called after run(), since the analyses are created there. It returns true when
	 * server authentication was seen but the test case has no identities. For proxy
	 * authentication, it returns false when no proxy is used and true when no proxy credentials
	 * are configured. Otherwise it returns false with no top identity, and in the remaining case
	 * returns whether the configured identity differs from it.
	 */
	public boolean isConfigurationAdvised()
	{
		final AuthenticationUsageAnalysis server = getUsageAnalysis(HttpAuthenticationType.SERVER);
		if (server.wasAuthenticationFound() && getTestcase().getIdentities().isEmpty())
		{
			return true;
		}
		final AuthenticationUsageAnalysis proxy = getUsageAnalysis(HttpAuthenticationType.PROXY);
		if (proxy.wasAuthenticationFound())
		{
			final BrowserProxySettings config = ProxyConfigurationManager.getInstance().getNetworkProxySettings();
			if (!config.useProxy())
				return false;

			final FixedIdentity topscope = proxy.getTopIdentity();
			final FixedIdentity config_identity = config.getProxyCredentials();
			if (config_identity == null)
				return true;
			if (topscope == null)
				return false;
			return config_identity.isDifferentFrom(topscope);
		}
		return false;
	}

	@Override
	protected boolean shouldFindAnotherSuccessor(final TransactionIterator iterator, final HttpTransaction core_request)
	{
		// Returning false stops the search after the first successor.
		return false;
	}

	private boolean isFoundTokenSpeculative(final HttpAuthenticationType found_type)
	{
		return !_types_sought.contains(found_type);
	}

	@Override
	protected TokenAnalyzer.RequestTokenSet getRequestTokens(final HttpTransaction txn, final HttpAuthenticationType type)
	{
		// The cache is keyed by request, so each request's tokens are parsed into the analysis
		// only once per type; later lookups return the stored set.
		Map<HttpRequest, TokenAnalyzer.RequestTokenSet> token_map = _token_map.get(type);
		if (token_map == null)
		{
			token_map = new HashMap<HttpRequest, TokenAnalyzer.RequestTokenSet>();
			_token_map.put(type, token_map);
		}
		final HttpRequest request = txn.getRequest();
		TokenAnalyzer.RequestTokenSet tokens = token_map.get(txn.getRequest());
		if (tokens == null)
		{
			tokens = super.getRequestTokens(txn, type);
			// The last argument is true when the response status differs from this type's
			// challenge code.
			_session_log_info.get(type).parseTokens(tokens, isFoundTokenSpeculative(type), txn.getResponse().getStatusLine().getStatusCode() != type.response_status_code);
			token_map.put(request, tokens);
		}
		return tokens;
	}

	private final Set<HttpAuthenticationType> _types_sought = EnumSet.noneOf(HttpAuthenticationType.class);
	private final Map<HttpAuthenticationType, AuthenticationUsageAnalysis> _session_log_info;
	private final Map<HttpAuthenticationType, Map<HttpRequest, TokenAnalyzer.RequestTokenSet>> _token_map;
}
