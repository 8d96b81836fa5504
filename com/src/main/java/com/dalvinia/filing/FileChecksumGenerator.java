/*
 * Computes message digests of a file's bytes for a set of algorithm names, reading the file once
 * and feeding each buffer to every digest. The digest objects are looked up once at construction
 * and reused across evaluate calls, together with a single read buffer, which is why evaluate is
 * synchronized. The result maps each algorithm's name to its digest bytes.
 */
package com.dalvinia.filing;

import com.aldelix.util.Debug;
import com.dalvinia.util.CollectionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileChecksumGenerator
{
	public FileChecksumGenerator()
	{
		this(Collections.singleton("MD5"));
	}
	
	public FileChecksumGenerator(Set<String> algorithm_names)
	{
		_digests = getAvailableAlgorithms(algorithm_names);
	}
	
	public static Collection<MessageDigest> getAvailableAlgorithms(Set<String> algorithm_names)
	{
		// Names the platform cannot supply are logged and skipped, so the result may be shorter
		// than the set or empty, and evaluate then returns an empty map.
		List<MessageDigest> result = new ArrayList<MessageDigest>(algorithm_names.size());
		MessageDigest digest;
		
		for (String algorithm_name : algorithm_names)
		{
			try
			{
				digest = MessageDigest.getInstance(algorithm_name);
				result.add(digest);
			}
			catch (NoSuchAlgorithmException ex)
			{
				Debug.log.out("FileChecksumGenerator.getAvailableAlgorithms() - no digest algorithm " +algorithm_name, ex);
			}
		}
		
		return result;
	}
	
	/**	Returns empty map for directories
	**/
	public synchronized Map<String, byte[]> evaluate(File file)
		throws IOException
	{
		if (_digests.isEmpty() || file.isDirectory() || !file.exists())
			return Collections.emptyMap();
		
		int count;
		FileInputStream in;
		Map<String, byte[]> checksum_by_algorithm_name;
		
		// Resetting clears state left by an earlier evaluate that threw before digest() was
		// called.
		for (MessageDigest digest : _digests)
			digest.reset();
		
		in = new FileInputStream(file);
		
		try
		{
			// read returns -1 only at end of stream; count is the number of valid bytes, so only
			// that prefix of the 512 KiB buffer is digested.
			while ((count = in.read(_buffer)) >= 0)
			{
				for (MessageDigest digest : _digests)
					digest.update(_buffer, 0, count);
			}
		}
		finally
		{
			in.close();
		}
		
		if (_digests.size() == 1)
		{
			// very common case
			MessageDigest digest = CollectionUtils.first(_digests);
			
			checksum_by_algorithm_name = Collections.singletonMap(digest.getAlgorithm(), digest.digest());
		}
		else
		{
			checksum_by_algorithm_name = new LinkedHashMap<String, byte[]>();
			
			for (MessageDigest digest : _digests)
				checksum_by_algorithm_name.put(digest.getAlgorithm(), digest.digest());
		}
		
		return checksum_by_algorithm_name;
	}
	
	private final Collection<MessageDigest> _digests;
	private final byte[] _buffer = new byte[ DEFAULT_BUFFER_SIZE ];
	private static final int DEFAULT_BUFFER_SIZE = 512 * 1024;
}
