/*
 * Represents the body of a recorded HTTP message as a field whose data source comes from the
 * enclosing request facade. For a request parent, lookups resolve the request's current body
 * source, unwrapping a reference, and cache the result per source. Any other parent reports the
 * body as overlapped. When a replacement changes the body source, each Content-Length header whose
 * value was set automatically, preconfigured or recorded is rebound to a byte-length transform of
 * the new body. The inherited replacements run after that. The recorded source and the composite
 * view are built from the message's stored bytes when no recorded source is found.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.DerivedDataSource;
import com.dalvinia.trainer.playback.datasource2.ReferenceDataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ByteLengthTransform;
import com.dalvinia.util.ByteArrayBuffer;

public class BodyFacade extends HeaderTaggedFieldFacade
{
	BodyFacade(HttpMessageFieldFacade parent, String displayName, BinaryValueFieldData field, HeaderSet legacyHeaders)
	{
		// The UID is a fixed string, so a body is addressed by the same key under any message
		// facade.
		super(parent, new FieldFacadeRelativeUID("POST_content"), displayName, field, legacyHeaders);
	}

	@Override
	protected DatasourceLookupResult lookupCurrentSource()
	{
		FieldFacade parent = this.getParent();
		// Only a request parent supplies a current body source; any other parent gets
		// OVERLAPPED_RESULT, whose value is null.
		if (parent instanceof HttpRequestFieldFacade)
		{
			DataSource source = ((HttpRequestFieldFacade) parent).getCurrentSource().getBodySource();
			// The reference is unwrapped so that the cache key and the lookup are built on the
			// underlying source, not on the wrapper.
			if (source instanceof ReferenceDataSource)
			{
				source = ((ReferenceDataSource)source).getSource();
			}
			
			// Results are reused while the body source stays the same object; createResult turns a
			// null source into OVERLAPPED_RESULT.
			DatasourceLookupResult result = lookupCachedResult(source);
			if (result == null)
			{
				result = DatasourceLookupResult.createResult(this.getField(), source);
				this.cacheLookupResult(source, result);
			}
			return result;
		}
		else
			return DatasourceLookupResult.OVERLAPPED_RESULT;
	}

	@Override
	protected void applyReplacements(DataSourceReplacementContext replacements)
	{
		DataSource current = this.getCurrentSource(false);
		DataSource replaced = replacements.lookupReplacedValue(current);
		// Headers are touched only when the replacement maps the current body to a different
		// object; the check compares identity, not equality.
		if (current != replaced)
		{
			ListFieldFacade headerList = this.getHeaderField();
			if (headerList != null)
			{
				for (FieldFacade header : headerList.getChildren())
				{
					// Headers that are not name/value pairs have no name to match, so they are
					// skipped.
					if (!( header instanceof NameValueFieldFacade ))  continue;
					NameValueFieldFacade headerNV = (NameValueFieldFacade) header;
					// Every matching Content-Length header is updated, not just the first one.
					if (HeaderID.CONTENT_LENGTH.isMatch(headerNV.getName().getStringValue()))
					{
						FieldFacade contentLength = headerNV.getValue();
						DataSource content = contentLength.getCurrentSource(false);
						if (content == null)  continue;
						// A value whose initial author is anything other than automatic,
						// preconfigured or recorded is kept as is. A null author still gets
						// overwritten.
						DataSourceAuthor author = DataSourceAnalyzer.getInitialAuthor(content);
						if (   author != null
							&& author != AutomatedDataSourceAuthor.Automatic
							&& author != AutomatedDataSourceAuthor.Preconfigured
							&& author != AutomatedDataSourceAuthor.Recorded)
						{
							continue;
						}
						// The new length source is derived from the replaced body through
						// ByteLengthTransform, so it is computed from the new body rather than
						// kept from the old one.
						content = new TransformedDataSource(DataSourceInitializer.createAutomaticContext(), replaced, ByteLengthTransform.INSTANCE);
						contentLength.setSource(content, false, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
					}
				}
			}
		}
		// The inherited replacement step runs after the Content-Length headers have been rebound.
		super.applyReplacements(replacements);
	}

	/**
	 * Get the data source containing the originally recorded field value.
	 */
	@Override
	public DataSource getRecordedSource()
	{
		FieldFacade parent = this.getParent();
		// Without a message parent there is no stored body, so there is no recorded source.
		if (!( parent instanceof HttpMessageFieldFacade ))  return null;
		
		// For a request, an existing recorded source is reused before a new one is built from the
		// message bytes.
		if (parent instanceof HttpRequestFieldFacade)
		{
			DataSource current = ((HttpRequestFieldFacade)parent).getCurrentSource().getBodySource();
			if (current instanceof ReferenceDataSource)  current = ((ReferenceDataSource)current).getSource();
			// A constant source counts only when its initial author is Recorded; for a derived
			// source the same test is applied to its constant base.
			if (current instanceof ConstantDataSource
				&& AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(current)))
			{
				return current;
			}
			else if (current instanceof DerivedDataSource)
			{
				ConstantDataSource base = ((DerivedDataSource<?>)current).getBaseSource();
				if (AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(base)))
				{
					return base;
				}
			}
		}
		
		// Fallback: a fresh source tagged Recorded is built from the body bytes. A missing body or
		// a null byte array gives an empty byte source.
		MessageBody body = ((HttpMessageFieldFacade)parent).getMessage().getBody();
		byte[] data = (body != null) ? body.peekBytes() : null;
		
		DataSourceInitializer ds = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded);
		if (data == null)
		{
			return new ByteArrayDataSource(ds, ByteArrayUtils.EMPTY_DATA);
		}
		else
		{
			// The range 0 to body.getLength() is passed explicitly instead of the whole peeked
			// array.
			return ByteArrayDataSource.createFromByteArray(ds, data, 0, body.getLength());
		}
	}
	
	/**
	 * Builds the composite view from the message content and tags it with the text charset;
	 * without a content buffer the inherited conversion is used.
	 */
	@Override
	protected CompositeFieldFacade convertToComposite()
	{
		ByteArrayBuffer buffer = ((HttpMessageFieldFacade)this.getParent()).getMessage().getContent();
		if (buffer == null)  return super.convertToComposite();
		
		// Only getDataLength bytes of the peeked array make up the value.
		BaseBinaryValueFieldData data = new BaseBinaryValueFieldData(buffer.peekByteArray(), buffer.getDataLength());
		data.setCharsetName(getTextCharsetName());
		return convertToComposite(data);
	}
}
