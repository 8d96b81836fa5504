/*
 * Gives a lookup result for a slice of a partitionable data source, along with the binary field it
 * came from. Sub-slices are first tried directly on the parent source. If that gives no data, the
 * field is cut down to the slice covered here and the lookup is rerun through that field. Slices
 * are given by absolute offset and length in the parent source.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.util.Coordinates1D;

class PartitionedDatasourceLookupResult extends DatasourceLookupResult {
	
	/**
	 * Compared by identity in equals and hashed by identityHashCode, so both stay consistent.
	 */
	private final PartitionableDataSource _parent_source;
	private final BinaryValueFieldData _field_data;
	private final int _offset;
	private final int _length;

	PartitionedDatasourceLookupResult(PartitionableDataSource parent_source, 
																		int offset, int length, 
																		BinaryValueFieldData field) {
		// Rejects a slice that does not lie within the parent source's length.
		Coordinates1D.validateRangeContainsRange(0, parent_source.getLength(), offset, length);
		_parent_source = parent_source;
		_offset = offset;
		_length = length;
		_field_data = field;
	}
	
	/**
	 * The flag is ignored, because a partition always has an explicit length.
	 */
	public DataSource getValue(boolean infer_length_if_needed) {
		return getValue();
	}

	public DataSource getValue() {
		return _parent_source.getSourceAt(_offset, _length);
	}

	/**
	 * Offset and length are relative to this slice. With _offset 10 and _length 20, getChild(5, 3)
	 * makes a result at absolute offset 15, length 3.
	 */
	public DatasourceLookupResult getChild(int offset, int length) {
		if ( offset == 0 && length == _length ) { return this; }
		Coordinates1D.validateRangeContainsRange(0, _length, offset, length);
		PartitionedDatasourceLookupResult result =
				new PartitionedDatasourceLookupResult(_parent_source, _offset + offset, length, _field_data);
		// Returns the sub-slice when the parent source can serve it directly.
		if ( result.getValue() != null ) { return result; }
		try {
			// Otherwise narrows to the field covering this slice, builds a result from it through
			// the inherited createResult, and asks it for the same relative range.
			BinaryValueFieldData field = reduceToField();
			if ( field != _field_data ) {
				return createResult(field, getValue()).getChild(offset, length);
			}
		} catch (ParsingException e) {
			Debug.log.out("PartitionedDatasourceLookupResult.getChild - unable to resolve self", e);
		}
		// Reached when the field cannot be narrowed or narrowing yields the same field.
		return OVERLAPPED_RESULT;
	}

	/**
	 * Uses the field itself when this slice covers all of its value, and otherwise parses a child
	 * over the same offset and length.
	 */
	private BinaryValueFieldData reduceToField()
	throws ParsingException {
		return _offset == 0 && _length == _field_data.getValueLength()
				? _field_data : ((BinaryValueFieldData) _field_data.createChild(_offset, _length));
	}

	@Override
	public boolean equals(Object obj) {
		if ( obj == this ) { return true; }
		else if ( !(obj instanceof  PartitionedDatasourceLookupResult ) ) {
			return false;
		}
		else {
			PartitionedDatasourceLookupResult result = (PartitionedDatasourceLookupResult) obj;
			return _offset == result._offset && _length == result._length 
				&& _parent_source == result._parent_source
				&& _field_data.equals(result._field_data);
		}
	}
	
	public int hashCode() {
		// + binds tighter than ^, so the four terms are summed before being XORed with the class
		// name hash.
		return Integer.rotateLeft(_offset, 24) + Integer.rotateLeft(_length, 16) 
				+ Integer.rotateLeft(_field_data.hashCode(), 4) + System.identityHashCode(_parent_source) 
				^ getClass().getName().hashCode();
	}
}
