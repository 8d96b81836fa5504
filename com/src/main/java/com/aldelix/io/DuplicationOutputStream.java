/*
 * Fans every write, flush and close out to two output streams, the first given stream first; if
 * the first call throws, the second stream is not reached. main copies a named file into two files
 * named with .copy1 and .copy2 appended, reading it in chunks.
 */
package com.aldelix.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** An OutputStream that writes everything to two OutputStreams.
 */
public class DuplicationOutputStream extends OutputStream {
	private OutputStream _out1;
	private OutputStream _out2;

	public DuplicationOutputStream(OutputStream out1, OutputStream out2) {
		_out1 = out1;
		_out2 = out2;
	}

	public void write(int b) throws IOException {
		_out1.write(b);
		_out2.write(b);
	}

	public void write(byte[] b) throws IOException {
		_out1.write(b);
		_out2.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		_out1.write(b, off, len);
		_out2.write(b, off, len);
	}

	public void flush() throws IOException {
		_out1.flush();
		_out2.flush();
	}

	public void close() throws IOException {
		// If closing the first stream throws, the second close is not attempted.
		_out1.close();
		_out2.close();
	}

	public static void main(String[] args) {
		if (args.length != 1) {
			System.out.println("You must provide a filename.");
			return;
		}
		try {
			File inputFile = new File(args[0]);
			File copyFile1 = new File(args[0] + ".copy1");
			File copyFile2 = new File(args[0] + ".copy2");
			FileInputStream FIS = new FileInputStream(inputFile);
			FileOutputStream FOS1 = new FileOutputStream(copyFile1);
			FileOutputStream FOS2 = new FileOutputStream(copyFile2);
			DuplicationOutputStream DIS = new DuplicationOutputStream(FOS1, FOS2);

			byte[] buffer = new byte[1000];

			// Starting at 0 lets the loop run once; it stops when read returns -1.
			int read = 0;
			while (read > -1) {
				read = FIS.read(buffer);
				// A zero-byte read writes nothing, and the -1 at end of stream is never passed to
				// write.
				if (read > 0) {
					DIS.write(buffer, 0, read);
				}
			}
			FIS.close();
			// The two file streams are closed directly, which does what closing DIS would do.
			FOS1.close();
			FOS2.close();
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
