/*
 * Snapshots a path's kind, length, modification time and optional per-algorithm checksums, then
 * later tells whether the file on disk still matches that snapshot. Matching checks existence,
 * kind and length first, and only then rereads the file to recompute the recorded checksums. When
 * no checksum can be compared it falls back to a modification-time tolerance. Equality and hashing
 * ignore checksums, and getInfoWithChildren walks a directory tree collecting one snapshot per
 * entry.
 */
package com.dalvinia.filing;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class FileMetaInfo
	implements Serializable
{
	private FileMetaInfo(IFilePath path, File file, Map<String, byte[]> checksum_by_algorithm_name)
	{
		_path = path;
		// For a missing path, File reports length 0 and modification time 0, which hasMatch and
		// fromExistantFile use to recognise a snapshot of an absent file.
		_is_directory = file.isDirectory();
		
		if (_is_directory)
			_length = 0;
		else
			_length = file.length();
			
		_last_modified = file.lastModified();
		_checksums = checksum_by_algorithm_name;
	}
	
	public static FileMetaInfo createWithChecksums(IFilePath path, FileChecksumGenerator checksum_generator)
		throws IOException
	{
		File file = path.getFile();
		
		return new FileMetaInfo(path, file, checksum_generator.evaluate(file));
	}
	
	/**
	 * This overload is chosen over the IFilePath one when the static type is SimpleFilePath, and
	 * it declares no IOException.
	 */
	public static FileMetaInfo createWithoutChecksums(SimpleFilePath path)
	{
		File file = path.getFile();
		
		return new FileMetaInfo(path, file, Collections.<String, byte[]>emptyMap());
	}
	
	public static FileMetaInfo createWithoutChecksums(IFilePath path)
		throws IOException
	{
		File file = path.getFile();
		
		return new FileMetaInfo(path, file, Collections.<String, byte[]>emptyMap());
	}
	
	/**	Generates a checksum for the available records and if they don't match
	*	returns false.
	**/
	public boolean hasMatch()
	{
		try
		{
			// if the file no longer exists, this is not a match
			File file = getFile();
			
			// A snapshot of a missing file (time 0) matches only while the file is still
			// missing, and the reverse.
			if ((_is_directory || _last_modified != 0) != file.exists())
				return false;
				
			// Reached only when existence agrees, so a file snapshot checked against what is now a
			// directory, or the reverse, fails here.
			if (_is_directory != file.isDirectory())
				return false;
			
			if (_is_directory)
				return true;
			
			// lengths must match
			if (_length != file.length())
				return false;
			
			// check if we can verify on a checksum
			Boolean result = compareChecksum(file);
			
			// A null result means no comparison was possible; a definite answer from the checksums
			// overrides the time check. With a 2000 ms tolerance, for instance, times 1500 ms
			// apart still match.
			if (result != null)
				return result;
			
			// if no checksums, then use the file modified date
			return Math.abs(_last_modified - file.lastModified()) < MODIFICATION_GRANULARITY;
		}
		catch (IOException ex)
		{
			Debug.log.out("FileMetaInfo.hasMatch() - ", ex);
			
			return false;
		}
	}
	
	private Boolean compareChecksum(File file)
		throws IOException
	{
		if (_checksums == null || _checksums.isEmpty())
			return null;
			
		// Recomputes only the recorded algorithms; any the platform no longer supplies drop out,
		// and if none overlap the method returns null.
		Map<String, byte[]> checksum_by_algorithm_name = new FileChecksumGenerator(_checksums.keySet()).evaluate(file);
		boolean at_least_one_comparison_made = false;
		byte[] original_checksum;
		
		for (Map.Entry<String, byte[]> checksum_entry : checksum_by_algorithm_name.entrySet())
		{
			original_checksum = _checksums.get(checksum_entry.getKey());
			if (original_checksum == null)
				Debug.log.out("FileMetaInfo.compareChecksum - generated " +checksum_entry.getKey() + " - but no original record");
			else if (!Arrays.equals(checksum_entry.getValue(), original_checksum))
				return false;
			else
				at_least_one_comparison_made = true;
		}
		
		if (!at_least_one_comparison_made)
			return null;
			
		return true;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
			
		if (!(o instanceof FileMetaInfo))
			return false;
			
		FileMetaInfo info = (FileMetaInfo) o;
		boolean result;
		
		// Directories compare by path and kind only, while files also need equal time and length,
		// which matches the fields hashCode uses.
		result = (_path.equals(info._path) && _is_directory == info._is_directory);
		if (!_is_directory)
			result &= (_last_modified == info._last_modified && _length == info._length);
			
		return result;
	}
	
	@Override
	public int hashCode()
	{
		int result;
		
		result = FileMetaInfo.class.hashCode() ^
					Boolean.valueOf(_is_directory).hashCode() ^
					_path.hashCode();
					
		if (!_is_directory)
			result ^= hashForm(_length) ^ hashForm(_last_modified);
			
		return result;
	}
	
	/**	If either the last modified or length is zero (0), then this has to be treated as a
	*	meta-info of a non-existant file
	**/
	public boolean fromExistantFile()
	{
		return _is_directory || (_last_modified != 0 && _length != 0);
	}
	
	private static int hashForm(long n)
	{
		// Shift and mask bind tighter than xor, and the int mask widens to all ones, so this folds
		// the two halves together: 0x0000000100000002 gives 1 ^ 2 = 3.
		return (int) (n >>> 32 ^ n & 0xFFFFFFFF);
	}
	
	public File getFile()
		throws java.io.IOException
	{
		return _path.getFile();
	}
	
	public static Collection<FileMetaInfo> getInfoWithChildren(SimpleFilePath path, FilenameFilter filter, FileChecksumGenerator checksum_generator)
		throws IOException
	{
		Collection<FileMetaInfo> result;
		
		result = new ArrayList<FileMetaInfo>(50);
		getInfoWithChildren(path, filter, checksum_generator, result);
		
		return result;
	}
	
	public static void getInfoWithChildren(SimpleFilePath path, FilenameFilter filter, FileChecksumGenerator checksum_generator, Collection<FileMetaInfo> result)
		throws IOException
	{
		FileMetaInfo info = createWithChecksums(path, checksum_generator);
		// A false from add, as from a set that already holds an equal snapshot, stops descent
		// below that entry; the filter applies only to children, never to the starting path.
		if (!result.add(info))
			return;
			
		String[] children;
		File file = path.getFile();
		
		// list returns null for a non-directory or on an I/O error, which ends the recursion.
		children = file.list(filter);
		if (children != null)
		{
			for (String child_name : children)
				getInfoWithChildren(new FilePath(path, child_name), filter, checksum_generator, result);
		}
	}
	
	public final IFilePath _path;
	public final long _length;
	public final long _last_modified;
	public final boolean _is_directory;
	private final Map<String, byte[]> _checksums;
	
	private static final long MODIFICATION_GRANULARITY = SystemProperties.getInstance().getAllowedFileModificationGranularity().toMilliSeconds();
	private static final long serialVersionUID = 6744369095194005873L;
}
