package com.dalvinia.filing;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * A location of a file that can be sent to another process (for example an engine or an agent) and
 * resolved there.  Resolving may need I/O, for example to create a temporary file.
 */
public interface IFilePath
	extends Serializable
{
	/**
	 * Resolves this path to a file of the local file system.
	 * @throws IOException if the file cannot be resolved
	 */
	public File getFile()
		throws IOException;
}
