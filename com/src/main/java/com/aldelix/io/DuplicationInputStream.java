/*
 * Wraps an input stream so each byte read through it is also written to an output stream, copying
 * data as it is consumed. main copies a named file to the same name plus .copy by reading through
 * it to the end. close shuts the input first, then the output.
 */
package com.aldelix.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** An InputStream that writes everything it reads to an OutputStream as well.
 */
public class DuplicationInputStream extends InputStream {
	private InputStream _in;
	private OutputStream _out;

	public DuplicationInputStream(InputStream in, OutputStream out) {
		_in = in;
		_out = out;
	}

	public void close() throws IOException {
		_in.close();
		_out.close();
	}

	public int read() throws IOException {
		int byteRead = _in.read();
		// At end of stream (-1) nothing is written.
		if (byteRead >= 0) {
			_out.write((byte) byteRead);
		}
		return byteRead;
	}

	public int read(byte[] b) throws IOException {
		int numberRead = _in.read(b);
		// Only bytes actually read are copied: a short read of 300 into a 1000-byte array writes
		// just those 300.
		if (numberRead > 0) {
			_out.write(b, 0, numberRead);
		}
		return numberRead;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int numberRead = _in.read(b, off, len);
		// Copies from the same offset the data was read into.
		if (numberRead > 0) {
			_out.write(b, off, numberRead);
		}
		return numberRead;
	}

	public static void main(String[] args) {
		if (args.length != 1) {
			System.out.println("You must provide a filename.");
			return;
		}
		try {
			File inputFile = new File(args[0]);
			File copyFile = new File(args[0] + ".copy");
			FileInputStream FIS = new FileInputStream(inputFile);
			FileOutputStream FOS = new FileOutputStream(copyFile);
			DuplicationInputStream DIS = new DuplicationInputStream(FIS, FOS);

			byte[] buffer = new byte[1000];

			int read = 0;
			// Each read copies its chunk to the .copy file as a side effect; the buffer itself is
			// never used, and -1 ends the loop.
			while (read > -1) {
				read = DIS.read(buffer);
			}
			FIS.close();
			FOS.close();
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
