package com.dalvinia.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reading, writing, copying, moving and deleting files.  Text files use the platform's default
 * encoding.
 */
public final class FileUtilities
{
	private FileUtilities()
	{
	}
	
	/**
	 * One buffer size for both the byte copy and the char read loop.
	 */
	private static final int BUFFER_SIZE = 8192;
	
	// ---------------------------------------------------------------- reading
	
	public static byte[] loadFile(String file_name)
		throws IOException
	{
		// The name is resolved against the working directory when relative.
		return loadFile(new File(file_name));
	}
	
	/**
	 * The whole content of the file.
	 */
	public static byte[] loadFile(File file)
		throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			// The file length only sizes the first buffer; the buffer grows if more is read. The
			// cap keeps the size within what an array can hold, and max(0, ...) keeps it from
			// going negative.
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(0, Math.min(file.length(), Integer.MAX_VALUE - 8)));
			copy(in, out);
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	 * The whole content of the text file.
	 */
	public static String loadTextFile(File file)
		throws IOException
	{
		Reader in = openText(file);
		try
		{
			// The byte length is only a sizing hint for the char count; the builder grows as
			// needed.
			StringBuilder result = new StringBuilder((int) Math.min(file.length(), Integer.MAX_VALUE - 8));
			char[] buffer = new char[BUFFER_SIZE];
			int count;
			// A Reader blocks until at least one char is read or returns -1 at end, so the loop
			// ends only at end of stream.
			while ((count = in.read(buffer)) > 0)
				result.append(buffer, 0, count);
			return result.toString();
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	 * A buffered reader of the text file; the caller closes it.
	 */
	public static Reader openText(File file)
		throws IOException
	{
		return new BufferedReader(new FileReader(file));
	}
	
	/**
	 * The lines of the text file, without line terminators.
	 */
	public static ArrayList<String> readTextLines(File file)
		throws IOException
	{
		Reader in = openText(file);
		try
		{
			return readTextLines(in);
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	 * The lines read from the reader, without line terminators; the reader is not closed.
	 */
	public static ArrayList<String> readTextLines(Reader reader)
		throws IOException
	{
		// Wraps only when the reader is not already buffered. The wrapper is left unclosed, so the
		// caller's reader stays open.
		BufferedReader in = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
		ArrayList<String> result = new ArrayList<String>();
		String line;
		while ((line = in.readLine()) != null)
			result.add(line);
		return result;
	}
	
	// ---------------------------------------------------------------- writing
	
	/**
	 * Writes the first length bytes of data to the file, replacing it, and creates its folder if
	 * needed.
	 */
	public static void saveFile(File file, byte[] data, int length)
		throws IOException
	{
		ensureParentFolder(file);
		OutputStream out = new FileOutputStream(file);
		try
		{
			// length must lie within data, or write throws IndexOutOfBoundsException after the
			// file has already been truncated.
			out.write(data, 0, length);
		}
		finally
		{
			out.close();
		}
	}
	
	/**
	 * Writes the text to the file, replacing it, and creates its folder if needed.
	 */
	public static void saveTextFile(File file, String text)
		throws IOException
	{
		ensureParentFolder(file);
		// FileWriter uses the platform default encoding, matching openText.
		Writer out = new FileWriter(file);
		try
		{
			out.write(text);
		}
		finally
		{
			out.close();
		}
	}
	
	private static void ensureParentFolder(File file)
	{
		// The absolute form gives a bare name such as "a.txt" a parent, the working directory,
		// instead of null. A failed mkdirs is ignored; the error shows when the stream is opened.
		File folder = file.getAbsoluteFile().getParentFile();
		if (folder != null && !folder.exists())
			folder.mkdirs();
	}
	
	// ---------------------------------------------------------------- copying and moving
	
	/**
	 * Writes the file's content to the stream, which is not closed.
	 */
	public static void copy(File file, OutputStream out)
		throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			copy(in, out);
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	 * Neither stream is closed. InputStream.read with a non-empty buffer blocks until at least one
	 * byte arrives, so 0 does not occur and the loop ends at -1.
	 */
	private static void copy(InputStream in, OutputStream out)
		throws IOException
	{
		byte[] buffer = new byte[BUFFER_SIZE];
		int count;
		while ((count = in.read(buffer)) > 0)
			out.write(buffer, 0, count);
	}
	
	/**
	 * Copies the file to destination, replacing it.
	 */
	public static void copyFile(File source, File destination)
		throws IOException
	{
		ensureParentFolder(destination);
		OutputStream out = new FileOutputStream(destination);
		try
		{
			copy(source, out);
		}
		finally
		{
			out.close();
		}
	}
	
	/**
	 * Copies the folder with all its files and subfolders into destination, which is created if
	 * needed; files already there are replaced.
	 */
	public static void copyDirectory(File source, File destination)
		throws IOException
	{
		// An existing folder is reused. mkdirs also returns false when the path exists as a plain
		// file, which ends in the exception.
		if (!destination.isDirectory() && !destination.mkdirs())
			throw new IOException("Unable to create folder " + destination);
		
		// null when source is not a folder or cannot be read.
		File[] children = source.listFiles();
		if (children == null)
			throw new IOException("Unable to list folder " + source);
		
		for (File child : children)
		{
			File target = new File(destination, child.getName());
			// isDirectory follows links, so a linked folder is copied as real content.
			if (child.isDirectory())
				copyDirectory(child, target);
			else
				copyFile(child, target);
		}
	}
	
	/**
	 * Moves the file to destination, which must not exist.  When a rename is not possible (for
	 * example across file systems) the file is copied and the original deleted.
	 */
	public static void moveDataFile(File source, File destination)
		throws IOException
	{
		if (!source.exists())
			throw new IOException("File to move does not exist: " + source);
		if (destination.exists())
			throw new IOException("Destination of move already exists: " + destination);
		
		// renameTo depends on the platform; false only means the fallback is tried.
		if (source.renameTo(destination))
			return;
		
		copyFile(source, destination);
		// If the source cannot be deleted, the copy is removed so the file is not left in both
		// places, and the move fails.
		if (!source.delete())
		{
			destination.delete();
			throw new IOException("Unable to move " + source + " to " + destination);
		}
	}
	
	// ---------------------------------------------------------------- deleting
	
	/**
	 * Deletes everything inside the folder, leaving the folder itself.
	 * @return true if everything was deleted
	 */
	public static boolean deleteDirectoryContents(File folder)
	{
		File[] children = folder.listFiles();
		// A null listing means no folder or an unreadable one. A folder that does not exist counts
		// as already emptied.
		if (children == null)
			return !folder.exists();
		
		boolean result = true;
		for (File child : children)
		{
			// Links to folders are removed as links, not entered, so files outside this tree are
			// kept.
			if (child.isDirectory() && !isLink(child))
				result &= deleteDirectoryAndContents(child);
			else
				result &= child.delete();
		}
		return result;
	}
	
	/**
	 * Deletes the folder and everything inside it.
	 * @return true if it is gone
	 */
	public static boolean deleteDirectoryAndContents(File folder)
	{
		deleteDirectoryContents(folder);
		// An already missing folder also counts as success.
		return folder.delete() || !folder.exists();
	}
	
	private static boolean isLink(File file)
	{
		try
		{
			// Only the parent is made canonical and the last name is kept as written. If the full
			// canonical path then differs, the last element is a link. When canonicalisation
			// fails, the entry is treated as a link and not descended into.
			File inCanonical = new File(file.getAbsoluteFile().getParentFile().getCanonicalFile(), file.getName());
			return !inCanonical.getCanonicalFile().equals(inCanonical.getAbsoluteFile());
		}
		catch (IOException e)
		{
			return true;
		}
	}
	
	// ---------------------------------------------------------------- names
	
	/**
	 * A file name made of prefix and suffix that no file in any of the folders has: prefix +
	 * suffix if free, otherwise prefix + "-" + n + suffix for the lowest free n from 1.
	 */
	public static String createUniqueFileName(String prefix, String suffix, File[] folders)
	{
		String name = prefix + suffix;
		// With prefix "log" and suffix ".txt", where "log.txt" and "log-1.txt" exist, this gives
		// "log-2.txt". Null folders are skipped.
		for (int n = 1; existsInAny(name, folders); n++)
			name = prefix + '-' + n + suffix;
		return name;
	}
	
	private static boolean existsInAny(String name, File[] folders)
	{
		for (File folder : folders)
		{
			if (folder != null && new File(folder, name).exists())
				return true;
		}
		return false;
	}
	
	/**
	 * The first file of the folder, in name order, whose name starts with the prefix, or null.
	 */
	public static File findFileStartingWith(File folder, String prefix)
	{
		// null when folder is not a folder or cannot be read.
		String[] names = folder.list();
		if (names == null)
			return null;
		
		// Natural String order is case-sensitive, so "B" sorts before "a".
		Arrays.sort(names);
		for (String name : names)
		{
			if (name.startsWith(prefix))
				return new File(folder, name);
		}
		return null;
	}
	
	/**
	 * The text made usable as a file name: characters not allowed in file names on common systems
	 * (\ / : * ? " &lt; &gt; | and control characters) become '_', and surrounding spaces and dots
	 * are removed.
	 */
	public static String suggestFileName(String text)
	{
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// Only chars below space count as control characters; DEL and above are kept.
			if (c < ' ' || "\\/:*?\"<>|".indexOf(c) >= 0)
				result.append('_');
			else
				result.append(c);
		}
		
		int start = 0;
		int end = result.length();
		// Trimming happens after the replacements, e.g. " .a. " gives "a".
		while (start < end && (result.charAt(start) == ' ' || result.charAt(start) == '.'))
			start++;
		while (end > start && (result.charAt(end - 1) == ' ' || result.charAt(end - 1) == '.'))
			end--;
		
		String name = result.substring(start, end);
		// Never empty: input such as "..." or "" gives "_".
		return name.length() == 0 ? "_" : name;
	}
}
