/*
 * Names a file as a chain of relative segments on a base, and resolves it by asking the base for
 * its File and appending the segment. Equality and hashing are structural over base and segment,
 * and the chain can be rendered relative to an ancestor.
 */
package com.dalvinia.filing;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Collection;

public class FilePath
	implements SimpleFilePath, Serializable
{
	public FilePath(String path)
	{
		this(SystemFileBase.USER_WORKING_DIRECTORY, path);
	}
	
	public FilePath(SimpleFilePath base, String path)
	{
		if (base == null | path == null)
			throw new NullPointerException();
		
		_base = base;
		_path = path;
	}
	
	@Override
	public File getFile()
	{
		return new File(_base.getFile(), _path);
	}
	
	public CharSequence getNameRelativeTo(IFilePath relative_base)
	{
		SimpleFilePath path;
		StringBuilder result;
		
		result = new StringBuilder(100);
		
		// Walks up the chain, prepending each segment and a separator: FilePath(FilePath(B, "a"),
		// "b") relative to B gives a/b, and meeting a base that is not a FilePath first yields the
		// absolute path.
		for (path = this; !relative_base.equals(path); )
		{
			if (!(path instanceof FilePath))
				return getFile().getAbsolutePath();
			
			if (path != this)
				result.insert(0, File.separatorChar);
			
			FilePath d_path = (FilePath) path;
			
			result.insert(0, d_path._path);
			
			path = d_path._base;
		}
		
		return result;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		
		if (!(o instanceof FilePath))
			return false;
		
		FilePath path = (FilePath) o;
		
		return _base.equals(path._base) && _path.equals(path._path);
	}
	
	@Override
	public int hashCode()
	{
		// Rotating the base hash makes the result depend on which value is the base and which is
		// the segment.
		return Integer.rotateLeft(_base.hashCode(), 1) ^ _path.hashCode();
	}
	
	@Override
	public String toString()
	{
		return _base.toString() + '/' + _path;
	}
	
	public static void addChildren(SimpleFilePath base_dir, FilenameFilter filter, Collection<SimpleFilePath> result)
	{
		String[] children;
		File folder = base_dir.getFile();
		
		children = folder.list(filter);
		if (children == null)
			return;
		
		FilePath child;
		
		for (String child_name : children)
		{
			child = new FilePath(base_dir, child_name);
			
			if (result.add(child))
				addChildren(child, filter, result);
		}
	}
	
	public final SimpleFilePath _base;
	public final String _path;
	private static final long serialVersionUID = -6312073851315464556L;
}
