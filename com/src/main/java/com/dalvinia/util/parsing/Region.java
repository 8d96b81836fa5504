package com.dalvinia.util.parsing;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * A span of a byte array: the bytes from _start up to (not including) _end of _content.  The array
 * is shared, not copied.
 */
public class Region
	implements com.dalvinia.util.Region
{
	public Region(byte[] content, int start, int end)
	{
		// An empty span (start == end) is allowed, also at content.length; anything outside the
		// array throws here rather than at first use.
		if (start < 0 || end < start || end > content.length)
			throw new IndexOutOfBoundsException("start " + start + ", end " + end + ", length " + content.length);
		_content = content;
		_start = start;
		_end = end;
	}
	
	public int length()
	{
		return _end - _start;
	}
	
	@Override
	public int getOffset()
	{
		return _start;
	}
	
	@Override
	public int getLength()
	{
		return length();
	}
	
	@Override
	public int getEnd()
	{
		return _end;
	}
	
	/**
	 * A buffer over the region's bytes (position _start, limit _end) sharing the array; buffers of
	 * regions with equal bytes are equal and hash alike.
	 */
	public ByteBuffer openByteBuffer()
	{
		return ByteBuffer.wrap(_content, _start, length());
	}
	
	/**
	 * True when the region holds exactly the given bytes.
	 */
	public boolean contentEquals(byte[] bytes)
	{
		if (bytes.length != length())
			return false;
		for (int i = 0; i < bytes.length; i++)
		{
			if (_content[_start + i] != bytes[i])
				return false;
		}
		return true;
	}
	
	/**
	 * True when the region holds the given bytes, ignoring the case of ASCII letters.
	 */
	public boolean contentEqualsIgnoreCase(byte[] bytes)
	{
		return bytes.length == length() && regionMatchesIgnoreCase(_content, _start, bytes);
	}
	
	/**
	 * True when content holds the bytes at offset, ignoring the case of ASCII letters.
	 */
	public static boolean regionMatchesIgnoreCase(byte[] content, int offset, byte[] bytes)
	{
		// Returns false instead of throwing when offset is negative or the bytes would run past
		// the end of content.
		if (offset < 0 || offset + bytes.length > content.length)
			return false;
		for (int i = 0; i < bytes.length; i++)
		{
			if (toLowerCase(content[offset + i]) != toLowerCase(bytes[i]))
				return false;
		}
		return true;
	}
	
	private static byte toLowerCase(byte b)
	{
		// Only A to Z are folded, so other bytes, including those of multi-byte characters, must
		// match exactly.
		return (b >= 'A' && b <= 'Z') ? (byte) (b + ('a' - 'A')) : b;
	}
	
	/**
	 * The bytes decoded with the platform's default charset.
	 */
	@Override
	public String toString()
	{
		// The result depends on the platform's default charset, so the same bytes can give
		// different strings on different machines.
		return new String(_content, _start, length(), Charset.defaultCharset());
	}
	
	/**
	 * The fields are final but the array is shared, so its bytes can still change under the
	 * region.
	 */
	public final byte[] _content;
	public final int _start;
	public final int _end;
}
