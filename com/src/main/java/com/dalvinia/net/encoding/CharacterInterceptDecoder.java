/*
 * Splits input into runs: characters the subclass picks go to its capture methods, and each
 * stretch between them goes to the sub decoder in one call, so everything lands in one shared
 * output in input order. Byte input is scanned byte by byte and text code point by code point.
 * Each whole capture ends with the sub decoder's completeCapture on the same output. Equality
 * rests on the concrete class and the sub decoder.
 */
package com.dalvinia.net.encoding;

import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * Passes data on to a sub decoder, except the characters a subclass chooses to intercept, which
 * the subclass captures itself (or drops). In the byte form only ASCII bytes are offered for
 * interception, so the bytes of a multi-byte character always pass together.
 */
public abstract class CharacterInterceptDecoder implements IMultiPassVariableDecoder
{
	protected CharacterInterceptDecoder(IMultiPassVariableDecoder sub_decoder)
	{
		if (sub_decoder == null)
			throw new NullPointerException("sub decoder");
		_sub_decoder = sub_decoder;
	}


	/**
	 * @return true when this character is to be handled by the capture methods below instead of
	 *         the sub decoder
	 */
	protected abstract boolean shouldInterceptCharacter(int ch);


	protected abstract void captureInterceptedByte(byte b, ByteArrayBuffer buffer);


	protected abstract void captureInterceptedCharacter(int ch, StringBuilder buffer);


	public IVariableDecoder getSubDecoder()
	{
		return _sub_decoder;
	}


	public byte[] capture(byte[] data, int offset, int length)
	{
		ByteArrayBuffer output = new ByteArrayBuffer();
		capturePart(data, offset, length, output);
		completeCapture(output);
		return output.getByteArrayCopy();
	}


	public CharSequence toDecodedForm(CharBuffer data)
	{
		StringBuilder result = new StringBuilder(data.remaining());
		capturePart(data, result);
		completeCapture(result);
		return result;
	}


	public void capturePart(byte[] input, int offset, int length, ByteArrayBuffer output)
	{
		int end = offset + length;
		int run_start = offset;
		for (int i = offset; i < end; i++)
		{
			byte b = input[i];
			// A negative byte is 0x80 or above, which is not ASCII, so it is never offered and
			// always goes to the sub decoder; byte 0x41 is tested, byte 0xC3 is not.
			if (b >= 0 && shouldInterceptCharacter(b))
			{
				// The run before the intercepted byte is flushed first to keep output order; with
				// '&' intercepted, "ab&c" gives run "ab", then '&' to the subclass, then run "c".
				if (i > run_start)
					_sub_decoder.capturePart(input, run_start, i - run_start, output);
				captureInterceptedByte(b, output);
				run_start = i + 1;
			}
		}
		// This passes the run after the last intercepted byte; nothing is passed when the input
		// ends on an intercepted byte.
		if (end > run_start)
			_sub_decoder.capturePart(input, run_start, end - run_start, output);
	}


	public void capturePart(ByteBuffer input, ByteArrayBuffer output)
	{
		// The sub decoder gets single bytes here, not runs; the buffer's position ends at its
		// limit.
		while (input.hasRemaining())
			capturePart(input.get(), output);
	}


	public void capturePart(byte b, ByteArrayBuffer output)
	{
		if (b >= 0 && shouldInterceptCharacter(b))
			captureInterceptedByte(b, output);
		else
			_sub_decoder.capturePart(b, output);
	}


	public void completeCapture(ByteArrayBuffer output)
	{
		_sub_decoder.completeCapture(output);
	}


	public void capturePart(CharSequence string, StringBuilder result)
	{
		int length = string.length();
		int run_start = 0;
		int i = 0;
		while (i < length)
		{
			// Reading code points, not chars, means a surrogate pair is tested as one character
			// and is never split between two runs.
			int ch = Character.codePointAt(string, i);
			int next = i + Character.charCount(ch);
			if (shouldInterceptCharacter(ch))
			{
				if (i > run_start)
					_sub_decoder.capturePart(string.subSequence(run_start, i), result);
				captureInterceptedCharacter(ch, result);
				run_start = next;
			}
			i = next;
		}
		if (length > run_start)
			_sub_decoder.capturePart(string.subSequence(run_start, length), result);
	}


	public void capturePart(int code_point, StringBuilder result)
	{
		if (shouldInterceptCharacter(code_point))
			captureInterceptedCharacter(code_point, result);
		else
			_sub_decoder.capturePart(code_point, result);
	}


	public void completeCapture(StringBuilder result)
	{
		_sub_decoder.completeCapture(result);
	}


	@Override
	public boolean equals(Object obj)
	{
		// The classes must match exactly, so two different subclasses over the same sub decoder
		// are not equal.
		return obj != null && obj.getClass() == getClass() && _sub_decoder.equals(((CharacterInterceptDecoder) obj)._sub_decoder);
	}


	@Override
	public int hashCode()
	{
		return getClass().hashCode() ^ _sub_decoder.hashCode();
	}


	private final IMultiPassVariableDecoder _sub_decoder;

	private static final long serialVersionUID = 1L;
}
