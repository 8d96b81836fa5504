/*
 * Keeps one reusable encrypted input buffer and one decrypted buffer for the runner's handlers.
 * getInputBuffer hands out the shared input buffer cleared; a caller that must keep it across
 * calls uses isolateInputBuffer so the cache moves on to a fresh buffer. The expand methods
 * replace either buffer with a larger one.
 */
package com.dalvinia.net.io;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLSession;

final class BufferCache {
	public ByteBuffer getInputBuffer() {
		_input.clear();
		return _input;
	}

	public ByteBuffer expandInputBuffer(ByteBuffer current, int bytes_needed) {
		//	when current is _input itself or _input is too small, a new buffer is
		//	allocated so that the copy has a separate source.
		if (current == _input || bytes_needed > _input.capacity()) {
			_input = ByteBuffer.allocate(bytes_needed);
		}
		else {
			_input.clear();
		}
		// current must be in fill mode; its bytes are copied to the start and the result is left
		// in fill mode after them.
		current.flip();
		_input.put(current);
		return _input;
	}

	public void isolateInputBuffer(ByteBuffer src, int size_to_use) {
		if (src == _input) {
			_input = ByteBuffer.allocate(size_to_use);
		}
	}

// --------------------------------------------------------------------------
// PRIVATE STUFF
// --------------------------------------------------------------------------

	private ByteBuffer _input = ByteBuffer.allocate(DEFAULT_INPUT_SIZE);

// --------------------------------------------------------------------------
// PRIVATE STUFF - decrypted input
// --------------------------------------------------------------------------

	private ByteBuffer _decrypted_input;
	private static final int DEFAULT_INPUT_SIZE = 6 * 1024;

	public ByteBuffer getDecryptedInputBuffer(SSLSession session) {
		if (_decrypted_input == null) {
			// The size comes from the session on first use only; later calls reuse the buffer
			// whatever the session.
			_decrypted_input = ByteBuffer.allocate(session.getApplicationBufferSize());
		} else {
			_decrypted_input.clear();
		}
		return _decrypted_input;
	}

	public void createDecryptedInputBuffer(int size) {
		_decrypted_input = ByteBuffer.allocate(size);
	}

	private int estimateDecryptedInputBufferSize(SSLSession session) {
		// Example: application size 1000, input capacity 6144, packet size 2000 gives 1000 * (3 +
		// 1) = 4000.
		return session.getApplicationBufferSize() *
			((_input.capacity() / session.getPacketBufferSize()) + 1);
	}
	void expandDecryptedInputSize(SSLSession session) {
		int new_size = estimateDecryptedInputBufferSize(session);
		if (_decrypted_input != null) {
			int capacity = _decrypted_input.capacity();
			if (new_size <= capacity) {
				//	minimum increase
				int free_bytes = _decrypted_input.capacity() - _decrypted_input.limit();
				if (new_size < free_bytes) {
					new_size = capacity + free_bytes;
				} else {
					new_size += capacity;
					if (free_bytes != 0) {
						new_size -= free_bytes;
					}
				}
			}
			assert new_size > _decrypted_input.capacity();
		}
		_decrypted_input = ByteBuffer.allocate(new_size);
	}
}
