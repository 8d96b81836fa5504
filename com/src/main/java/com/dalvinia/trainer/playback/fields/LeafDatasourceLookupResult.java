/*
 * Lookup result for a leaf field that only holds the data source found for that field.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;

class LeafDatasourceLookupResult
extends DatasourceLookupResult
{
    LeafDatasourceLookupResult(DataSource src, BinaryValueFieldData field) {
        _stored_result = src;
        _field_data = field;
    }
    
    @Override
    public DataSource getValue(boolean noexpansion)
    {
        return _stored_result;
    }

    @Override
    public DatasourceLookupResult getChild(int localoffset, int localsize)
    {
        // Only a request for the whole field maps to the stored source: with a value length of 12,
        // (0,12) returns this result, while (0,5) or (2,10) give OVERLAPPED_RESULT.
        if(localoffset != 0 || localsize != _field_data.getValueLength())
            return OVERLAPPED_RESULT;
        return this;
    }

    @Override
    public boolean equals(Object other)
    {
        if(other == this)
            return true;
        if(!(other instanceof LeafDatasourceLookupResult))
            return false;
        LeafDatasourceLookupResult ldlr = (LeafDatasourceLookupResult)other;
        // Sources compare by identity and field data by equals, in line with hashCode, which uses
        // the source's identity hash.
        return _stored_result == ldlr._stored_result && _field_data.equals(ldlr._field_data);
    }

    @Override
    public int hashCode()
    {
        return System.identityHashCode(_stored_result) + Integer.rotateLeft(_field_data.hashCode(), 10) ^ getClass().getName().hashCode();
    }
    
    private final DataSource _stored_result;
    private final BinaryValueFieldData _field_data;
}
