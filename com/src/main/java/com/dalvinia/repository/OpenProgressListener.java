package com.dalvinia.repository;

/**
 * Listener for asynchronous opens, reporting both file counts and the bytes read of the current
 * file.
 */
public interface OpenProgressListener extends FileIOProgressListener
	{
	/** Notification about progress for currently opened file. */
	public void openBytesProgress(int total_read, long total);
	}
