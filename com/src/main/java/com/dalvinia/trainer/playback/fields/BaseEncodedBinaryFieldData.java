/*
 * Holds one field's value in two forms: the decoded bytes, kept as the superclass value, and the
 * original encoded bytes, kept with the invertible transform that encoded them. The public
 * constructor decodes by running the encoding's inverse over a read-only view of the encoded
 * bytes. createChild cuts a subfield out of the decoded value and finds its matching encoded
 * range. It does this by re-decoding the encoded stream byte by byte, or by measuring the encoded
 * size of decoded prefixes, or it falls back to the superclass. Content equality compares the
 * encoding and the encoded bytes, not the decoded value.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.transforms.CharsetAwareTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.ReadStreamableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.trainer.playback.datasource2.transforms.WriteStreamableTransform;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class BaseEncodedBinaryFieldData
	extends BaseParsedFieldData
	implements EncodedBinaryFieldData
{
	/*
	 * Note: this Constructor decodes the encoded value with the inverse of the encoding.
	 */
	public BaseEncodedBinaryFieldData(ByteBuffer encoded_value, int source_offset, InvertableTransform encoding)
		throws TransformationException
	{
		// The inverse is computed once and handed to the private constructor. The same object then
		// both decodes and is checked for a charset, since nothing can run before this().
		this(encoded_value, source_offset, encoding, encoding.invert());
	}

	private BaseEncodedBinaryFieldData(ByteBuffer encoded_value, int source_offset, InvertableTransform encoding,
			Transform encoding_inversion)
		throws TransformationException
	{
		// The read-only view gives the transform its own position, so decoding leaves the stored
		// encoded buffer's position, and so getSourceLength, unchanged.
		this(encoding_inversion.transform(encoded_value.asReadOnlyBuffer()), encoded_value, source_offset, encoding);
		// Only an inverse that reports an output charset sets a charset name; otherwise none is
		// set here.
		if (encoding_inversion instanceof CharsetAwareTransform)
			setCharsetName(((CharsetAwareTransform)encoding_inversion).getOutputCharsetEncoding());
	}

	/*
	 * Note: this Constructor does not validate any of the data.
	 */
	private BaseEncodedBinaryFieldData(ByteBuffer decoded_value, ByteBuffer encoded_value,
			int source_offset, InvertableTransform encoding)
	{
		// Used by createChild with decoded and encoded buffers already aligned to the same child
		// range.
		super(decoded_value, source_offset);
		_encoded_value = encoded_value;
		_encoding = encoding;
	}

	@Override
	public InvertableTransform getEncoding()
	{
		return _encoding;
	}

	@Override
	public int getSourceLength()
	{
		// Source length counts encoded bytes, which can differ from the decoded value length.
		return _encoded_value.remaining();
	}

	@Override
	public ByteBuffer getEncodedValue()
	{
		return _encoded_value.asReadOnlyBuffer();
	}

	@Override
	public boolean isContentEqual(final FieldData expectation)
	{
		// Requires the exact same class, so a subclass instance never matches.
		if (expectation.getClass() != getClass())
			return false;
		BaseEncodedBinaryFieldData strongman_expectation = (BaseEncodedBinaryFieldData)expectation;
		return _encoding.equals(strongman_expectation._encoding) &&
				_encoded_value.equals(strongman_expectation._encoded_value);
	}

	@Override
	public BinaryValueFieldData getRawEncodedField()
	{
		return new BaseParsedFieldData(_encoded_value, getSourceOffset());
	}

	@Override
	public ParsedBinaryFieldData createChild(final int child_offset, final int child_size)
		throws ParsingException
	{
		final ByteBuffer decoded_buffer = getSliceOfValue();

		// Optimize the simple case where subfield defines the whole message
		if (child_offset == 0 && child_size == decoded_buffer.remaining())
			return this;

		// Computed only after the whole-field shortcut, which needs no decoding.
		final Transform decoding = _encoding.invert();

		// Optimize for decoding streams where we get to the sized value and stop, allowing the decoding stream to continue happily
		if (decoding instanceof ReadStreamableTransform)
		{
			ReadStreamableTransform decoder = (ReadStreamableTransform)decoding;
			// The slice starts at index 0 at the stored position, so encoded offsets below are
			// relative to this field's encoded bytes.
			ByteBuffer encoded_buffer = _encoded_value.slice();

			// Go to beginning of child field
			decoded_buffer.limit(child_offset);
			// This decodes the child's prefix again and leaves encoded_buffer positioned at the
			// child's encoded start. For example, if the decoded bytes 0..2 take one encoded byte
			// each and child_offset is 3, the position becomes 3.
			catchUpToEndOfDecodedValue(decoded_buffer, encoded_buffer, decoder);
			int subfield_source_offset = encoded_buffer.position();

			// Set encoded decoder buffer to child field
			decoded_buffer.limit(child_offset + child_size);
			// This continues decoding through the child, so the encoded position ends just past
			// the child. For a one-byte child encoded as three bytes, it ends at 6.
			catchUpToEndOfDecodedValue(decoded_buffer, encoded_buffer, decoder);
			// flip sets the limit to the child's encoded end and the position to 0, and the next
			// line moves the position to the start, giving [3, 6) in the example.
			encoded_buffer.flip();
			encoded_buffer.position(subfield_source_offset);

			// Limit decoder limit to child
			decoded_buffer.position(child_offset);
			BaseEncodedBinaryFieldData subfield =
					new BaseEncodedBinaryFieldData(decoded_buffer, encoded_buffer, subfield_source_offset, _encoding);
			// The subfield reuses the parent's charset, because this constructor does not look at
			// any transform's charset.
			subfield.setCharsetName(this.getCharsetName());
			return subfield;
		}

		// Optimize for decoding streams where we can calculate the input size based on the output size
		else if (_encoding instanceof WriteStreamableTransform)
		{
			WriteStreamableTransform encoder = (WriteStreamableTransform)_encoding;

			decoded_buffer.limit(child_offset);
			// The encoded size of decoded bytes [0, child_offset) gives the child's encoded start.
			// For example, 4 decoded bytes that encode to 6 put the start at 6.
			int subfield_source_offset = encoder.measureTransformedSize(decoded_buffer);
			decoded_buffer.limit(child_offset + child_size);
			decoded_buffer.position(child_offset);
			// The child's own encoded size sets its length, so 2 bytes encoding to 3 give the
			// encoded range [6, 9).
			int subfield_source_size = encoder.measureTransformedSize(decoded_buffer.asReadOnlyBuffer());
			ByteBuffer encoded_buffer = _encoded_value.slice();
			encoded_buffer.limit(subfield_source_offset + subfield_source_size);
			encoded_buffer.position(subfield_source_offset);

			BaseEncodedBinaryFieldData subfield =
					new BaseEncodedBinaryFieldData(decoded_buffer, encoded_buffer, subfield_source_offset, _encoding);
			subfield.setCharsetName(this.getCharsetName());
			return subfield;
		}

		// Encodings that are neither read-streamable nor write-streamable use the plain superclass
		// split.
		return super.createChild(child_offset, child_size);
	}

	/**
	 * For each remaining decoded byte, reads one byte through the decoder and requires it to
	 * match. On return the decoded position equals its limit, and the encoded position sits just
	 * past the bytes consumed. A mismatch, or running out of encoded input, raises
	 * ParsingException.
	 */
	private static void catchUpToEndOfDecodedValue(ByteBuffer decoded_buffer, ByteBuffer encoded_buffer, ReadStreamableTransform decoder)
		throws ParsingException
	{
		while (decoded_buffer.hasRemaining())
		{
			byte decoded_value = decoded_buffer.get();
			try
			{
				byte encoded_value = decoder.readOneByte(encoded_buffer);
				if (decoded_value != encoded_value)
					throw new ParsingException("Unexpected decoded value in input: decoded " + (char)encoded_value + ", expected: " + (char)decoded_value);
			}
			catch(BufferUnderflowException e)
			{
				throw new ParsingException(e);
			}
		}
	}

	private final ByteBuffer _encoded_value;
	private final InvertableTransform _encoding;
}
