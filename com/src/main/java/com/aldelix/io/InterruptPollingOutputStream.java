package com.aldelix.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * An OutputStream that checks for thread interruption before each write. This will throw
 * an InterruptedIOException if the thread has been interrupted.
 *
 */
public class InterruptPollingOutputStream extends FilterOutputStream{

	public InterruptPollingOutputStream(OutputStream out) {
		super(out);
	}
	
	private void checkInterrupt() throws InterruptedIOException {
		// Thread.interrupted clears the flag, so the next write goes ahead unless the thread is
		// interrupted again.
		if (Thread.interrupted()) {
			throw new InterruptedIOException();
		}
	}
	
	/** Throw an InterruptedIOException if a thread is interrupted. */
	public void write(int b) throws IOException {
		checkInterrupt();
		// Goes through FilterOutputStream.write(int), which calls out.write(b).
		super.write(b);
	}

	
	/** FilterOutputStream.write(byte[], int, int) calls write(int) byte by byte,
	 * so the block is written to the underlying stream directly.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		checkInterrupt();
		// Calls out directly, so the whole block costs one interrupt check and one write.
		out.write(b, off, len);
	}
}
