/*
 * Adapts a ByteArrayBuffer to OutputStream: each write appends to that buffer, and getBuffer
 * returns the same buffer, so callers read the written bytes from it.
 */
package com.aldelix.io;

import com.dalvinia.util.ByteArrayBuffer;

import java.io.OutputStream;

public class ByteArrayBufferOutputStream extends OutputStream {

	private final ByteArrayBuffer _buffer;

	public ByteArrayBufferOutputStream(ByteArrayBuffer buffer) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		_buffer = buffer;
	}

	public ByteArrayBufferOutputStream(int bufferCapacity) {
		this(new ByteArrayBuffer(bufferCapacity));
	}

	/**
	 * Only the low eight bits of the int are kept, as OutputStream.write(int) requires.
	 */
	public void write(int intValue) {
		_buffer.addByte((byte) intValue);
	}

	public void write(byte[] bytes) {
		_buffer.addBytes(bytes);
	}

	public void write(byte[] bytes, int offset, int count) {
		_buffer.addBytes(bytes, offset, count);
	}

	public ByteArrayBuffer getBuffer() {
		return _buffer;
	}
}
