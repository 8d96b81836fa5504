/*
 * Resolves lookups on a field whose bytes carry an encoding, layered over the lookup result for
 * the encoded bytes. getValue takes the sub result's decoded source and, when asked, strips this
 * field's own encoding. It reuses the inner source when that encoding is already the outermost
 * transform. getChild maps a child range to an encoded child field and to the matching source
 * range in the sub result. When that range overlaps, it falls back to a lookup on the decoded
 * value.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;

class EncodedDatasourceLookupResult extends DatasourceLookupResult
{
	/**
	 * Lookup result for the encoded bytes, queried both for its decoded value and for child ranges
	 * in source coordinates.
	 */
	private final DatasourceLookupResult _sub_result;
	private final EncodedBinaryFieldData _field;
	
	EncodedDatasourceLookupResult(DatasourceLookupResult sub_result, EncodedBinaryFieldData field)
	{
		_sub_result = sub_result;
		_field = field;
	}
	
	@Override
	public DataSource getValue(boolean decoded)
	{
		// The sub result is always asked for its decoded form, and only this layer's encoding
		// depends on the decoded flag. A null source passes through unchanged.
		DataSource un_encoded = _sub_result.getValue(true);
		if (decoded && un_encoded != null)
			return removeEncoding(un_encoded, getEncoding());
		
		return un_encoded;
	}

    private static DataSource removeEncoding(DataSource un_encoded, InvertableTransform encoding)
	{
	    // When the source already applies exactly this encoding, its inner source is returned
	    // instead of stacking the inverse on top, so a source T(encoding, raw) yields raw.
	    if (un_encoded instanceof TransformedDataSource<?>)
	    {
	        TransformedDataSource<?> transformed = (TransformedDataSource<?>)un_encoded;
	        if (encoding.equals(transformed.getTransformation()))
	            return transformed.getTransformedSource();
	    }
	    
	    return new TransformedDataSource(DataSourceInitializer.createAutomaticContext(), un_encoded, encoding.invert());
	}
	
	private InvertableTransform getEncoding()
	{
		return _field.getEncoding();
	}
	
	@Override
	public DatasourceLookupResult getChild(int offset, int length)
	{
		try
		{
			ParsedBinaryFieldData sub_field = _field.createChild(offset, length);
			// Getting the same instance back means the range covers the whole field, so this
			// result already answers it.
			if (sub_field == _field)
				return this;
			
			if (sub_field instanceof EncodedBinaryFieldData == false)
				return OVERLAPPED_RESULT;
			
			EncodedBinaryFieldData sub_encoded_field = (EncodedBinaryFieldData)sub_field;
			DatasourceLookupResult sub_sub_result = _sub_result.getChild(sub_field.getSourceOffset(), sub_field.getSourceLength());
			// If the child's source range overlaps in the sub result, the decoded value is wrapped
			// as a plain binary field, and the original offset and length are resolved against
			// that.
			if (sub_sub_result == OVERLAPPED_RESULT)
			{
				DataSource data_source = this.getValue(true);
				DatasourceLookupResult default_encoding_result = this.createResult(new BaseBinaryValueFieldData(_field.getValue()), data_source);
				return default_encoding_result.getChild(offset, length);
			}
				
			return new EncodedDatasourceLookupResult(sub_sub_result, sub_encoded_field);
		}
		catch (ParsingException e)
		{
			Debug.log.out("EncodedDatasourceLookupResult.getChild - unable to resolve child by location", e);
			
			return OVERLAPPED_RESULT;
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		
		if (obj instanceof EncodedDatasourceLookupResult == false)
			return false;
		
		EncodedDatasourceLookupResult that = (EncodedDatasourceLookupResult)obj;
		return this._sub_result.equals(that._sub_result) && this._field.equals(that._field);
	}

	@Override
	public int hashCode()
	{
		return _sub_result.hashCode() + Integer.rotateLeft(_field.hashCode(), 4) ^ getClass().getName().hashCode();
	}
}
