/*
 * Rewrites an outgoing request so that it follows a 302, 303 or 307 response carrying a Location
 * header. reissueRequest picks the behaviour from the status code. sendRedirect encodes the
 * Location value, runs the transaction's cookie extractors on the redirect response, and builds a
 * new URL source, used as given when absolute or resolved against the original request URL
 * otherwise. It then swaps that URL into the request, and for 302 and 303 it also swaps in an
 * empty body, through a DataSourceReplacementContext. The inner ReplacementFilter hooks that
 * replacement to add a cookie header source when the headers have none, and to put GET in place of
 * the original method where required.
 */
package com.dalvinia.net.http.io;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteBufferUtils;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.extractor.CookieExtractor;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.processor.TransactionProcessorList;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AbstractConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.CookieHeaderDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.trainer.playback.datasource2.RegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.url.RequestLineUrlPathSource;
import com.dalvinia.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Iterator;

public class RedirectInterceptor extends TransactionInterceptor {

	/** Constructor */
	public RedirectInterceptor(HttpAssemblerAdapter assembler) {
		super(assembler);
	}

	@Override
	protected RequestDataSource reissueRequest(RequestDataSource request, HttpResponse response) throws OutOfDataError, TransactionInterceptException {
		// 302 and 303 pass true so the request may be turned into a GET, while 307 passes false
		// and keeps both method and body. Any other status returns null, and no reissued request
		// is produced.
		switch (response.getStatusLine().getStatusCode()) {

			case 302: return sendRedirect(request, true, response);

			case 307: return sendRedirect(request, false, response);

			case 303: return sendRedirect(request, true, response);

			default: return null;
		}
	}

	/**
	 * Static check that callers can make before relying on this interceptor. It returns true only
	 * for the three handled codes and only when a Location header is present, because
	 * findHeaderByID gives a negative index when the header is absent.
	 */
	public static boolean canHandleAsDynamicRedirect(HttpResponse response) {
		switch (response.getStatusLine().getStatusCode()) {
			case 302:
			case 303:
			case 307:
				return response.getHeaders().findHeaderByID(HeaderID.LOCATION) >= 0;
			default: return false;
		}
	}

	@Override
	protected RequestDataSource getRequestToModify() {
		// The request that gets rewritten is the next one the assembler will send, not the one
		// that produced the response.
		return _assembler.getNextRequest();
	}

	public static ByteBuffer getSanitizedLocation(HeaderSet headerSet) {
		final int headerIndex = headerSet.findHeaderByID(HeaderID.LOCATION);
		if (headerIndex < 0) return null;

		// ByteBuffer.wrap shares the header set's backing array, so no copy is made here. The
		// read-only view keeps the transform from writing into the header bytes.
		ByteBuffer location = ByteBuffer.wrap(headerSet.peekBytes(), headerSet.getHeaderValueStart(headerIndex), headerSet.getHeaderValueLength(headerIndex)).asReadOnlyBuffer();
		location = HttpUrl.WHOLE_URL_ENCODER.transform(location);

		return location;
	}

	/** Configuration flag indicating that our client retains the original method on 301, 302 redirects. */
	private final boolean _browser_retains_method_on_10_redirect = false;

	@SuppressWarnings("unchecked")
	private RequestDataSource sendRedirect(RequestDataSource request, boolean redirectWithGet, HttpResponse response) throws OutOfDataError, TransactionInterceptException {
		final ByteBuffer location = getSanitizedLocation(response.getHeaders());
		if (location == null) return null;

		// Decoding through a separate read-only duplicate leaves the position of location
		// unchanged, so its bytes can still be copied whole for the absolute case below.
		final String locationString = HttpConstants.getDefaultHeaderCharset().decode(location.asReadOnlyBuffer()).toString();

		// Run the cookie extractors on the redirect response
		runExtractors(response);

		final DataSource headerDataSource = request.getHeaderSource();
		final DataSource startLine = request.getStartLineSource();

		final DataSourceInitializer context = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Redirector);

		final AbstractConstantDataSource urlDataSource;
		if (StringUtils.startsWithIgnoreCase(locationString, "http://") || StringUtils.startsWithIgnoreCase(locationString, "https://")) {
			urlDataSource = new ByteArrayDataSource<>(context, ByteBufferUtils.toByteArray(location));
		} else {
			try {
				final String originalUrlString = DataSourceAssembler.getValueAsString(getDataSourceAssembler(), request.getUrlSource());
				URL url = new URL(originalUrlString);
				url = new URL(url, locationString);
				urlDataSource = new FixedValueSource<>(context, url.toExternalForm());
			} catch (MalformedURLException e) {
				throw new TransactionInterceptException(e);
			}
		}

		// The method comes from the transaction's recorded request. The start line is switched to
		// GET only for a method other than GET or HEAD: POST on a 303 gives true, while GET on a
		// 302 gives false and leaves the start line alone.
		final HttpRequestMethod originalMethod = _assembler.getAssembler().getTransaction().getRequest().getRequestLine().getMethod();
		final boolean redirectWithGet_ = redirectWithGet && originalMethod != HttpRequestMethod.GET && originalMethod != HttpRequestMethod.HEAD;
		// A new filter is built on every call, so its cookie flag never carries over between
		// redirects.
		final DataSourceReplacementContext replacementContext = new DataSourceReplacementContext<>(new ReplacementFilter(headerDataSource, urlDataSource, startLine, context, redirectWithGet_), DataSourceReplacementConflictHandler.REPLACE_COMPLETELY_OVERLAPPED, null);

		// Replace entire URL
		replacementContext.substitueReplacement(request.getUrlSource(), urlDataSource);

		// Replace entire body
		if (redirectWithGet) {
			// This tests the status flag and not redirectWithGet_, so the body is emptied for
			// every 302 or 303, whatever the original method.
			replacementContext.substitueReplacement(request.getBodySource(), NO_BODY);
		}

		// replaceReferences walks the request tree and calls the filter. The cast relies on the
		// replaced root still being a RequestDataSource.
		@SuppressWarnings("rawtypes")
		final DataSource redirectReplacement = request.replaceReferences(replacementContext);

		return (RequestDataSource)redirectReplacement;
	}

	/**
	 * Only post-processors that are CookieExtractor instances run. Each one gets the original
	 * request together with the redirect response, so cookies set by the redirect land in the
	 * backing user state before the follow-up request is built.
	 */
	private void runExtractors(HttpResponse response) throws OutOfDataError {
		final DataSourceAssembler dsAssembler = _assembler.getAssembler();
		final HttpTransaction transaction = dsAssembler.getTransaction();

		final TransactionProcessorList postProcessors = transaction.getPostProcessors();
		final int numPostProcessors = postProcessors.size();
		for (int i = 0; i < numPostProcessors; i++) {
			final TransactionProcessor post = postProcessors.getProcessor(i);
			if (post instanceof CookieExtractor) {
				final CookieExtractor cookieExtractor = (CookieExtractor)post;
				cookieExtractor.extractData(transaction.getRequest(), response, dsAssembler.getContextualUserState().dubiousGetBackingUserState(), dsAssembler);
			}
		}
	}

	/**
	 * Nothing to clear, because the per-redirect state lives in the ReplacementFilter created by
	 * each sendRedirect call.
	 */
	@Override
	public void reset() {
	}

	/**
	 * Shared immutable sources, built once when the class loads: an empty body, the single byte
	 * '0', and the bytes of the GET method name.
	 */
	static final ConstantDataSource NO_BODY;
	static final ConstantDataSource NO_BODY_LENGTH;
	static final ConstantDataSource GET_METHOD;
	static {
		final DataSourceInitializer context = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Authenticator);
		NO_BODY = new ByteArrayDataSource<>(context, ByteArrayUtils.EMPTY_DATA);
		NO_BODY_LENGTH = new ByteArrayDataSource<>(context, new byte[] { '0' });
		GET_METHOD = new ByteArrayDataSource<>(context, HttpRequestMethod.GET.getBytes());
	}

	/**
	 * The flag starts true and is cleared when map sees any CookieHeaderDataSource, or after one
	 * cookie header has been added, so at most one is inserted. This depends on map having visited
	 * the header children before finishReplacement reaches the header block.
	 */
	private final class ReplacementFilter implements DataSourceReplacementContext.PostChildReplacementFilter<Http> {
		private final DataSource _headerDataSource;
		private final DataSourceInitializer _context;
		private final boolean _redirectWithGet;
		private boolean _needs_cookie_header = true;
		private final DataSource _startLine;
		private final AbstractConstantDataSource _new_url;

		ReplacementFilter(DataSource headerDataSource, AbstractConstantDataSource newUrlSource, DataSource startLine, DataSourceInitializer context, boolean redirectWithGet) {
			_headerDataSource = headerDataSource;
			_new_url = newUrlSource;
			_startLine = startLine;
			_context = context;
			_redirectWithGet = redirectWithGet;
		}

		@Override
		public DataSource map(DataSource source, DataSourceReplacementContext replacementContext) {
			if (source instanceof CookieHeaderDataSource) {
				_needs_cookie_header = false;
			}
			return source;
		}

		@SuppressWarnings("unchecked")
		@Override
		public DataSource finishReplacement(CompoundDataSource<Http> parent, DataSource<Http> child, DataSourceReplacementContext<Http> context) {

			// Does the original request have a Cookie header? if not, extract what we can
			if (parent == _headerDataSource) {
				if (_needs_cookie_header) {
					// The cookie header is built from the new URL, and the concatenation places it
					// ahead of the existing header content.
					final ConcatenatingDataSource<Http> headersWithCookie = new ConcatenatingDataSource<>(_context, new CookieHeaderDataSource(_context, -1, (ConstantDataSource) _new_url), child);
					_needs_cookie_header = false;
					return headersWithCookie;
				}
			}

			// See if we need to replace the original method with GET
			if (parent == _startLine) {
				// The method is swapped only when the start line is a RegionReplacerDataSource.
				// Otherwise, or when no URL path replacement is found, the child is returned
				// unchanged.
				if (_redirectWithGet && child instanceof RegionReplacerDataSource) {
					final RegionReplacerDataSource startLine = (RegionReplacerDataSource)child;
					@SuppressWarnings("rawtypes")
					final Iterator<RegionReplacerDataSource.Replacement> replacements = startLine.getReplacements().iterator();
					while (replacements.hasNext()) {
						@SuppressWarnings("rawtypes")
						final RegionReplacerDataSource.Replacement replacement = replacements.next();
						final DataSource replacementDataSource = replacement.getDataSource();
						if (replacementDataSource instanceof RequestLineUrlPathSource) {
							// The replaced region runs from the start of the line to one before
							// the URL path region. For example, with "POST /a HTTP/1.1" the path
							// starts at offset 5, so the region spans offsets 0 to 4.
							return startLine.replaceRegion(0, replacement.getOffset() - 1, GET_METHOD, context);
						}
					}
				}
			}

			return child;
		}
	}
}
