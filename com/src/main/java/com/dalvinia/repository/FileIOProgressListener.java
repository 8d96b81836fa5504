package com.dalvinia.repository;

import java.io.IOException;

/**
 * Receives file-count progress and per-repository I/O errors while files are processed.
 */
public interface FileIOProgressListener
	{
	/** Notification about general progress.*/
	public void fileProgress(int filesDone, int filesTotal);

	/** A processing error occurred. */
	public void fileError(Repository repository, IOException error);
	}
