package com.dalvinia.net.http;

import com.dalvinia.trainer.playback.fields.BaseParsedComponentFieldData;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;

/**
 * The first line of an HTTP message (a request line or a status line), held as raw bytes
 * including its line terminator. Subclasses map the parts of the line on demand.
 */
public abstract class StartLine implements Serializable, Cloneable
{
	/**
	 * A null array gives an empty line.
	 */
	protected StartLine(byte[] contents)
	{
		this(contents, contents == null ? 0 : contents.length);
	}


	/**
	 * The array is wrapped, not copied; only its first {@code length} bytes belong to the line.
	 */
	protected StartLine(byte[] contents, int length)
	{
		// A null array or a zero length starts from an empty buffer instead of wrapping the array.
		if (contents == null || length == 0)
			_data_buffer = new ByteArrayBuffer();
		else
			_data_buffer = new ByteArrayBuffer(contents, length);
		// A new line counts as changed until clearDirtyFlag is called.
		_dirty_flag = true;
	}


	public abstract HttpVersion getVersion();


	public abstract BaseParsedComponentFieldData<ParsedBinaryFieldData> toParsedField();


	/**
	 * Drops whatever was derived from the bytes; called after every change to them.
	 */
	public abstract void dataUpdated();


	@Override
	protected abstract Object clone() throws CloneNotSupportedException;


	/**
	 * The live backing array; only the first {@link #getLengthWithLineTerminators()} bytes are
	 * the line.
	 */
	public byte[] peekBytes()
	{
		// setBytes swaps in another array, so callers should fetch this again after changing the
		// line.
		return _data_buffer.peekByteArray();
	}


	public int getLengthWithLineTerminators()
	{
		return _data_buffer.getDataLength();
	}


	/**
	 * A copy of the whole line, terminator included.
	 */
	public ByteArrayBuffer getBytesWithLineTerminators()
	{
		return new ByteArrayBuffer(_data_buffer.getByteArrayCopy());
	}


	/**
	 * Replaces the line with the first {@code length} bytes of the array, which is wrapped
	 * without copying.
	 */
	public void setBytes(byte[] contents, int length)
	{
		_data_buffer.wrap(contents, length);
		// Without this, cached parts such as a status code would still describe the old bytes.
		dataUpdated();
	}


	/**
	 * Replaces {@code length} bytes from {@code start} with the given bytes, as an HttpUrl of this
	 * line does when it is edited.
	 */
	public void updateBytes(int start, int length, byte[] new_data)
	{
		_data_buffer.replace(start, length, new_data);
		dataUpdated();
	}


	public void clear()
	{
		_data_buffer.clear();
		dataUpdated();
	}


	public boolean isCleared()
	{
		return _data_buffer.getDataLength() == 0;
	}


	public boolean isDirty()
	{
		return _dirty_flag;
	}


	public void clearDirtyFlag()
	{
		_dirty_flag = false;
	}


	/**
	 * The text of the HTTP version token ("HTTP/1.1"), wherever it stands in the line, or null
	 * when the line has none.
	 */
	public String getVersionString()
	{
		byte[] bytes = peekBytes();
		// The terminator is left out, so "GET / HTTP/1.1\r\n" yields "HTTP/1.1" and not
		// "HTTP/1.1\r\n".
		int length = getTrimmedLength();
		int i = 0;
		while (i < length)
		{
			while (i < length && isSpace(bytes[i]))
				i++;
			int start = i;
			while (i < length && !isSpace(bytes[i]))
				i++;
			// A token matches when it starts with "HTTP/" in any letter case, so "http/1.0" also
			// counts. A bare "HTTP/" yields "HTTP/".
			if (i - start >= VERSION_PREFIX.length() && new String(bytes, start, VERSION_PREFIX.length()).equalsIgnoreCase(VERSION_PREFIX))
				return new String(bytes, start, i - start);
		}
		return null;
	}


	/**
	 * The line without its terminator.
	 */
	@Override
	public String toString()
	{
		int length = getTrimmedLength();
		// An empty line may have no array behind it.
		if (length == 0)
			return "";
		return new String(peekBytes(), 0, length);
	}


	/**
	 * Two lines are equal when both are null or when their bytes are the same.
	 */
	public static boolean isEqual(StartLine line1, StartLine line2)
	{
		if (line1 == null)
			return line2 == null;
		if (line2 == null)
			return false;
		// The lengths include the terminators, so lines that differ only in CRLF versus LF are not
		// equal.
		int length = line1.getLengthWithLineTerminators();
		if (length != line2.getLengthWithLineTerminators())
			return false;
		byte[] bytes1 = line1.peekBytes();
		byte[] bytes2 = line2.peekBytes();
		for (int i = 0; i < length; i++)
		{
			if (bytes1[i] != bytes2[i])
				return false;
		}
		return true;
	}


	/**
	 * Length of the line once the trailing CR and LF bytes are left out.
	 */
	protected int getTrimmedLength()
	{
		byte[] bytes = peekBytes();
		int length = getLengthWithLineTerminators();
		// Any mix of CR and LF at the end is stripped, so "200 OK\r\n" trims to 6 bytes.
		while (length > 0 && (bytes[length - 1] == '\r' || bytes[length - 1] == '\n'))
			length--;
		return length;
	}


	private static boolean isSpace(byte b)
	{
		return b == ' ' || b == '\t';
	}


	protected ByteArrayBuffer _data_buffer;
	/**
	 * Transient, so a deserialized line reports clean until its bytes change.
	 */
	protected transient boolean _dirty_flag;

	private static final String VERSION_PREFIX = "HTTP/";

	static final long serialVersionUID = 1L;
}
