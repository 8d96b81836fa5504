/*
 * A parsed string field made of an ordered list of child string fields. Null children are rejected
 * when it is built. Equality compares base content and then each child in order.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ParsedListStringFieldData<F extends ParsedStringFieldData> 
	extends BaseParsedStringFieldData
	implements ListFieldData<F> {

	private final List<F> _fields;

	public ParsedListStringFieldData(String value, int source_offset, List<F> fields) {
		super(value, source_offset);
		// Searching for a null local finds the first null entry. For [a, null, b], i becomes 1 and
		// construction fails with "Null field at index 1".
		F f = null;
		int i;
		if ( (i = fields.indexOf(f)) >= 0  ) {
			throw new IllegalArgumentException("Null field at index " + i);
		}
		// Read-only view over the caller's list, checked above to have no null entries.
		_fields = Collections.unmodifiableList(fields);
	}

	public List<F> getChildren() {
		return _fields;
	}

	/**
	 * Needs equal base content, then the same child list or equal sizes and children that match
	 * pair by pair.
	 */
	public boolean isContentEqual(FieldData field) {
		if ( ! super.isContentEqual(field) ) {
			return false;
		}
		ParsedListStringFieldData<?> s = (ParsedListStringFieldData<?>) field;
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
				ParsedStringFieldData f1 = it1.next();
				if ( ! it2.hasNext() ) {
					return false;
				}
				ParsedStringFieldData f2 = (ParsedStringFieldData) it2.next();
				if ( !f1.isContentEqual(f2) ) {
					return false;
				}
			}
			return it2.hasNext() == false;
		}
	}

	/**
	 * String lists have no delimiter here, so this always returns null.
	 */
	public String getListDelimiter() {
		return null;
	}

}
