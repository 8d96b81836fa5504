/*
 * Passes data through unchanged. Byte parts are appended to the output buffer, and text or code
 * points are appended to the StringBuilder. Neither completeCapture adds anything, and there is no
 * sub-decoder. Every instance equals every other and deserializes to the shared NULL_DECODER.
 */
package com.dalvinia.net.encoding;

import com.dalvinia.util.ByteArrayBuffer;

import java.io.ObjectStreamException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * Leaves the data as it is. The shared instance is {@link IVariableDecoder#NULL_DECODER}.
 */
public final class NullDecoder implements IMultiPassVariableDecoder
{
	NullDecoder()
	{
	}


	/**
	 * Returns a new array holding the length bytes from offset, so later changes to data do not
	 * reach the result.
	 */
	public byte[] capture(byte[] data, int offset, int length)
	{
		byte[] copy = new byte[length];
		System.arraycopy(data, offset, copy, 0, length);
		return copy;
	}


	public CharSequence toDecodedForm(CharBuffer data)
	{
		return data;
	}


	public IVariableDecoder getSubDecoder()
	{
		return null;
	}


	public void capturePart(byte[] input, int offset, int length, ByteArrayBuffer output)
	{
		output.addBytes(input, offset, length);
	}


	public void capturePart(ByteBuffer input, ByteArrayBuffer output)
	{
		output.readBytes(input);
	}


	public void capturePart(byte b, ByteArrayBuffer output)
	{
		output.addByte(b);
	}


	public void completeCapture(ByteArrayBuffer output)
	{
	}


	public void capturePart(CharSequence string, StringBuilder result)
	{
		result.append(string);
	}


	public void capturePart(int code_point, StringBuilder result)
	{
		result.appendCodePoint(code_point);
	}


	public void completeCapture(StringBuilder result)
	{
	}


	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof NullDecoder;
	}


	@Override
	public int hashCode()
	{
		// Matches equals: every instance gives the same hash.
		return NullDecoder.class.hashCode();
	}


	/**
	 * Keeps the shared instance unique after deserialization, so identity checks against
	 * NULL_DECODER still hold.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		return NULL_DECODER;
	}

	private static final long serialVersionUID = 1L;
}
