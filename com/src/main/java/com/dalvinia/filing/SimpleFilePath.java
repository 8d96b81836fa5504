package com.dalvinia.filing;

import java.io.File;

/**
 * A file path that resolves without I/O, such as a well-known folder or a name below one.
 */
public interface SimpleFilePath
	extends IFilePath
{
	/**
	 * Narrowed to throw no IOException, so callers need no try block.
	 */
	@Override
	public File getFile();
}
