/*
 * Immutable identifier of a facade relative to its parent, held as one string built from a key, a
 * sequence number or a hashed set of properties. Equality and hashing use only that string and the
 * exact class.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public final class FieldFacadeRelativeUID
{
	public FieldFacadeRelativeUID(String key)
	{
		_value = key;
	}
	
	/** To use to differentiate between other integer values.  The form of the value is local to the parent node. */
	public FieldFacadeRelativeUID(int sequence_id)
	{
		_value = Integer.toString(sequence_id);
	}
	
	public FieldFacadeRelativeUID(String namespace_key, Properties identifying_properties)
	{
		List<String> kv_pairs = new ArrayList<String>();
		for (Map.Entry<Object, Object> entry : identifying_properties.entrySet())
			kv_pairs.add(((String)entry.getKey()) + '=' + ((String)entry.getValue()));
		
		// Sorting makes the key independent of property order. The pairs are joined without a
		// separator and hashed into a name-based UUID, so namespace hdr with {b=2, a=1} hashes
		// a=1b=2 and becomes hdr(<uuid>).
		Collections.sort(kv_pairs);
		StringBuilder sb = new StringBuilder();
		for (String kv: kv_pairs)
			sb.append(kv);
		
		String distinct_key = namespace_key + '(' + UUID.nameUUIDFromBytes(sb.toString().getBytes(Charset.forName("UTF-8"))).toString() + ')';
		_value = distinct_key;
	}
	
	private FieldFacadeRelativeUID()
	{
		_value = "null";
	}
	
	public static final FieldFacadeRelativeUID NULL = new FieldFacadeRelativeUID();
	
	private final String _value;
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		
		// A String with the same text still compares unequal because of the class check below, and
		// the match is only logged.
		if (obj instanceof String && _value.equals(obj))
			Debug.log.out("Warning: FieldFacadeRelativeUID: equality test failed because target was a String.  This is likely to be a bug.");

		if (obj.getClass().equals(getClass()) == false)
			return false;
		
		return ((FieldFacadeRelativeUID)obj)._value.equals(_value);
	}

	@Override
	public int hashCode()
	{
		return _value.hashCode() ^ getClass().hashCode();
	}

	public final String getValue()
	{
		return _value;
	}
}
