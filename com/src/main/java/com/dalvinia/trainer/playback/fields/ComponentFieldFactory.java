/*
 * Collects named sub-fields of a byte range and then produces a parsed component field that holds
 * them. Callers add leaves by name with an offset and length, pass in fields already built, or
 * start nested list and component factories that take this one as their parent. generateField
 * wraps the buffer, the offset and the collected map, attaching the node encoding after adapting
 * it to this field's value when it can.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.datasource2.transforms.AdaptableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentFieldFactory extends FieldFactory
{
	/**
	 * The ordered flag decides whether insertion order is kept. This same map object is handed to
	 * the generated field.
	 */
	private final Map<String, ParsedBinaryFieldData> _components;
	
	public ComponentFieldFactory(byte[] bytes, int offset, boolean ordered)
	{
		super(bytes, offset);
		_components = createComponentMap(ordered);
	}

	public ComponentFieldFactory(byte[] bytes, int offset, int length, boolean ordered)
	{
		super(bytes, offset, length);
		_components = createComponentMap(ordered);
	}
	
	public ComponentFieldFactory(ListFieldFactory parent, int offset, int length, boolean ordered)
	{
		super(parent, offset, length);
		_components = createComponentMap(ordered);
	}
	
	public ComponentFieldFactory(ComponentFieldFactory parent, int offset, int length, String fieldName, boolean ordered)
	{
		super(parent, offset, length, fieldName);
		_components = createComponentMap(ordered);
	}
	
	public ComponentFieldFactory(BinaryValueFieldData outer, int offset, int length, boolean ordered)
	{
		super(outer, offset, length);
		_components = createComponentMap(ordered);
	}
	
	public void addField(String name, ParsedBinaryFieldData field)
	{
		// A repeated name replaces the earlier field under that name.
		_components.put(name, field);
	}
	
	public void addField(String name, int offset, int length)
	{
		// validateConstraints checks the range against this factory's value before a leaf is
		// created at that offset.
		ByteBuffer validated = validateConstraints(this.getValue(), offset, length);
		this.addField(name, createLeaf(validated, offset));
	}
	
	public ListFieldFactory startList(String name, int offset, int length)
	{
		// The new list factory takes this factory as its parent and carries the given name; it is
		// returned for the caller to fill.
		return new ListFieldFactory(this, offset, length, null, name);
	}
	
	public ComponentFieldFactory startComponentField(String name, int offset, int length, boolean ordered)
	{
		// The nested factory takes this one as its parent and keeps its own ordering choice.
		return new ComponentFieldFactory(this, offset, length, name, ordered);
	}

	@Override
	protected ParsedBinaryFieldData generateField()
	{
		SanitizingTransform encoding = _node_encoding;
		// Only an adaptable encoding is adjusted to the current value; any other encoding is used
		// unchanged.
		if (encoding instanceof AdaptableTransform)
		{
			try
			{
				encoding = (SanitizingTransform) ((AdaptableTransform) encoding).adaptToOutput(this.getValue());
			}
			catch (Exception x)
			{
				// If adapting fails, the error is logged and the field is built with no encoding,
				// so the parse does not fail.
				Debug.log.out("ComponentFieldFactory.generateField - unable to adapt sanitizer, illegal field encoding? Field will be created without encoding.", x);
				encoding = null;
			}
		}
		
		return new BaseParsedComponentFieldData<ParsedBinaryFieldData>(_buffer, _offset, _components, encoding);
	}
	
	public ParsedBinaryFieldData getField(String name)
	{
		// Returns null for a name that was never added.
		return _components.get(name);
	}
	
	private static Map<String, ParsedBinaryFieldData> createComponentMap(boolean ordered)
	{
		if (ordered)
			return new LinkedHashMap<String, ParsedBinaryFieldData>();
		else
			return new HashMap<String, ParsedBinaryFieldData>();
	}
}
