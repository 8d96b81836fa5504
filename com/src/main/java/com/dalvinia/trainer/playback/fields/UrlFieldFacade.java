/*
 * Exposes a request's URL as an editable field with two children, the host:port bytes and the
 * path/query, each rebuilt from the parent request facade's current transaction on every call.
 * Host/port comes from the absolute URL in the request line when it names a host, otherwise from
 * the Host header. Setting a source goes through the parent request's URL data source, which is
 * wrapped with the whole-URL encoder when it is not a UrlDataSource. The two children each look up
 * their own part of that source and cache the result per source.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.HttpUrlMap;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.url.BaseUrlDataSource;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlFieldFacade
	extends BaseComponentFieldFacade
	implements ComponentFieldFacade
{
	/**
	 * Map keys used by getComponents and getField, also passed to the children as their relative
	 * IDs.
	 */
	public static final String COMPONENT_HOSTPORT = "HOSTPORT"; //NOI18N
	public static final String COMPONENT_PATHQUERY = "PATHQUERY"; //NOI18N

	public UrlFieldFacade( HttpRequestFieldFacade parent)
	{
		super( parent, new FieldFacadeRelativeUID( "URL"), TextFactory.getText( "URL")); //NOI18N
	}

	//===========================================================
	// Internal Service Methods
	//===========================================================
	@Override
	public Collection<? extends FieldFacade> getChildren()
	{
		// values() is a live view of a map built fresh by getComponents, so removing nulls drops
		// only the absent parts; with no host and no path/query the result is empty.
		Collection<FieldFacade> rval = getComponents().values();
		// Missing components are stored as null entries.
		rval.removeAll( Collections.singleton( null));
		return rval;
	}

	@Override
	public Map<String, FieldFacade> getComponents()
	{
		// Both keys are always put, HOSTPORT then PATHQUERY, with null for an absent part; new
		// facades are made on each call, so identity is not kept across calls.
		Map<String,FieldFacade> rval = new LinkedHashMap<String,FieldFacade>( 3);
		HttpUrl url = ((HttpRequestFieldFacade)getParent()).getTransaction().getRequest().getRequestLine().getUrl();
		BaseBinaryValueFieldData host_field = getHostPortField();
		HostPortFieldFacade hostport_facade = null;
		if( host_field != null) {
			hostport_facade = new HostPortFieldFacade( this, host_field);
		}
		rval.put( COMPONENT_HOSTPORT, hostport_facade);
		rval.put( COMPONENT_PATHQUERY, getPathQuery( url));
		return rval;
	}

	/**
	 * Builds a field over the bytes holding host and optional port. If a request-line URL's host
	 * starts at offset 11 and its host:port ends at 27, the field covers 16 bytes. Without a URL
	 * host it falls back to the Host header's value span, and returns null when that header is
	 * missing too.
	 */
	private BaseBinaryValueFieldData getHostPortField()
	{
		HttpRequest request = ((HttpRequestFieldFacade)getParent()).getTransaction().getRequest();
		RequestLine requestLine = request.getRequestLine();
		HttpUrl url = requestLine.getUrl();
		HttpUrlMap map = url.getMap();
		String urlHost = url.getHost();
		if( urlHost != null) {
			return new BaseBinaryValueFieldData( requestLine.peekBytes(),
											   	 map.getHostStart(),
												 map.getHostPortEnd() - map.getHostStart());
		}
		HeaderSet headers = request.getHeaders();
		int host_index = headers.findHeaderByID( HeaderID.HOST);
		// A negative index means no Host header was found.
		if( host_index < 0) {
			return null;
		}
		return new BaseBinaryValueFieldData( headers.peekBytes(),
										 	 headers.getHeaderValueStart( host_index),
										 	 headers.getHeaderValueLength( host_index));
	}

	private PathQueryFieldFacade getPathQuery( final HttpUrl url)
	{
		ParsedComponentFieldData<?> field = url.createPathAndQueryField();
		// Null when the URL yields no path/query field; getChildren then leaves it out.
		if( field == null) {
			return null;
		}
		return new PathQueryFieldFacade( this, field);
	}

	@Override
	public FieldData getField()
	{
		// Makes the same host/port choice as getHostPortField but keeps raw field data, and null
		// entries stay in this map, unlike getChildren.
		Map<String, FieldData> components = new LinkedHashMap<String, FieldData>( 3);
		HttpRequest request = ((HttpRequestFieldFacade)getParent()).getTransaction().getRequest();
		RequestLine requestLine = request.getRequestLine();
		HttpUrl url = requestLine.getUrl();
		HttpUrlMap map = url.getMap();
		BaseBinaryValueFieldData host_field = null;
		String urlHost = url.getHost();
		if( urlHost != null) {
			host_field = new BaseBinaryValueFieldData( requestLine.peekBytes(),
											   	 	   map.getHostStart(),
												  	   map.getHostPortEnd() - map.getHostStart());
		} else {
			HeaderSet headers = request.getHeaders();
			int host_index = headers.findHeaderByID( HeaderID.HOST);
			if( host_index >= 0) {
				host_field = new BaseBinaryValueFieldData( headers.peekBytes(),
												 	 	   headers.getHeaderValueStart( host_index),
												 	 	   headers.getHeaderValueLength( host_index));
			}
		}
		components.put( COMPONENT_HOSTPORT, host_field);
		components.put( COMPONENT_PATHQUERY, url.createPathAndQueryField());
		return new BaseComponentFieldData<FieldData>( components);
	}

	@Override
	public String getStringValue()
	{
		HttpTransaction transaction = ((HttpRequestFieldFacade)getParent()).getTransaction();
		// The transaction's secure flag is passed so the full URL reflects whether that
		// transaction was secure.
		return transaction.getRequest().getFullURL( transaction.isSecure());
	}

	//===========================================================
	// Overrideable Service Methods
	//===========================================================
	@Override
	protected boolean isValueRenderedEncoded()
	{
		return true;
	}

	@Override
	public DataSource getCurrentSource( final boolean updateExistingSource)
	{
		// The URL source is taken from the parent request's current source; this facade keeps none
		// of its own.
		DataSource rval = ((HttpRequestFieldFacade)getParent()).getCurrentSource().getUrlSource();
		// Sources that are not URL sources get the whole-URL encoding applied.
		if( !(rval instanceof UrlDataSource)) {
			// updateExistingSource is handed to getSourceWithEncodingRequest unchanged.
			rval = getSourceWithEncodingRequest( rval, updateExistingSource, HttpUrl.WHOLE_URL_ENCODER);
		}
		return rval;
	}

	@Override
	public UrlDataSource getRecordedSource()
	{
		FieldFacade parent = getParent();
		// Without an HttpRequestFieldFacade parent there is no message to record from, so null is
		// returned.
		if( !( parent instanceof HttpRequestFieldFacade)) {
			return null;
		}

		// A new source is built from the parent's message on each call, tagged with the Recorded
		// author context.
		return new BaseUrlDataSource( DataSourceInitializer.createAutomaticContext(),
			  				          DataSourceInitializer.createNewContext( AutomatedDataSourceAuthor.Recorded),
							          ((HttpRequestFieldFacade)parent).getMessage());
	}

	@Override
	public void setSource(DataSource newSource,
						  boolean autoEncode,
						  DataSourceReplacementConflictHandler conflictHandler)
	{
		// If this is a UrlDataSource, the user knows what they are doing.
		autoEncode |= (newSource instanceof UrlDataSource);
		DataSource encoded = toSourceWithEncodingHonored( newSource, autoEncode, HttpUrl.WHOLE_URL_ENCODER);
		DataSourceReplacementContext replacements = new DataSourceReplacementContext( conflictHandler);
		// The update flag is !autoEncode, so a UrlDataSource, which forces autoEncode to true,
		// always fetches the current source with updating turned off.
		DataSource previous = getCurrentSource( !autoEncode);
		// The previous URL source is swapped for the encoded one under the caller's conflict
		// handler, and the change is applied only after the context is filled.
		replacements.substitueReplacement( previous, encoded);
		applyReplacements( replacements);
	}

	/**
	 * Child field over the host and port bytes made by getComponents.
	 */
	static class HostPortFieldFacade
		extends BaseBinaryFieldFacade
	{
		public HostPortFieldFacade( final UrlFieldFacade parent, final BinaryValueFieldData rawValue)
		{
			super( parent, new FieldFacadeRelativeUID( UrlFieldFacade.COMPONENT_HOSTPORT), UrlFieldFacade.COMPONENT_HOSTPORT, rawValue);
		}

		@Override
		protected DatasourceLookupResult lookupCurrentSource()
		{
			// Passing false asks the parent for its source without updating any existing encoding
			// wrapper.
			DataSource urlSource = getParent().getCurrentSource( false);
			if( !( urlSource instanceof UrlDataSource)) {
				// Please don't try to match any specific section of this
				// almost total wild card.
				return DatasourceLookupResult.OVERLAPPED_RESULT;
			}
			// On a URL source only the host-address part is matched; results are cached per
			// source, so a repeat lookup for the same source skips the search.
			DataSource source = ((UrlDataSource)urlSource).getHostAddressSource();
			DatasourceLookupResult rval = lookupCachedResult( source);
			if( rval == null) {
				// Nothing cached for this source, so search it
				// directly.
				rval = DatasourceLookupResult.createResult( getField(), source);
				cacheLookupResult( source, rval);
			}

			return rval;
		}

		@Override
		public DataSource getRecordedSource()
		{
			// Takes the host-address part of a new recorded URL source built by the parent.
			return ((UrlFieldFacade)getParent()).getRecordedSource().getHostAddressSource();
		}

		@Override
		public String getDisplayName()
		{
			return TextFactory.getText( "HostPortFieldFacade.name"); //NOI18N
		}

		@Override
		public Collection<FieldType> getTypes()
		{
			// Reports exactly one field type, HostPort.
			return Collections.singletonList( FieldType.HostPort);
		}
	}

	/**
	 * Child field for path and query, matched against the URL source's path part with the same
	 * lookup and caching steps as HostPortFieldFacade.
	 */
	public static class PathQueryFieldFacade
		extends ComponentBinaryFieldFacade
	{
		public PathQueryFieldFacade( final UrlFieldFacade parent, final ParsedComponentFieldData<?> rawValue)
		{
			super( parent, new FieldFacadeRelativeUID( UrlFieldFacade.COMPONENT_PATHQUERY), UrlFieldFacade.COMPONENT_PATHQUERY, rawValue);
		}

		@Override
		protected DatasourceLookupResult lookupCurrentSource()
		{
			DataSource urlSource = getParent().getCurrentSource( false);
			if( !( urlSource instanceof UrlDataSource)) {
				// Please don't try to match any specific section of this
				// almost total wild card.
				return DatasourceLookupResult.OVERLAPPED_RESULT;
			}
			DataSource source = ((UrlDataSource)urlSource).getPathSource();
			DatasourceLookupResult rval = lookupCachedResult( source);
			if( rval == null) {
				// Nothing cached for this source, so search it
				// directly.
				rval = DatasourceLookupResult.createResult( getField(), source);
				cacheLookupResult( source, rval);
			}

			return rval;
		}

		@Override
		public DataSource getRecordedSource()
		{
			// Takes the path part of a new recorded URL source built by the parent.
			return ((UrlFieldFacade)getParent()).getRecordedSource().getPathSource();
		}
	}
}
