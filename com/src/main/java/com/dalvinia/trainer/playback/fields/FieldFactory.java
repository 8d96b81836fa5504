/*
 * Builds parsed binary fields over a byte buffer, with one factory per node and each child factory
 * working on a sub-range of its parent's buffer. Each child copies the parent's leaf and node
 * encodings when constructed, so encodings set on the parent afterwards do not reach existing
 * children. Subclasses supply generateField, and createField registers the result with a component
 * or list parent. createLeaf turns a sub-view into a plain or encoded leaf.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.trainer.playback.datasource2.transforms.AdaptableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.nio.ByteBuffer;

/**
 * Handles the construction of incrementally constructed {@link ParsedBinaryFieldData}s.
 */
public abstract class FieldFactory
{
	private InvertableTransform _leaf_encoding = null;
	protected SanitizingTransform _node_encoding = null;
	protected final ByteBuffer _buffer;
	protected final int _offset;
	private final FieldFactory   _parent;
	private final String         _component_name;
	
	private FieldFactory(ByteBuffer buffer, int offset, int length, FieldFactory parent, String component_name)
	{
		// validateConstraints moves the buffer's position by offset from its current position and
		// limits it to length bytes. A child at offset 4 with length 6, under a parent positioned
		// at 10, spans 14 to 20.
		_buffer = validateConstraints(buffer, offset, length);
		_offset = offset;
		_parent = parent;
		_component_name = component_name;
		if (parent != null)
		{
			_leaf_encoding = parent._leaf_encoding;
			_node_encoding = parent._node_encoding;
		}
	}

	/**
	 * See {@link #FieldFactory(byte[], int, int)} with {@code offset} 0.
	 */
	public FieldFactory(byte[] content, int length)
	{
		this(content, 0, length);
	}
	
	/**
	 * Constructs a {@link FieldFactory} on the specified {@code content}
	 * between {@code offset} inclusive and (offset + {@code length} exclusive.
	 */
	public FieldFactory(byte[] content, int offset, int length)
	{
		// The wrapped buffer already starts at offset, so the root factory records offset 0.
		this(ByteBuffer.wrap(content, offset, length));
	}

	// Root factory: no parent and no component name
	private FieldFactory(ByteBuffer binary_content)
	{
		_buffer = binary_content;
		_offset = 0;
		_parent = null;
		_component_name = null;
	}
	
	protected FieldFactory(BinaryValueFieldData parent)
	{
		this(parent.getValue());
	}

	public FieldFactory(ListFieldFactory parent, int offset, int length)
	{
		this(parent.getValue(), offset, length, parent, null);
	}
	
	public FieldFactory(ComponentFieldFactory parent, int offset, int length, String component_name)
	{
		this(parent.getValue(), offset, length, parent, component_name);
	}

	public FieldFactory(BinaryValueFieldData parent, int offset, int length)
	{
		this(parent.getValue(), offset, length, null, null);
	}

	protected abstract ParsedBinaryFieldData generateField();

	protected ParsedBinaryFieldData createLeaf(ByteBuffer view, int offset)
	{
		InvertableTransform encoding = _leaf_encoding;
		try
		{
			// An adaptable encoding is tuned to this leaf's bytes through a read-only view. If
			// adaptation throws, the leaf falls back to an unencoded field. With no encoding, the
			// leaf is unencoded directly.
			if (encoding instanceof AdaptableTransform)
				encoding = ((AdaptableTransform)encoding).adaptToOutput(view.asReadOnlyBuffer());
			
			if (encoding != null)
				return new BaseEncodedBinaryFieldData(view, offset, encoding);
		}
		catch (TransformationException e)
		{
			// this isn't an expected exception condition, but it can be used
			// to safely revert to a non-encoded field
			if (DEBUG_ADAPT_ENCODING)
				Debug.log.out("FieldFactory.createLeaf - factory configured encoding incompatible with encoded field, assuming not encoded", e);
		}
		
		return new BaseParsedFieldData(view, offset);
	}
	
	protected static ByteBuffer validateConstraints(ByteBuffer buffer, int offset, int length)
	{
		// OR-ing the two values gives a negative result when either value is negative, because the
		// sign bit survives.
		if ((offset | length) < 0)
			throw new IllegalArgumentException("Offset: " + offset + ", length: " + length);

		// A move past the limit makes ByteBuffer.position throw IllegalArgumentException before
		// the length check runs.
		buffer.position(buffer.position() + offset);
		if (length > buffer.remaining())
			throw new IndexOutOfBoundsException("Length " + length + " exceeds capacity " + buffer.remaining());

		buffer.limit(buffer.position()  + length);
		return buffer;
	}
	
	public ParsedBinaryFieldData createField()
	{
		ParsedBinaryFieldData field = generateField();
		// Only the ComponentFieldFactory constructor sets a component name, so the cast matches
		// the parent's type.
		if (_component_name != null)
			((ComponentFieldFactory)_parent).addField(_component_name, field);
		else if (_parent instanceof ListFieldFactory)
			((ListFieldFactory)_parent).addField(field);
			
		return field;
	}
	
	public ByteBuffer getValue()
	{
		return _buffer.duplicate();
	}

	public InvertableTransform getEncoding()
	{
		return _leaf_encoding;
	}

	public void setLeafEncoding(InvertableTransform encoding)
	{
		_leaf_encoding = encoding;
	}

	public void setNodeEncoding(SanitizingTransform encoding)
	{
		_node_encoding = encoding;
	}

	public static boolean DEBUG_ADAPT_ENCODING = DebugProperties.getDebugState("FieldFactory.AdaptEncoding");
}
