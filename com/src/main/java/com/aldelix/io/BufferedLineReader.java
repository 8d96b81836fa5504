package com.aldelix.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * A BufferedInputStream that can also read lines of bytes.
 */
public class BufferedLineReader extends BufferedInputStream {

	public BufferedLineReader(InputStream inStream, int bufferSize) {
		super(inStream, bufferSize);
	}
	
	public BufferedLineReader(InputStream inStream) {
		super(inStream, DEFAULT_BUFFER_SIZE);
	}

    /**
     * Reads the next line of bytes into buf, starting at off. The line terminator
     * ("\n", "\r" or "\r\n") is not stored.
     *
     * @return the offset after the last stored byte; -1 if the end of the stream
     *         was reached before any byte was stored
     * @exception IOException if an input or output exception occured
     */
    public final int readLine(byte[] buf, int off) throws IOException {
    	// Reads from the raw stream rather than this buffer, so bytes already buffered by an
    	// earlier read() are skipped.
    	InputStream in = this.in;
    	int start = off;
		while (true) {
			int b = in.read();
			switch (b) {
			case -1:
			case '\n':
				break;
			case '\r':
				int next = in.read();
				// A lone '\r' ends the line; the byte after it is pushed back so the next line
				// starts with it.
				if (next != '\n' && next != -1) {
					if (!(in instanceof PushbackInputStream))
						in = this.in = new PushbackInputStream(in);
					((PushbackInputStream) in).unread(next);
				}
				break;
			default:
				// buf must have room for the whole line; a longer line throws
				// ArrayIndexOutOfBoundsException.
				buf[off++] = (byte) b;
				continue;
			}
			// An empty line returns off unchanged, not -1; -1 means end of stream with nothing
			// stored.
			if (b == -1 && off == start)
				return -1;

			return off;
		}
	}

    private static int DEFAULT_BUFFER_SIZE = 2048;

}
