/*
 * A parsed binary field whose content is made of an ordered list of child fields, with an optional
 * whole-list encoding and a delimiter string. The child list is frozen at construction. Content
 * equality requires equal base content and pairwise equal children, in order.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ParsedListFieldData<F extends ParsedBinaryFieldData> 
	extends BaseParsedFieldData 
	implements ParsedCompositeFieldData<F>, BinaryListFieldData<F> {
	
	private final List<F> _fields;
	private final SanitizingTransform _whole_list_encoding;
	private final String _list_delimiter;
	
	public ParsedListFieldData(ByteBuffer value, int source_offset, List<F> fields, 
											SanitizingTransform whole_field_encoding,
											String list_delimiter) {
		super(value, source_offset);
		// Callers get a read-only view, though changes to the list passed in still show through
		// it.
		_fields = Collections.unmodifiableList(fields);
		_whole_list_encoding = whole_field_encoding;
		_list_delimiter = list_delimiter;
		// Runs only after all fields are assigned, so the check sees the final children.
		validateChildren(this);
	}
	
	public List<F> getChildren() {
		return _fields;
	}

	/**
	 * Does the base comparison first, then takes the same-list and size shortcuts, then compares
	 * the children pair by pair.
	 */
	public boolean isContentEqual(FieldData field) {
		if ( ! super.isContentEqual(field) ) {
			return false;
		}
		ParsedListFieldData<?> s = (ParsedListFieldData<?>) field;
		// When both share one child list, the children are equal without walking them.
		if ( _fields == s._fields ) {
			return true;
		}
		else if ( _fields.size() != s._fields.size() ) {
			return false;
		}
		else {
			Iterator<F> it1 = _fields.iterator();
			Iterator<?> it2 = s._fields.iterator();
			while ( it1.hasNext() ) {
				ParsedBinaryFieldData f1 = (ParsedBinaryFieldData) it1.next();
				if ( ! it2.hasNext() ) {
					return false;
				}
				ParsedBinaryFieldData f2 = (ParsedBinaryFieldData) it2.next();
				if ( !f1.isContentEqual(f2) ) {
					return false;
				}
			}
			// Both lists must run out together. With equal sizes, this holds once the loop ends.
			return it2.hasNext() == false;
		}
	}

	public SanitizingTransform getWholeFieldEncoding() {
		return _whole_list_encoding;
	}

	public String getListDelimiter() {
		return _list_delimiter;
	}
}
