/*
 * Forwards bytes-read counts to an open progress listener, pairing each count with the file length
 * read once at construction.
 */
package com.dalvinia.repository;

import com.aldelix.io.InputProgressListener;

import java.io.File;

public class OpenProgressAdapter implements InputProgressListener
{
 public OpenProgressAdapter(OpenProgressListener listener, File file_being_read)
 	{ 
	 _listener = listener;
 	 _length = file_being_read.length();
 	}
 
 public void bytesRead(int file_index, int totalRead){ _listener.openBytesProgress(totalRead, _length); }
 private OpenProgressListener _listener;
 private long _length;
}
