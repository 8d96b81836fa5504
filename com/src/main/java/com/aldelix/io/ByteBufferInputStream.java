/*
 * Reads a ByteBuffer as an InputStream, consuming from its position up to its limit; mark and
 * reset use the buffer's own mark, so the read-ahead limit is ignored.
 */
package com.aldelix.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferInputStream extends InputStream {

	private final ByteBuffer _buffer;

	public ByteBufferInputStream(ByteBuffer buffer) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		_buffer = buffer;
	}

	public int read() {
		if (! _buffer.hasRemaining()) {
			return -1;
		}
		// The mask turns a signed byte such as -1 into 255, keeping -1 for end of stream.
		return _buffer.get() & 0xFF;
	}

	public int read(byte[] bytes) {
		return read(bytes, 0, bytes.length);
	}

	public int read(byte[] bytes, int offset, int length) {
		int remaining = _buffer.remaining();
		if (remaining <= 0) {
			return -1;
		}
		// Example: asking for 10 with 4 remaining copies 4 and returns 4; the next call returns
		// -1.
		if (length > remaining) {
			length = remaining;
		}
		_buffer.get(bytes, offset, length);
		return length;
	}

	public boolean markSupported() {
		return true;
	}

	public void mark(int readAheadLimit) {
		_buffer.mark();
	}

	public void reset() {
		_buffer.reset();
	}
}
