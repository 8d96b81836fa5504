package com.dalvinia.net.http;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.net.http.extractor.AbstractCookieExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.filter.CookieFilter;
import com.dalvinia.net.http.filter.DeProxyifyHostHeaderFilter;
import com.dalvinia.net.http.filter.DeProxyifyStartLineFilter;
import com.dalvinia.net.http.filter.DynamicContentLengthFilter;
import com.dalvinia.net.http.filter.FilterMap;
import com.dalvinia.net.http.filter.FilterTarget;
import com.dalvinia.net.http.filter.HeaderValueConstantFilter;
import com.dalvinia.net.http.filter.HeaderValueFilter;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.filter.InvalidFilterConfiguration;
import com.dalvinia.net.http.filter.ProxifyStartLineFilter;
import com.dalvinia.net.http.naming.HttpTitleExtractors;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.processor.TransactionProcessorList;
import com.dalvinia.net.http.validator.HttpValidatorList;
import com.dalvinia.trainer.playback.datasource2.AbstractConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.AuthenticationDataSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.CookieHeaderDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceRemovalContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ByteLengthTransform;
import com.dalvinia.trainer.playback.datasource2.url.BaseUrlDataSource;
import com.dalvinia.trainer.playback.datasource2.url.HostHeaderSource;
import com.dalvinia.trainer.playback.datasource2.url.RequestLineUrlPathSource;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;
import com.dalvinia.trainer.playback.fields.parsers.ParserPreferences;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An HTTP transaction has an {@link HttpRequest} and {@link HttpResponse}
 */
public class HttpTransaction implements Serializable
{
	public HttpTransaction()
	{
		//do nothing
	}
	
	/**
	 * Create a new transaction based on an existing transaction, but with an independent request.
	 * The new transaction will have the same test ID as the template transaction.
	 * 
	 * @param template template transaction
	 * @param request request
	 * @param secure flag to indicate if the new transaction is secure
	 */
	public HttpTransaction(final HttpTransaction template, final HttpRequest request, final boolean secure)
	{
		// Only the test ID, a copy of the parser preferences and the goal are taken from the
		// template. Filters, actors, response and metrics start empty.
		setRequest(request);
		setSecure(secure);
		setTestId(template.getTransactionId());
		// The copy keeps preference changes on the new transaction from affecting the template.
		setParserPreferences(new ParserPreferences(template.getParserPreferences()));
		_goal = template.getPerformanceGoal();
	}
	
	/**
	 * @return request or null if not set
	 */
	public HttpRequest getRequest()
	{
		return _request;
	}

	public void setRequest(final HttpRequest request)
	{
		_request = request;
		_filter_map = null;
	}
	
	/**
	 * @return response or null if not set
	 */
	public HttpResponse getResponse()
	{
		return _response;
	}

	public void setResponse(final HttpResponse response)
	{
		_response = response;
	}
	
	/**
	 * Returns the metrics collected from the request and response.  If missing, 
	 * a new metrics object is allocated and returned.
	 * @return metrics
	 */
	public HttpTransactionMetrics getMetrics()
	{
		if (_metrics == null)
		{
			_metrics = new HttpTransactionMetrics();
		}
		return _metrics;
	}
	
	/**
	 * @return metrics, or null if none have been set
	 */
	public HttpTransactionMetrics peekMetrics()
	{
		return _metrics;
	}

	/**
	 * Set metrics of the transaction
	 * @param metrics metrics
	 */
	public void setMetrics(final HttpTransactionMetrics metrics)
	{
		_metrics = metrics;
	}
	
	/**
	 * Get transactions which were executed in the background as part of processing this transaction.  
	 * @return transactions which were executed in the background, or null if none
	 */
	public synchronized List<HttpTransaction> getInterceptedTransactions()
	{
		if (_intercepted_transactions == null)
		{
			return null;
		}
		else
		{
			// Read-only view of the internal array. The array itself is replaced, not modified,
			// when adding, so earlier views keep their contents.
			return Collections.unmodifiableList(Arrays.asList(_intercepted_transactions));
		}
	}
	
	/**
	 * Add transaction which was executed in the background as part of processing this transaction.
	 * @param transaction transaction to add - if the list is currently null, it will be created
	 */
	public synchronized void addInterceptedTransaction(final HttpTransaction transaction)
	{
		if (transaction == null)
		{
			throw(new NullPointerException("transaction"));
		}
		if (_intercepted_transactions == null)
		{
			setInterceptedTransactions(transaction);
		}
		else
		{
			// Adding creates a new array rather than resizing in place.
			_intercepted_transactions = ArrayUtils.addTo(_intercepted_transactions, transaction);
		}
	}
	
	/**
	 * Set the array of transactions which were executed in the background
	 * @param transactions transactions, or null if none
	 */
	public synchronized void setInterceptedTransactions(final HttpTransaction ... transactions)
	{
		if (transactions != null)
		{
			// Nulls are rejected with their index, so the array never holds nulls once set.
			final int null_index = ArrayUtils.indexOf(transactions, null);
			if (null_index >= 0)
			{
				throw(new IllegalArgumentException("null transaction at index " + null_index));
			}
		}
		_intercepted_transactions = transactions;
	}
	
	/**
	 * Returns the list of filters associated with this transaction.  If there is no list, 
	 * a new list is allocated and returned.
	 * @return list of filters
	 */
	public HttpFilterList getFilters()
	{
		if (_filters == null)
		{
			_filters = new HttpFilterList(this);
		}
		return _filters;
	}

	/**
	 * Set the list of filters associated with this transaction
	 * @param filterList filter list
	 */
	public void setFilters(final HttpFilterList filterList)
	{
		// A new list invalidates the map built from the old one.
		_filters = filterList;
		_filter_map = null;
	}
	
	/**
	 * Copy these filters into the transaction.
	 * @param filters filters to copy in
	 */
	public void copyFilterList(final HttpFilterList filters)
	{
		if (filters == null)
		{
			return;
		}
		
		final HttpFilterList this_filters = getFilters();
		for (int index = 0; index < filters.size(); index++)
		{
			this_filters.addFilter(filters.getFilter(index));
		}
		// Appended filters change the targets, so the cached map is cleared.
		_filter_map = null;
	}
	
	/**
	 * Returns the list of extractors associated with this transaction.
	 * @return list of extractors
	 */
	public HttpExtractorList getExtractors()
	{
		if (_extractors == null)
		{
			_extractors = new HttpExtractorList();
		}
		return _extractors;
	}

	/**
	 * Set the list of extractors associated with this transaction.
	 * @param extractorList extractors
	 */
	public void setExtractors(final HttpExtractorList extractorList)
	{
		_extractors = extractorList;
	}
	
	/**
	 * Returns the list of validators associated with this transaction.
	 * @return list of validators
	 */
	public HttpValidatorList getValidators()
	{
		if (_validators == null)
		{
			_validators = new HttpValidatorList();
		}
		return _validators;
	}

	/**
	 * Set the list of validators associated with this transaction.
	 * @param validatorList validators
	 */
	public void setValidators(final HttpValidatorList validatorList)
	{
		_validators = validatorList;
	}
	
	/**
	 * Returns the list of processors associated with this transaction.
	 * @return list of processors
	 */
	public TransactionProcessorList getPostProcessors()
	{
		if (_post_processors == null)
		{
			_post_processors = new TransactionProcessorList();
		}
		return _post_processors;
	}

	/**
	 * Set the list of post processors associated with this transaction.
	 * @param processorList post processors
	 */
	public void setPostProcessors(final TransactionProcessorList processorList)
	{
		_post_processors = processorList;
	}
	
	public com.aldelix.util.Error getError()
	{
		return _error;
	}

	public void setError(final com.aldelix.util.Error error)
	{
		_error = error;
	}

	
	/**
	 * Get the filter map populated with all filter targets.
	 * @return filter map
	 * @throws InvalidFilterConfiguration invalid filter list was found
	 */
	public FilterMap getFilterMap() throws InvalidFilterConfiguration
	{
		// Double-checked build. This only works because _filter_map is volatile. The map is built
		// from _request and _filters as they are at that moment, so any change to either must
		// clear it, as setFilters, copyFilterList and resetFilterMap do.
		if (_filter_map == null)
		{
			synchronized(this)
			{
				if (_filter_map == null)
				{
					_filter_map = new FilterMap(_request, _filters);
				}
			}
		}
		return _filter_map;
	}
	
	/**
	 * @return filter map, or null if it has not been built
	 */
	public FilterMap peekFilterMap()
	{
		return _filter_map;
	}
	
	/**
	 * Reset the filter map
	 */
	public void resetFilterMap()
	{
		_filter_map = null;
	}
	
	/**
	 * @return true if transaction is secured using HTTPS.
	 */
	public boolean isSecure()
	{
		return _secure;
	}
	
	
	public void setSecure(final boolean secure)
	{
		_secure = secure;
	}
	
	
	public void setTitle(final String title)
	{
		_title = title;
	}
	
	public String getTitle()
	{
		return _title;
	}
	
	
	/**
	 * @param verbose passed to the title extractor
	 * @return constant transaction title
	 */
	public String extractTitle(final boolean verbose)
	{
		return HttpTitleExtractors.getTitleExtractor().extractTitle(this, verbose);
	}
	
	public int getTransactionId()
	{
		return _testId;
	}
	
	public void setTestId(final int id)
	{
		_testId = id;
	}
	
	
	/**
	 * Estimate the duration of a single transaction over a connection of a different
	 * bandwidth.  Time beyond the recorded wire time is kept as a fixed delay.
	 * @param targetBandwidth the new effective bandwidth
	 * @param recordedBandwidth the original effective bandwidth
	 * @return estimated duration
	 */
	public long estimateDuration(final double targetBandwidth, final double recordedBandwidth)
	{
		// Without metrics there is nothing to scale, so the estimate is 0 rather than an
		// exception.
		if (_metrics == null)
		{
			return 0;
		}
		else
		{
			final double request_duration = adjustDuration(_metrics.getRequestDuration(), _metrics.getRequestSize(), targetBandwidth, recordedBandwidth);
			// Time to first byte is counted with the response, so it is kept as delay instead of
			// being scaled as wire time.
			final double response_duration = adjustDuration(_metrics.getResponseDuration() + _metrics.getTimeToFirstByte(), _metrics.getResponseSize(), targetBandwidth, recordedBandwidth);
			return (Math.round(request_duration + response_duration));
		}
	}
	
	/**
	 * Converts a recorded duration to a new bandwidth. Time above the recorded wire time is kept
	 * as a fixed delay and the new wire time is added to it. If the bandwidths are in bits per
	 * second, the wire time is in milliseconds (8 bits per byte, 1000 ms per second). Example:
	 * with 1000 bytes at 80000, the wire time is 100; a recorded 250 leaves a delay of 150; at
	 * 160000 the new wire time is 50, so the result is 200.
	 */
	private static double adjustDuration(final double duration, final long size, final double targetBandwidth, final double actualBandwidth)
	{
		// A zero actualBandwidth makes this Infinity, or NaN when size is also 0. Math.round in
		// the caller then gives Long.MAX_VALUE or 0.
		final double wire_time = 8D * 1000D * size/actualBandwidth;
		final double delta;
		// If the recorded duration is shorter than the computed wire time, the delay is clamped to
		// 0, so it never goes negative.
		if (wire_time >= duration)
		{
			delta = 0;
		}
		else
		{
			delta = duration - wire_time;
		}
		
		final double new_wire_time = 8D * 1000D * size/targetBandwidth;
		return delta + new_wire_time;
	}
	
	/**
	 * @return indicies of transactions that need to complete before playback of this transaction
	 */
	public int[] getPrerequisiteTransactionIndicies()
	{
		// Undefined prerequisites are logged once and replaced with the shared empty array.
		if (_prerequisite_transaction_indicies == null)
		{
			Debug.log.out("HttpTransaction.getPrerequisiteTransactionIndicies() - prerequisites undefined, assuming none");
			setPrerequisiteTransactionIndicies(NO_DEPENDANCIES);
		}
		return _prerequisite_transaction_indicies;
	}
	
	/**
	 * Set the indicies of transactions that need to complete before playback of this transaction
	 * @param indicies indicies 
	 */
	public void setPrerequisiteTransactionIndicies(final int[] indicies)
	{
		_prerequisite_transaction_indicies = indicies;
	}
	
	/**
	 * Walks backwards so that removing an entry does not shift the indices still to be visited.
	 */
	private static void cleanupActors(final ActorList<? extends Actor> actors)
	{
		for (int index = actors.size()-1; index >= 0; index--)
		{
			final Actor actor = actors.get(index);
			if (actor == null)
			{
				actors.removeActor(index);
			}
			else if (LEGACY_VIEW_TAGS.contains(actor.getTag()))
			{
				// Tags found in LEGACY_VIEW_TAGS are cleared to null, but the actor itself is
				// kept.
				actor.setTag(null);
			}
			
		}
	}
	
	/**
	 * Remove any null actors from all actor lists.
	 * Remove any garbage view tags.
	 * Move cookie extractors that are also processors into the post processor list.
	 */
	private void cleanupActors()
	{
		cleanupActors(getFilters());
		cleanupActors(getValidators());
		final HttpExtractorList extractors = getExtractors();
		cleanupActors(extractors);
		// Reverse order for the same reason: removing an entry leaves the indices still to be
		// visited unchanged. An extractor is moved only if it is both a cookie extractor and a
		// processor.
		for (int index = extractors.size()-1; index >= 0; index--)
		{
			final HttpExtractor extractor = extractors.get(index);
			if (extractor instanceof AbstractCookieExtractor && extractor instanceof TransactionProcessor)
			{
				getPostProcessors().addProcessor((TransactionProcessor)extractor);
				extractors.removeExtractor(index);
			}
		}
	}
	
	/**
	 * Steps run after the default read, in this order. cleanupActors goes first because it calls
	 * getFilters, which creates an empty list when none was stored. That list is then re-parented
	 * below if needed.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		stream.defaultReadObject();
		cleanupActors();
		
		//re-parent filter lists that were read back in without this transaction as parent
		if (getFilters().getParent() != this)
		{
			// Filter lists read back may not point at this transaction as parent. Wrapping them
			// restores that link.
			_filters = new HttpFilterList(this, _filters);
		}
		
		//replace missing or empty arrays with the shared constant
		if (_prerequisite_transaction_indicies == null || _prerequisite_transaction_indicies.length == 0)
		{
			// Missing or empty prerequisite arrays become the shared NO_DEPENDANCIES, so the
			// getter never has to log and default them.
			_prerequisite_transaction_indicies = NO_DEPENDANCIES;
		}
		
		// The cached request data source is dropped only when this system property is set.
		// Otherwise the stored one is kept as is.
		if (SystemProperties.getInstance().isClearDatasourcesOnOpenEnabled())
		{
			_request_source = null;
		}
	}

	/**
	 * Get the performance goal associated with this transaction (may be null)
	 * @return performance goal
	 */
	public TransactionDurationGoal getPerformanceGoal()
	{
		// goal may be null for existing transactions
		return _goal;
	}

	public void setPerformanceGoal(final TransactionDurationGoal goal)
	{
		// Every call is counted as a goal edit, including setting null.
		UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_EDIT_GOALS);
		_goal = goal;
	}

	static final long serialVersionUID = 4956285712956494376L;

	private HttpRequest _request;
	private HttpResponse _response;
	private HttpTransactionMetrics _metrics;
	private HttpFilterList _filters;
	private HttpExtractorList _extractors;
	private HttpValidatorList _validators;

	private TransactionProcessorList _post_processors = null;
	private ParserPreferences _parser_preferences;
	private com.aldelix.util.Error _error;
	private boolean _secure = false;
	private TransactionDurationGoal _goal = null;
	
	private boolean _is_filtered_by_hostname = false;
	
	final static private Collection<String> LEGACY_VIEW_TAGS = Arrays.asList(new String[] {"FieldEditDialogTag", "ActorsView"});
	
	public final static String PAGE_TITLE = "<" + TextFactory.getText("HttpTransaction.page.title") + ">";
	public final static int[] NO_DEPENDANCIES = new int[0];

	/**
	 * Transient, so a deserialized transaction always rebuilds the map on first use.
	 */
	private transient volatile FilterMap _filter_map;
	
	private RequestDataSource _request_source;
	
	private int _testId = 0;
	
	private String _title = null;
	
	private HttpTransaction[] _intercepted_transactions = null;
	
	private int[] _prerequisite_transaction_indicies;

	/**
	 * Clears the cached source and empties the actor lists in place. Lists that were never created
	 * stay null.
	 */
	public void resetAllContent()
	{
		_request_source = null;
		if (_filters != null)
		{
			_filters.removeAllFilters();
		}

		_filter_map = null;
		if (_validators != null)
		{
			_validators.removeAll();
		}
		if (_extractors != null)
		{
			_extractors.removeAllExtractors();
		}
		if (_post_processors != null)
		{
			_post_processors.removeAll();
		}
	}

	public synchronized void setRequestDataSource(final RequestDataSource source) 
	{
		// Null is rejected here; use clearRequestDataSource to drop the source.
		if (source == null) { throw new NullPointerException("source"); }
		_request_source = source;
	}

	public synchronized RequestDataSource peekRequestDataSource() 
	{
		return _request_source;
	}

	public synchronized void clearRequestDataSource() 
	{
		_request_source = null;
	}
	
	/**
	 * Get data source showing the raw, recorded request with no dynamic content or file replacements.
	 * @return data source for a raw request
	 */
	public synchronized RequestDataSource generateRawRequestDataSource()
	{
		final DataSourceInitializer recorded_init = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded);
		final DataSourceInitializer automatic_init = DataSourceInitializer.createAutomaticContext();
				
		final BaseUrlDataSource base_url = new BaseUrlDataSource(automatic_init, recorded_init, getRequest());
		
		final RequestLine request_line = _request.getRequestLine();
		final PartitionableDataSource request_line_source = ByteArrayDataSource.createFromByteArray(recorded_init, request_line.peekBytes(), 0, request_line.getLengthWithLineTerminators());

		final boolean proxify_start_line_enabled = request_line.isProxified();
		final RequestLineUrlPathSource request_line_path_source = new RequestLineUrlPathSource(automatic_init, base_url, proxify_start_line_enabled);
		
		final HeaderSet headers = _request.getHeaders();
		final AbstractConstantDataSource headers_header_source = ByteArrayDataSource.createFromByteArray(recorded_init, headers.peekBytes(), 0, headers.getLength());
		
		// The URL region of the request line is replaced by a path source built on the base URL,
		// keeping the recorded proxified form.
		final PartitionableDataSource request_line_with_url = request_line_source.replaceRegion(request_line.getUrlStart(), request_line.getUrlLength(), request_line_path_source, DataSourceReplacementConflictHandler.REPLACE_ALL);
		
		final MessageBody body = _request.getBody();
		final AbstractConstantDataSource body_source;
		if (body == null || body.getLength() <= 0)
		{
			body_source = new ByteArrayDataSource(recorded_init, ByteArrayUtils.EMPTY_DATA);
		}
		else
		{
			final byte[] body_bytes = body.peekBytes();
			body_source = ByteArrayDataSource.createFromByteArray(recorded_init, body_bytes, 0, body.getLength());
		}
		
		return new RequestDataSource(automatic_init, base_url, request_line_with_url, headers_header_source, body_source);
	}
	
	
	/**
	 * Get the request data source, building it from the recorded request and its filters if not yet present.
	 * @return data source for the request
	 */
	public synchronized RequestDataSource getRequestDataSource()
	{
		if (_request_source != null)
		{
			return _request_source;
		}
		
		final DataSourceInitializer recorded_init = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded);
		final DataSourceInitializer automatic_init = DataSourceInitializer.createAutomaticContext();
		final DataSourceInitializer preconfigured_init = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Preconfigured);
		
		UrlDataSource url_data_source = new BaseUrlDataSource(automatic_init, recorded_init, getRequest());

		
		//request line
		final RequestLine request_line = _request.getRequestLine();
		
		boolean proxify_start_line_enabled = request_line.isProxified();
		try
		{
			// Request-line section. Proxify and deproxify filters only toggle the flag, and the
			// last one wins. Every other target replaces a region of the URL path source.
			final FilterTarget[] start_line_filter_targets = getFilterMap().getFilterTargets(HttpFilter.SEGMENT_START_LINE);
			if (start_line_filter_targets != null && start_line_filter_targets.length > 0)
			{
				for (final FilterTarget t : start_line_filter_targets)
				{
					if (t._filter instanceof ProxifyStartLineFilter) proxify_start_line_enabled = true;
					else if (t._filter instanceof DeProxyifyStartLineFilter) proxify_start_line_enabled = false;
					else 
					{
						//url  or other filtered request element
						final PartitionableDataSource path_data_source = (PartitionableDataSource)url_data_source.getPathSource();
						final int relative_request_line_offset;
						// Filter offsets are relative to the request line, while the path source
						// starts at the path. The offset is therefore rebased by the host/port end
						// for proxified lines, or by the URL start otherwise.
						if (request_line.isProxified())
						{
							relative_request_line_offset = request_line.getUrl().getMap().getHostPortEnd();
						}
						else
						{
							relative_request_line_offset = request_line.getUrlStart();
						}
						final int partition_offset = t._offset - relative_request_line_offset;
						final int length = t._length;
						final DataSource replacement = t._filter.convertToDataSource(request_line.peekBytes(), t._offset, t._length);
						url_data_source = (UrlDataSource)AbstractDataSource.replaceReference(url_data_source, path_data_source, path_data_source.replaceRegion(partition_offset, length, replacement, DataSourceReplacementConflictHandler.INSERT_AFTER));
					}
				}
			}
		}
		catch (InvalidFilterConfiguration e)
		{
			// an invalid filter configuration leaves the request line unfiltered
		}

		final PartitionableDataSource request_line_source = ByteArrayDataSource.createFromByteArray(recorded_init, request_line.peekBytes(), 0, request_line.getLengthWithLineTerminators());
		
		final RequestLineUrlPathSource request_line_path_source = new RequestLineUrlPathSource(preconfigured_init, url_data_source, proxify_start_line_enabled);
		
		final PartitionableDataSource request_line_with_url = request_line_source.replaceRegion(request_line.getUrlStart(), request_line.getUrlLength(), request_line_path_source, DataSourceReplacementConflictHandler.REPLACE_ALL);
		
		//headers
		final HeaderSet headers = _request.getHeaders();
		PartitionableDataSource headers_header_source = ByteArrayDataSource.createFromByteArray(recorded_init, headers.peekBytes(), 0, headers.getLength());
		
		final HeaderSetMap header_map = headers.getMap();
		
		try
		{
			// Header section. Cookie, content-length and deproxify-host filters, and constant
			// header filters tagged by the default applicator, are skipped. The header loop below
			// rebuilds those headers itself.
			final FilterTarget[] header_filter_targets = getFilterMap().getFilterTargets(HttpFilter.SEGMENT_HEADER);
			if (header_filter_targets != null)
			{
				for (final FilterTarget t : header_filter_targets)
				{
					if (t._filter instanceof CookieFilter) continue;
					if (t._filter instanceof DynamicContentLengthFilter) continue;
					if (t._filter instanceof DeProxyifyHostHeaderFilter) continue;
					if (t._filter instanceof HeaderValueConstantFilter && "DefaultFilterApplicator".equals(t._filter.getTag())) continue;
					
					//replace the region at offset, with length, and with a DataSource generated by the filter
					final DataSource replacement = t._filter.convertToDataSource(_request.getHeaders().peekBytes(), t._offset, t._length);
					// Host header filters replace the URL's host address source instead of the
					// header bytes. The Host header is later regenerated from the URL, so both
					// stay consistent.
					if (t._filter instanceof HeaderValueFilter && headers.getHeaderType(((HeaderValueFilter)t._filter).getHeaderIndex()).equals(HeaderID.HOST))
					{
						url_data_source = (UrlDataSource)AbstractDataSource.replaceReference(url_data_source, url_data_source.getHostAddressSource(), replacement);
					}
					else if (t._filter instanceof HeaderValueConstantFilter && ((HeaderValueConstantFilter)t._filter).getHeaderID().equals(HeaderID.HOST))
					{
						url_data_source = (UrlDataSource)AbstractDataSource.replaceReference(url_data_source, url_data_source.getHostAddressSource(), replacement);
					}
					else headers_header_source = headers_header_source.replaceRegion(t._offset, t._length, replacement, DataSourceReplacementConflictHandler.INSERT_AFTER);
				}
			}
		}
		catch (InvalidFilterConfiguration e)
		{
			// an invalid filter configuration leaves the headers unfiltered
		}
		
		
		//body
		PartitionableDataSource body_source;
		final MessageBody body = _request.getBody();
		final byte[] body_bytes;
		// A missing or non-positive-length body becomes an empty source, so Content-Length
		// handling below still has a source to read.
		if (body == null || body.getLength() <= 0)
		{
			body_bytes = ByteArrayUtils.EMPTY_DATA;
			body_source = new ByteArrayDataSource(recorded_init, body_bytes);
		}
		else
		{
			body_bytes = body.peekBytes();
			body_source = ByteArrayDataSource.createFromByteArray(recorded_init, body_bytes, 0, body.getLength());
		}
		
		try
		{
			final FilterTarget[] body_filter_targets = getFilterMap().getFilterTargets(HttpFilter.SEGMENT_BODY);
			if (body_filter_targets != null)
			{
				for (final FilterTarget t : body_filter_targets)
				{
					//replace the region at offset, with length, and with a DataSource generated by the filter
					final DataSource replacement = t._filter.convertToDataSource(body_bytes, t._offset, t._length);
					body_source = body_source.replaceRegion(t._offset, t._length, replacement, DataSourceReplacementConflictHandler.INSERT_AFTER);
				}
			}
		}
		catch (InvalidFilterConfiguration e)
		{
			// an invalid filter configuration leaves the body unfiltered
		}

		//all headers
		for (int header_index = 0; header_index < headers.getNumberHeaders(); header_index++)
		{
			final int value_start = headers.getHeaderValueStart(header_index);
			final int value_len = headers.getHeaderValueLength(header_index);
			final int header_start = header_map.getHeaderStartIndex(header_index);
			final int header_len = header_map.getHeaderLength(header_index);
			final HeaderID type = headers.getHeaderType(header_index);
			
			// Content-Length is made dynamic only when the body is not constant. It is then
			// computed as the byte length of the body source, so body filters keep it correct.
			if (HeaderID.CONTENT_LENGTH.equals(type))
			{
				if (!(body_source instanceof ConstantDataSource))
				{
					final TransformedDataSource replacement_value_source = new TransformedDataSource(preconfigured_init, body_source, ByteLengthTransform.INSTANCE);
					// REPLACE_ALL discards any filter replacements made inside this region by the
					// header section above.
					headers_header_source = headers_header_source.replaceRegion(value_start, value_len, replacement_value_source, DataSourceReplacementConflictHandler.REPLACE_ALL);
				}
			}
			else if (HeaderID.COOKIE.equals(type))
			{
				// Cookie, Host and authentication headers are regenerated from data sources.
				// Cookie and auth replace the whole header; Host and Content-Length replace only
				// the value.
				final CookieHeaderDataSource replacement_source = new CookieHeaderDataSource(preconfigured_init, header_index, url_data_source);
				headers_header_source = headers_header_source.replaceRegion(header_start, header_len, replacement_source, DataSourceReplacementConflictHandler.REPLACE_ALL);
			}
			else if (HeaderID.HOST.equals(type))
			{
				final HostHeaderSource replacement_source = new HostHeaderSource(preconfigured_init, url_data_source);
				headers_header_source = headers_header_source.replaceRegion(value_start, value_len, replacement_source, DataSourceReplacementConflictHandler.REPLACE_ALL);
			}
			else if (HttpAuthenticationType.PROXY.request_header.equals(type))
			{
				final AuthenticationDataSource replacement_source = new AuthenticationDataSource(preconfigured_init, HttpAuthenticationType.PROXY);
				headers_header_source = headers_header_source.replaceRegion(header_start, header_len, replacement_source, DataSourceReplacementConflictHandler.REPLACE_ALL);
			}
			else if (HttpAuthenticationType.SERVER.request_header.equals(type))
			{
				final AuthenticationDataSource replacement_source = new AuthenticationDataSource(preconfigured_init, HttpAuthenticationType.SERVER);
				headers_header_source = headers_header_source.replaceRegion(header_start, header_len, replacement_source, DataSourceReplacementConflictHandler.REPLACE_ALL);
			}
		}
		
		_request_source =  new RequestDataSource(automatic_init, url_data_source, request_line_with_url, headers_header_source, body_source);
		return _request_source;
	}

	public ParserPreferences getParserPreferences()
	{
		if (_parser_preferences == null)
		{
			_parser_preferences = new ParserPreferences();
		}
		return _parser_preferences;
	}

	public void setParserPreferences(final ParserPreferences preferences)
	{
		_parser_preferences = preferences;
	}
	
	/**
	 * Remove pro-authored data sources from the request's data source and pro actors
	 * from all actor lists, making the request lite.
	 */
	@Deprecated
	public void downgradeToLite()
	{
		// Pro-authored sources map to null and are removed. The result is stored back into
		// _request_source, building it first if absent.
		_request_source = (RequestDataSource)getRequestDataSource().replaceReferences(new DataSourceReplacementContext(
				new DataSourceReplacementContext.ReplacementFilter()
				{
					@Override
					public DataSource map(final DataSource source, final DataSourceReplacementContext context)
					{
						return (DataSourceAnalyzer.isSpecificallyProAuthored(source))? null : source;
					}
					
				}, DataSourceReplacementConflictHandler.REPLACE_COMPLETELY_OVERLAPPED,
				new DataSourceRemovalContext(getRequest())));
		
		removeProActors(_filters);
		// Filters were removed, so the cached map would be stale.
		_filter_map = null;
		
		removeProActors(_validators);
		removeProActors(_extractors);
		removeProActors(_post_processors);
	}
	
	/**
	 * @return true if the request data source or any actor list has pro-authored content
	 */
	@Deprecated
	public boolean hasProContent()
	{
		return DataSourceAnalyzer.isProAuthored(getRequestDataSource()) ||
				hasProActor(_filters) || hasProActor(_validators) || hasProActor(_extractors) || hasProActor(_post_processors);
	}
	
	public boolean hasDataSourceAuthor(final Object author)
	{
		return DataSourceAnalyzer.isAuthoredBy(getRequestDataSource(), author);
	}
	
	/**
	 * Determine if a list of actors contains pro-authored actors
	 * @param actors actors list
	 * @return true if a pro-feature is used
	 */
	@Deprecated
	private static boolean hasProActor(final ActorList<?> actors)
	{
		// A null list counts as having no pro actors; null entries are ignored.
		if (actors == null) return false;
		for (int index = actors.size()-1; index >= 0; index--)
		{
			final Actor actor = actors.get(index);
			if (actor != null && actor.isPro())
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Prune a list of actors, removing null and pro-authored actors
	 * @param actors actors list
	 */
	@Deprecated
	private static void removeProActors(final ActorList<?> actors)
	{
		if (actors == null) return;
		for (int index = actors.size()-1; index >= 0; index--)
		{
			final Actor actor = actors.get(index);
			// Null entries are removed together with pro actors.
			if (actor == null || actor.isPro())
			{
				actors.removeActor(index);
			}
		}
	}

	
	/**
	 * Set whether or not this transaction was filtered out during prepare for playback
	 * @param flag true if filtered out
	 */
	public void setFilteredByHostname(final boolean flag)
	{
		_is_filtered_by_hostname = flag;
	}
	
	/**
	 * @return true if this transaction was filtered out during prepare for playback
	 */
	public boolean getFilteredByHostname()
	{
		return _is_filtered_by_hostname;
	}
}
