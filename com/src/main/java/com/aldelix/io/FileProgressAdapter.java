package com.aldelix.io;

import java.io.File;

public class FileProgressAdapter implements InputProgressListener {
	FileInputProgressListener _listener;
	long _size;
	
	public FileProgressAdapter(FileInputProgressListener listener, File file) {
		if (listener==null) throw new IllegalArgumentException("A listener must be provided.");
		_listener = listener;
		// The size is read once here; a file that changes later is not re-measured, and a missing
		// file gives 0.
		_size = file.length();
	}

	public void bytesRead(int amt, int total) {
		// pass the file's size along with the bytes scanned, which may differ
		//  (e.g. for a compressed file)
		_listener.bytesRead(amt,total,_size);
	}
}
