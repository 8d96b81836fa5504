package com.dalvinia.util;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A growable byte array.  The valid data is the first getDataLength() bytes of the array returned
 * by peekByteArray(); the array itself may be longer (spare room) and is shared, not copied, by
 * peekByteArray() and wrap().  A buffer created without a capacity has no array until the first
 * byte is added, so peekByteArray() can return null.
 * <p>
 * Equality and hash code are by content, so buffers can be used as keys.
 */
public class ByteArrayBuffer
	implements Serializable
{
	public ByteArrayBuffer()
	{
		_data = null;
		_length = 0;
	}
	
	public ByteArrayBuffer(int capacity)
	{
		// A capacity of zero or less creates no array; the first addition allocates one.
		_data = capacity > 0 ? new byte[capacity] : null;
		_length = 0;
	}
	
	/**
	 * Wraps the given array (no copy); all of it is data.
	 */
	public ByteArrayBuffer(byte[] data)
	{
		// A null array gives an empty buffer with no array.
		this(data, data == null ? 0 : data.length);
	}
	
	/**
	 * Wraps the given array (no copy); its first length bytes are data.
	 */
	public ByteArrayBuffer(byte[] data, int length)
	{
		wrap(data, length);
	}
	
	/**
	 * Replaces the content with the given array (no copy); all of it becomes the data.
	 */
	public void wrap(byte[] data)
	{
		wrap(data, data == null ? 0 : data.length);
	}
	
	/**
	 * Replaces the content with the given array (no copy); its first length bytes become the data.
	 */
	public void wrap(byte[] data, int length)
	{
		// A null array is accepted only with length 0.
		if (length < 0 || (data == null ? 0 : data.length) < length)
			throw new IndexOutOfBoundsException("length " + length);
		_data = data;
		_length = length;
	}
	
	/**
	 * The live array; only the first getDataLength() bytes are valid.  May be null when nothing has
	 * been added yet.
	 */
	public byte[] peekByteArray()
	{
		return _data;
	}
	
	public int getDataLength()
	{
		return _length;
	}
	
	/**
	 * The size of the current array, data and spare room together.
	 */
	public int getBufferSize()
	{
		return _data == null ? 0 : _data.length;
	}
	
	public boolean isFull()
	{
		// True for a new buffer with no array, since both sizes are 0.
		return _length == getBufferSize();
	}
	
	public byte getByte(int index)
	{
		// Checked against the data length, not the array size, so the spare room is never
		// readable.
		if (index < 0 || index >= _length)
			throw new IndexOutOfBoundsException("index " + index + ", length " + _length);
		return _data[index];
	}
	
	/**
	 * Makes sure at least room more bytes can be added without growing the array.
	 */
	public void ensureAvailableRoom(int room)
	{
		ensureCapacity(_length + room);
	}
	
	/**
	 * Makes sure the array holds at least capacity bytes in all, data included.
	 */
	public void ensureAvailableCapacity(int capacity)
	{
		ensureCapacity(capacity);
	}
	
	private void ensureCapacity(int capacity)
	{
		int size = getBufferSize();
		if (capacity <= size)
			return;
		
		// Grows by at least half again, so repeated small additions stay amortized.
		int new_size = Math.max(capacity, size + (size >> 1) + 16);
		byte[] data = new byte[new_size];
		if (_data != null)
			System.arraycopy(_data, 0, data, 0, _length);
		_data = data;
	}
	
	public void addByte(byte value)
	{
		ensureCapacity(_length + 1);
		_data[_length++] = value;
	}
	
	public void addBytes(byte[] data)
	{
		addBytes(data, 0, data.length);
	}
	
	public void addBytes(byte[] data, int offset, int length)
	{
		// A non-positive length returns before the offset or the array is checked.
		if (length <= 0)
			return;
		ensureCapacity(_length + length);
		System.arraycopy(data, offset, _data, _length, length);
		_length += length;
	}
	
	/**
	 * Appends all remaining bytes of the buffer, advancing its position.
	 * @return the number of bytes appended
	 */
	public int readBytes(ByteBuffer buffer)
	{
		return readBytes(buffer, buffer.remaining());
	}
	
	/**
	 * Appends the next count bytes of the buffer, advancing its position.
	 * @return the number of bytes appended
	 */
	public int readBytes(ByteBuffer buffer, int count)
	{
		if (count <= 0)
			return 0;
		ensureCapacity(_length + count);
		// ByteBuffer.get throws BufferUnderflowException if fewer than count bytes remain, and it
		// does so before the length is updated.
		buffer.get(_data, _length, count);
		_length += count;
		return count;
	}
	
	/**
	 * Appends the remaining bytes of each buffer in turn.
	 * @return the number of bytes appended
	 */
	public int readBytes(ByteBuffer[] buffers)
	{
		int total = 0;
		for (ByteBuffer buffer : buffers)
			total += buffer.remaining();
		// Grows once for the total, so appending each buffer in turn never reallocates.
		ensureCapacity(_length + total);
		for (ByteBuffer buffer : buffers)
			readBytes(buffer);
		return total;
	}
	
	/**
	 * Removes the last byte.
	 */
	public void removeByte()
	{
		removeBytes(1);
	}
	
	/**
	 * Removes the last count bytes.
	 */
	public void removeBytes(int count)
	{
		if (count < 0 || count > _length)
			throw new IndexOutOfBoundsException("count " + count + ", length " + _length);
		// The removed bytes stay in the array; only the length shrinks.
		_length -= count;
	}
	
	/**
	 * Replaces the length bytes starting at start with the given bytes, shifting what follows.
	 */
	public void replace(int start, int length, byte[] data)
	{
		if (start < 0 || length < 0 || start + length > _length)
			throw new IndexOutOfBoundsException("start " + start + ", length " + length);
		
		int tail = _length - start - length;
		int new_length = _length - length + data.length;
		
		// Growth comes first, because the tail may move past the end of the old array.
		ensureCapacity(new_length);
		// The tail moves before the new bytes are written, or they would overwrite it. For
		// example, with length 10, replace(2, 3, five bytes) moves the 5-byte tail from index 5 to
		// index 7, giving length 12. arraycopy handles the overlap.
		System.arraycopy(_data, start + length, _data, start + data.length, tail);
		System.arraycopy(data, 0, _data, start, data.length);
		_length = new_length;
	}
	
	/**
	 * Empties the buffer; the array is kept for reuse.
	 */
	public void clear()
	{
		_length = 0;
	}
	
	/**
	 * Shrinks the array to the data length, dropping the spare room.
	 */
	public void compact()
	{
		if (_data != null && _data.length != _length)
			_data = Arrays.copyOf(_data, _length);
	}
	
	public byte[] getByteArrayCopy()
	{
		return _data == null ? new byte[0] : Arrays.copyOf(_data, _length);
	}
	
	/**
	 * Copies the data into reuse when it is large enough (it may be longer than the data), or into
	 * a new array otherwise.
	 * @return the array holding the copy
	 */
	public byte[] getByteArrayCopy(byte[] reuse)
	{
		if (reuse == null || reuse.length < _length)
			return getByteArrayCopy();
		// Skipped when empty, because the array may be null.
		if (_length > 0)
			System.arraycopy(_data, 0, reuse, 0, _length);
		return reuse;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof ByteArrayBuffer))
			return false;
		
		ByteArrayBuffer other = (ByteArrayBuffer) o;
		if (other._length != _length)
			return false;
		for (int i = 0; i < _length; i++)
		{
			// Only the data bytes are compared; differing spare room does not matter.
			if (_data[i] != other._data[i])
				return false;
		}
		return true;
	}
	
	@Override
	public int hashCode()
	{
		int result = 1;
		for (int i = 0; i < _length; i++)
			result = 31 * result + _data[i];
		return result;
	}
	
	/**
	 * The data decoded with the platform's default charset.
	 */
	@Override
	public String toString()
	{
		if (_length == 0)
			return "";
		// Uses the platform default charset, so the same bytes can decode differently on other
		// systems.
		return new String(_data, 0, _length, Charset.defaultCharset());
	}
	
	private byte[] _data;
	private int _length;
	
	private static final long serialVersionUID = 1L;
}
