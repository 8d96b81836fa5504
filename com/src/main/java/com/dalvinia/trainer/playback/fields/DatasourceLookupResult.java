/*
 * Maps a binary field and its sub-ranges onto the data source that supplies their value.
 * createResult chooses a result type for a field and source. getChild narrows a result to a
 * child's offset and length, wrapping it for encoded or sanitized children. OVERLAPPED_RESULT
 * stands for no usable source and returns itself for every child.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;

abstract class DatasourceLookupResult
{
	public abstract DataSource getValue(boolean immutablePreferred);
	
	public DatasourceLookupResult getChild(ParsedBinaryFieldData child)
	{
		DatasourceLookupResult value = getChild(child.getSourceOffset(), child.getSourceLength());
		// The child is located by its source offset and length. Wrapping is skipped for the
		// overlapped result, so it stays the shared sentinel.
		if (value != OVERLAPPED_RESULT)
		{
			if (child instanceof EncodedBinaryFieldData)
			{
				value = new EncodedDatasourceLookupResult(value, (EncodedBinaryFieldData)child);
			}
			else
				value = SanitizingDatasourceLookupResult.filterChildLookup(child, value);
		}
		return value;
	}
	
	public abstract DatasourceLookupResult getChild(int offset, int length);

	protected static DatasourceLookupResult createResult(final BinaryValueFieldData field, final DataSource source)
	{
		// The checks run in this order: a null source, an encoded field (resolved on its raw field
		// and then wrapped), a partitionable source, a sanitizer match, and finally a plain leaf.
		if (source == null)
			return OVERLAPPED_RESULT;
		else if (field instanceof EncodedBinaryFieldData)
		{
			EncodedBinaryFieldData encodedField = (EncodedBinaryFieldData)field;
			return new EncodedDatasourceLookupResult(createResult(encodedField.getRawEncodedField(), source), encodedField);
		}
		else if (source instanceof PartitionableDataSource)
		{
			PartitionableDataSource<?> concreteSource = (PartitionableDataSource<?>) source;
			// The partitioned result spans the whole source from offset 0 only when its starting
			// value equals the field's value; otherwise the later checks run.
			if (field.getValue().equals(concreteSource.getStartingValue().getValue()))
			{
				return new PartitionedDatasourceLookupResult(concreteSource, 0, concreteSource.getLength(), field);
			}
		}
		
		DatasourceLookupResult sanitized = SanitizingDatasourceLookupResult.testForSanitizer(field, source);
		if (sanitized != null)
			return sanitized;
		else
			return new LeafDatasourceLookupResult(source, field);
	}
	
	/**
	 * Shared sentinel: its value is null, and each child lookup returns the sentinel itself.
	 */
	protected final static DatasourceLookupResult OVERLAPPED_RESULT = new DatasourceLookupResult() {

		@Override
		public DataSource getValue(boolean immutablePreferred)
		{
			return null;
		}

		@Override
		public DatasourceLookupResult getChild(ParsedBinaryFieldData child)
		{
			return this;
		}

		@Override
		public DatasourceLookupResult getChild(int offset, int length)
		{
			return this;
		}
		
		@Override
		public String toString()
		{
			return "<OVERLAPPED>";
		}
	};
}
