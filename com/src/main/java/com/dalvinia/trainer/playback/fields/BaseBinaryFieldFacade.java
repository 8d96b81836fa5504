package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceRemovalContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementTreeConflictException;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.PartitionedDataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.trainer.playback.datasource2.transforms.WriteStreamableTransform;
import com.dalvinia.trainer.playback.fields.parsers.BinaryParser;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.Coordinates1D;
import com.dalvinia.util.StringUtils;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.Collection;

/**
 * Facade over a binary field value. Writes made through a parsed child are pushed up to the parent
 * binary facade at the child's source offset, so the root owns the data source tree.
 */
public class BaseBinaryFieldFacade extends BaseFieldFacade
{
	/**
	 * Soft reference so a cached lookup can be dropped under memory pressure. It holds only the
	 * most recent result and is cleared whenever this field's source is replaced.
	 */
	private volatile Reference<CachedDatasourceLookupResult>  _last_lookup;

	public BaseBinaryFieldFacade(
			BaseFieldFacade parent,
			FieldFacadeRelativeUID uid,
			String name,
			BinaryValueFieldData field)
	{
		super(parent, uid, name);
		if (field == null)
			throw new NullPointerException("field");
		_field = field;
	}

	protected NameValueBinaryFieldFacade wrapChild(
							FieldFacadeRelativeUID rel_id,
							String name,
							BinaryNameValueFieldData<?> field)
	{
		return new NameValueBinaryFieldFacade(this, rel_id, name, field);
	}

	protected NameValueAttributeFieldFacade wrapChild(
							FieldFacadeRelativeUID rel_id,
							String name,
							NameValueAttributeFieldData<?> field)
	{
		return new NameValueAttributeFieldFacade(this, rel_id, name, field);
	}

	protected BaseBinaryFieldFacade wrapChild(
							FieldFacadeRelativeUID rel_id,
							String name,
							ParsedBinaryFieldData field)
	{
		// Order matters: the more specific field data types are tested first, and the plain binary
		// facade is the fallback.
		if (field instanceof BinaryListFieldData)
			return new ListBinaryFieldFacade(
					this,
					rel_id,
					name,
					(BinaryListFieldData) field);
		if (field instanceof FileUploadFieldData)
			return new FileUploadFieldFacade(
					this,
					rel_id,
					name,
					(FileUploadFieldData) field);
		if (field instanceof NameValueAttributeFieldData)
			return wrapChild(
					rel_id,
					name,
					(NameValueAttributeFieldData) field);
		if (field instanceof BinaryNameValueFieldData)
			return wrapChild(
					rel_id,
					name,
					(BinaryNameValueFieldData<?>) field);
		if (field instanceof ParsedComponentFieldData)
			return new ComponentBinaryFieldFacade(
					this,
					rel_id,
					name,
					(ParsedComponentFieldData) field);

		return new BaseBinaryFieldFacade(
					this,
					rel_id,
					name,
					field);
	}

	/**
	 * Resolves this field's source by asking the parent for its result and then selecting this
	 * child within it. Fields without a binary parent, or that are not parsed, report
	 * OVERLAPPED_RESULT.
	 */
	protected DatasourceLookupResult lookupCurrentSource()
	{
		if ((_parent instanceof BaseBinaryFieldFacade) &&
			_field instanceof ParsedBinaryFieldData)
		{
			DatasourceLookupResult parent = ((BaseBinaryFieldFacade)_parent).lookupCurrentSource();
			// The parent's result is the cache key, so a change in the parent's lookup invalidates
			// the cached child result.
			DatasourceLookupResult result = lookupCachedResult(parent);
			if (result == null)
			{
				result = parent.getChild((ParsedBinaryFieldData) _field);
				cacheLookupResult(parent, result);
			}
			return result;
		}
		else
			return DatasourceLookupResult.OVERLAPPED_RESULT;
	}

	protected DatasourceLookupResult lookupCachedResult(
							Object result_identifier)
	{
		if (DEBUG_DISABLE_CACHED_LOOKUPS)
			return null;

		Reference<CachedDatasourceLookupResult>  last_lookup;
		CachedDatasourceLookupResult  result;

		last_lookup = _last_lookup;
		if (last_lookup == null)
			return null;
		result = last_lookup.get();
		if (result == null)
			return null;
		// A DataSource key must be the identical instance. Any other key is compared with equals,
		// called on the new identifier, which therefore must not be null.
		if (result.validate(result_identifier))
			return result._cached_result;
		else
			return null;
	}

	protected void cacheLookupResult(
							Object result_identifier,
							DatasourceLookupResult result)
	{
		_last_lookup = new SoftReference<CachedDatasourceLookupResult>(
				new CachedDatasourceLookupResult(result_identifier, result));
	}

	private static class CachedDatasourceLookupResult
	{
		private final Object _result_identifier;
		final DatasourceLookupResult _cached_result;

		CachedDatasourceLookupResult(
				Object result_identifier,
				DatasourceLookupResult cached_result)
		{
			_result_identifier = result_identifier;
			_cached_result = cached_result;
		}

		public boolean validate(Object other_result_identifier)
		{
			/* Return 'true' if the result is still valid */
			if (_result_identifier instanceof DataSource)
				return _result_identifier == other_result_identifier;
			else
				return other_result_identifier.equals(_result_identifier);
		}
	}

	@Override
	public final DataSource getCurrentSource(boolean reuse_existing)
	{
		DatasourceLookupResult lookup_result = lookupCurrentSource();
		DataSource source = lookup_result.getValue(reuse_existing);
		/* If we have a parent, then that field now owns the references to
		 * all our children
		 */
		if (_parent instanceof BaseBinaryFieldFacade)
		{
			// Strips references that the parent now owns from the returned source, so the same
			// child references are not held twice.
			DataSourceReplacementContext context = new DataSourceReplacementContext<>(
					DataSourceReplacementContext.removeIfOwnedByParent(getLocalIdentity()),
					DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH,
					DataSourceRemovalContext.fromFieldFacade(this));
			if (source != null)
				source = source.replaceReferences(context);
		}
		return source;
	}

	@Override
	protected StringFieldFacade convertToStringField()
	{
		return new StringFieldFacade(
					this,
					FieldFacadeRelativeUID.NULL,
					null,
					new BaseStringValueFieldData(
								getCharset().decode(_field.getValue()).toString()));
	}

	/** Wrapping a field with a FieldFacade does not generate a new field */
	@Override
	protected final BaseBinaryFieldFacade convertToBinaryField()
	{ return this; }

	@Override
	protected CompositeFieldFacade convertToComposite()
	{
		return convertToComposite(_field);
	}

	protected CompositeFieldFacade convertToComposite(BinaryValueFieldData field)
	{
// Parsers are tried in registry order and the first acceptable composite wins. If none qualifies,
// the superclass conversion is used.
outer_loop:
		for (BinaryParser parser: getParserRegistry().selectParsers(this))
		{
			try
			{
				ParsedBinaryFieldData result = parser.parse(field);
				for (BaseFieldFacade ancestor = this; ancestor != null; ancestor = ancestor._parent)
				{
					FieldData ancestor_field = ancestor.getField();
					if (ancestor_field == null)
						continue;
					/* Ignore any results whose only child has the same
					 * content as this field or one of its ancestors
					 */
					if (result instanceof CompositeFieldData)
					{
						Collection<? extends ParsedBinaryFieldData> child_fields =
								((CompositeFieldData)result).getChildren();
						// A single child equal to this field or an ancestor would nest the same
						// content again, possibly endlessly, so that parser is skipped.
						if ((child_fields.size() == 1) &&
							CollectionUtils.first(child_fields).isContentEqual(ancestor_field))
							continue outer_loop;
					}
					if (parser.equals(ancestor.getParser()))
					{
						if (result.isContentEqual(ancestor_field))
						{
							/* Ignore parsers which generate content equal
							 * to a field that was produced by exactly the
							 * same parser.
							 */
							continue outer_loop;
						}
					}
				}

				// Rejects results whose source range falls outside this field's bytes, since later
				// writes would be mapped into the parent at those offsets.
				if (Coordinates1D.canRangeContainRange(
								0,
								getField().getValue().remaining(),
								result.getSourceOffset(),
								result.getSourceLength()))
				{
					BaseBinaryFieldFacade child = wrapChild(FieldFacadeRelativeUID.NULL, null, result);
					child.setParser(parser);

					// Only return a composite if it really is a composite
					if (child instanceof CompositeFieldFacade)
						 return (CompositeFieldFacade) child;
					else
						Debug.log.out("BaseBinaryFieldFacade.convertToComposite - Parser returned non composite result, which is not supported at this time ("
								+ parser.getName() + ": " + child.getClass().getCanonicalName() + ")");
				}
				else
				{
					Debug.log.out(	"BaseBinaryFieldFacade.convertToComposite - Parser " + parser +
									" returned result outside of requested field");
				}
			}
			catch (ParsingException e)
			{ /* Move on to the next parser */ }
			catch (RuntimeException e)
			{
				Debug.log.out("BaseBinaryFieldFacade: runtime exeption during parse -",e);
			}
		}
		return super.convertToComposite();
	}

	@Override
	public String getDisplayValue()
	{
		// A hosting facade decides how this value is displayed.
		if (_self_host != this)
			return _self_host.getDisplayValue();

		CharsetDecoder decoder = getCharset().newDecoder()
						.onMalformedInput(CodingErrorAction.REPORT)
						.onUnmappableCharacter(CodingErrorAction.REPORT);

		// Output is capped at 1000 chars. If decoding is malformed, unmappable or overflows, an
		// ellipsis is appended, overwriting the last char when the buffer is full.
		CharBuffer result_buffer = CharBuffer.allocate(MAX_DISPLAY_VALUE_LENGTH);
		CoderResult result = decoder.decode(getField().getValue(), result_buffer, true);
		if (result.isUnderflow())
			result = decoder.flush(result_buffer);
		if (!result.isUnderflow())
		{
			if (!result_buffer.hasRemaining())
				result_buffer.position(MAX_DISPLAY_VALUE_LENGTH-1);
			result_buffer.put(DISPLAY_TEXT_TRUNCATED_ELLIPSIS);
		}
		result_buffer.flip();

		// Text is cut at the first NUL, which is replaced by an ellipsis. For "ab\0cd" the result
		// is "ab…".
		int null_position = StringUtils.positionOf(result_buffer, '\0');
		if (null_position >= 0)
		{
			result_buffer.put(null_position, DISPLAY_TEXT_TRUNCATED_ELLIPSIS);
			result_buffer.limit(null_position+1);
		}

		return result_buffer.toString();
	}

	/** Overwrite a region within this field facade with a replacement
	 * source.
	 * If this field is not encoded, the replacement is first offered to
	 * the parent field.  Otherwise the current source of this field is
	 * partitioned (or the raw value is wrapped) and the target region is
	 * replaced.
	 * @param offset Offset in this field's content where the replacement
	 *   source should be applied.
	 * @param length Length of data in this field to be covered by the replacement
	 * @param source Source to apply at the requested offset
	 * @param conflict_handler Handler for replacement conflicts
	 */
	protected void setSourceAt(
				int offset,
				int length,
				DataSource source,
				DataSourceReplacementConflictHandler conflict_handler)
	{
		// Unencoded fields map byte-for-byte onto the parent, so the write can be forwarded upward
		// first.
		if (!(_field instanceof EncodedBinaryFieldData))
		{
			if (setSourceInParent(offset, length, source, conflict_handler))
				return;
		}

		ByteBuffer field_value = _field.getValue();
		DataSource replacement;
		// A replacement that covers the whole field replaces the source outright, with no
		// partitioning.
		if ((offset == 0) && (length == field_value.remaining()))
			replacement = source;
		else
		{
			DataSource current = getCurrentSource(true);
			PartitionableDataSource partitionable;
			if (current instanceof PartitionableDataSource)
			{
				// With an already-partitioned current source, the replacement is applied in the
				// parent, so partitions are not nested again at this level.
				if (current instanceof PartitionedDataSource)
					if (setSourceInParent(offset, length, source, conflict_handler))
						return;
				partitionable = (PartitionableDataSource)current;
			}
			else
			{
				partitionable = ByteArrayDataSource.wrapByteBuffer(
						DataSourceInitializer.createAutomaticContext(),
						field_value);
			}

			// Builds a new source by splicing `source` into [offset, offset+length) of the current
			// content.
			replacement = partitionable.replaceRegion(
									offset, length,
									source,
									new DataSourceReplacementContext(conflict_handler));
		}

		setSource(replacement, false, conflict_handler);
	}

	/**
	 * Translates a region of this field into the coordinates of the parent
	 * field (encoding the source first if this field is encoded) and applies
	 * the source there.
	 *
	 * @param base_offset Offset of the region within this field
	 * @param base_length Length of the region within this field
	 * @param source Source to apply
	 * @param conflict_handler Handler for replacement conflicts
	 *
	 * @return	true if the source was applied in the parent, false if there is
	 *   no binary parent or the encoding cannot measure encoded sizes
	 */
	private boolean setSourceInParent(	int base_offset,
										int base_length,
										DataSource source,
										DataSourceReplacementConflictHandler conflict_handler)
	{
		if (!(_parent instanceof BaseBinaryFieldFacade))
			return false;
		BaseBinaryFieldFacade parent = (BaseBinaryFieldFacade)_parent;

		int offset = base_offset;
		int length = base_length;
		// Offsets are in decoded bytes, so each is converted to encoded size. The offset is the
		// encoded size of bytes [0, base_offset), and the length is the encoded size of the
		// region.
		if (_field instanceof EncodedBinaryFieldData)
		{
			EncodedBinaryFieldData encoded_field = (EncodedBinaryFieldData)_field;
			InvertableTransform inverse_transform = encoded_field.getEncoding();
			if (!(inverse_transform instanceof WriteStreamableTransform))
				return false;
			WriteStreamableTransform encoder = (WriteStreamableTransform)inverse_transform;
			ByteBuffer cur_value = encoded_field.getSliceOfValue();
			// Limit is set before position so the position never exceeds the limit.
			cur_value.limit(base_offset);
			offset = encoder.measureTransformedSize(cur_value);
			cur_value.limit(base_offset+base_length);
			cur_value.position(base_offset);
			length = encoder.measureTransformedSize(cur_value);

			source = configureEncoding(source);
		}
		if (_field instanceof ParsedBinaryFieldData)
		{
			ParsedBinaryFieldData parsed_field = (ParsedBinaryFieldData)_field;
			// The parent's coordinates are this field's source offset plus the local offset, so
			// the range must fit within this field's source length.
			Coordinates1D.validateRangeContainsRange(
								0,
								parsed_field.getSourceLength(),
								offset,
								length);
			offset += parsed_field.getSourceOffset();
		}
		parent.setSourceAt(offset, length, source, conflict_handler);
		return true;
	}

	protected DataSource configureEncoding(DataSource source)
	{
		/* The base binary facade sets values and expects the parent to
		 * figure out how to handle encoding them in the raw content.
		 * This field is not encoded, so we don't need to do anything.
		 */
		if (!(_field instanceof EncodedBinaryFieldData))
			return source;

		EncodedBinaryFieldData field = (EncodedBinaryFieldData)_field;
		if (source instanceof TransformedDataSource)
		{
			TransformedDataSource transformed = (TransformedDataSource)source;
			// A source carrying exactly the inverse of the encoding unwraps to its inner source,
			// which avoids a decode and re-encode round trip.
			if (transformed.getTransformation().equals(field.getEncoding().invert()))
				/* Already decoded for us, we don't need to add an
				 * encoder
				 */
				return transformed.getTransformedSource();
		}
		if (source instanceof ConstantDataSource)
		{
			ConstantDataSource constant = (ConstantDataSource)source;
			if (canPreEncode(constant))
			{
				try
				{
					ByteBuffer value = constant.getValue();
					ByteBuffer encoded;
					// If the value is unchanged, the recorded encoded bytes are reused instead of
					// being re-encoded.
					if (value.equals(field.getValue()))
						encoded = field.getEncodedValue();
					else
						encoded = field.getEncoding().transform(value);
					source = ByteArrayDataSource.wrapByteBuffer(
							DataSourceInitializer.createCopyContext(source),
							encoded);
				}
				catch (TransformationException e)
				{
					Debug.log.out(
							"BaseBinaryFieldFacade - attempted to preconvert field, but" +
							" constant value could not be encoded",
							e);
					// Encoding failures surface as replacement failures rather than leaving an
					// unencoded value in place.
					throw new DataSourceReplacementException(e);
				}
			}
			else
				source = new TransformedDataSource<>(
						DataSourceInitializer.createAutomaticContext(),
						source,
						field.getEncoding()
					);
		}
		else
			source = new TransformedDataSource<>(
						DataSourceInitializer.createAutomaticContext(),
						source,
						field.getEncoding()
					);
		return source;
	}

	/**
	 * Only automated constants with no references can be encoded once up front. User-authored or
	 * referencing sources stay wrapped in a transform.
	 */
	private static boolean canPreEncode(ConstantDataSource datasource)
	{
		/* Only automatically authored constants which are not built
		 * from references are pre-encoded; precalculating the value of
		 * the encoded contents allows simplification
		 */
		if (!(DataSourceAnalyzer.getInitialAuthor(datasource) instanceof AutomatedDataSourceAuthor))
			return false;
		if ((datasource instanceof CompoundDataSource) &&
				!((CompoundDataSource) datasource).getReferences().isEmpty())
			return false;
		return true;
	}


	@Override
	public void setSource(
			DataSource source,
			boolean pre_encoded,
			DataSourceReplacementConflictHandler conflict_handler)
	{
		// When pre_encoded is true the caller has already applied this field's encoding, and
		// encoding it again would double-encode.
		if (!pre_encoded)
			source = configureEncoding(source);
		if ((_parent instanceof BaseBinaryFieldFacade) &&
			(_field instanceof ParsedBinaryFieldData))
		{
			BaseBinaryFieldFacade parent = (BaseBinaryFieldFacade)_parent;
			ParsedBinaryFieldData field = (ParsedBinaryFieldData) _field;
			parent.setSourceAt(
						field.getSourceOffset(),
						field.getSourceLength(),
						source,
						conflict_handler);
			// The parent now holds the new source, so the cached child lookup is stale.
			_last_lookup = null;
		}
		else
		{
			FieldFacade reset_root = null;
			DataSource original_value = null;
			DataSource current_value = getCurrentSource(false);

			try
			{
				// A null current source means this field no longer resolves within its parent's
				// tree.
				if (current_value == null)
				{
					/* We have a tree conflict.  We can try fixing
					 * this up by replacing the parent field with its
					 * recorded source, then resyncing this field back
					 * down to the new parent
					 */
					if (!conflict_handler.canResolveTreeConflict(this))
						throw new DataSourceReplacementTreeConflictException(this);
					// The root's current source is saved first so the finally block can restore
					// the whole tree if the repair or replacement fails.
					reset_root = FieldFacades.getRoot(this);
					original_value = reset_root.getCurrentSource(false);

					if (original_value == null)
						throw new DataSourceReplacementException(
								TextFactory.getText("DataSourceReplacementConflict.tree_conflict_parent_unresolvable"));

					FieldFacade effected_parent = getParent();
					effected_parent.setSource(
							effected_parent.getRecordedSource(),
							false,
							conflict_handler);
					current_value = getCurrentSource(false);
					if (current_value == null)
						throw new DataSourceReplacementException(
								TextFactory.getText("DataSourceReplacementConflict.tree_conflict_no_resolve"));
				}

				DataSourceReplacementContext context =
						new DataSourceReplacementContext<>(
								conflict_handler);
				context.substitueReplacement(current_value, source);
				applyReplacements(context);
				// Clearing these marks success, so the finally block skips the rollback.
				reset_root = null;
				original_value = null;
			}
			finally
			{
				if ((original_value != null) && (reset_root != null))
				{
					// Rollback to the saved root source. It is marked pre-encoded and REPLACE_ALL
					// so the exact previous state is reinstated.
					reset_root.setSource(
							original_value,
							true,
							DataSourceReplacementConflictHandler.REPLACE_ALL);
				}
			}
		}
	}

	@Override
	protected void applyReplacements(
				DataSourceReplacementContext replacements)
	{
		super.applyReplacements(replacements);
		_last_lookup = null;
	}

	@Override
	public BinaryValueFieldData getField()
	{ return _field; }

	public Charset getCharset()
	{
		return ContentDecoder.lookupCharsetForConversion(getTextCharsetName());
	}

	/**
	 * Falls back to the nearest binary ancestor's charset. The result is null when no field in the
	 * chain names one.
	 */
	public String getTextCharsetName()
	{
		String result = getField().getCharsetName();
		if (result != null)
			return result;
		for (BaseFieldFacade parent = _parent; parent != null; parent = parent._parent)
		{
			if (parent instanceof BaseBinaryFieldFacade)
				return ((BaseBinaryFieldFacade) parent).getTextCharsetName();
		}
		return null;
	}

	@Override
	public DataSource getRecordedSource()
	{
		// Encoded fields, and parents whose recorded source cannot be partitioned, fall back to
		// wrapping this field's raw bytes as a Recorded source.
		DataSource result = null;
		if (!(_field instanceof EncodedBinaryFieldData))
		{
			DataSource parent = _parent.getRecordedSource();
			result = parent;
			if (_field instanceof ParsedBinaryFieldData)
			{
				if (parent instanceof PartitionableDataSource)
				{
					ParsedBinaryFieldData parsed = (ParsedBinaryFieldData) _field;
					result = ((PartitionableDataSource) result).getSourceAt(parsed.getSourceOffset(), parsed.getSourceLength());
				}
				else
					result = null;
			}
		}
		if (result == null)
			result = ByteArrayDataSource.wrapByteBuffer(
					DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded),
					_field.getSliceOfValue());
		return result;
	}

	@Override
	public final BaseBinaryFieldFacade asBinaryField()
	{ return this; }

	private final BinaryValueFieldData  _field;
	private static boolean  DEBUG_DISABLE_CACHED_LOOKUPS = false;
}
