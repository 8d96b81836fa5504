package com.aldelix.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LimitedInputSubStream extends FilterInputStream {

	/**
	 * Never negative: it starts at or above 0 and only drops by amounts that are at most its own
	 * value.
	 */
	private long _bts_remaining;
	
	public LimitedInputSubStream(InputStream stream, long upperBound) {
		super(stream);
		if (upperBound < 0) {
			throw new IllegalArgumentException(Long.toString(upperBound));
		}
		_bts_remaining = upperBound;
	}
	
	public int read() throws IOException {
		int result = -1;
		if (_bts_remaining > 0) {
			result = in.read();
			if (result >= 0) {
				_bts_remaining--;
			}
		}
		return result;
	}
	
	public int read(byte [] buf, int offset, int len) throws IOException {
		if (_bts_remaining == 0) {
			return -1;
		}
	
		// Caps the request both at what remains and at int range, so a long limit cannot overflow
		// the int length.
		int n = in.read(buf, offset, Math.min(len, (int) Math.min(_bts_remaining, Integer.MAX_VALUE)));
		if (n > 0) {
			_bts_remaining -= n;
		}
		return n;
	}

	
	public boolean markSupported() {
		// Not supported, since the count of remaining bytes could not be restored.
		return false;
	}

	public void reset() throws IOException {
		throw new IOException("Mark/reset not supported");
	}


	public void close() throws IOException {
		// skip the rest of the sub stream without closing the underlying stream
		while (_bts_remaining > 0) {
			// InputStream.skip may return 0 without being at end of input, so a single byte read
			// tells the two cases apart.
			if (skip(_bts_remaining)<=0 && read()<0) {
				throw new EOFException();
			}
		}
	}
	
	public long skip(long bytesToSkip) throws IOException {
		long actuallySkipped = in.skip(Math.min(bytesToSkip, _bts_remaining));
		if (actuallySkipped > 0) {
			_bts_remaining -= actuallySkipped;
		}
		return actuallySkipped;
	}
}
