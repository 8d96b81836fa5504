package com.aldelix.net;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Helpers for copying and reading streams.
 */
public class StreamUtils
{
	/**
	 * Copies everything from {@code in} to {@code out} on a new daemon thread, which is started
	 * and returned so the caller can join it. The input is closed at its end; the output only
	 * when {@code close_output} is set.
	 */
	public static Thread asyncTransfer(final InputStream in, final OutputStream out, final int buffer_size, final boolean close_output)
	{
		// Failures are logged, not rethrown, so joining the thread cannot tell a full copy from a
		// broken one.
		Thread thread = new Thread("StreamUtils.asyncTransfer")
		{
			@Override
			public void run()
			{
				try
				{
					copy(in, out, buffer_size);
					out.flush();
				}
				catch (IOException e)
				{
					Debug.log.out("StreamUtils.asyncTransfer() - transfer ended", e);
				}
				finally
				{
					closeQuietly(in);
					if (close_output)
						closeQuietly(out);
				}
			}
		};
		// A daemon thread does not keep the JVM alive, so a copy still running at exit is cut
		// short.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}


	/**
	 * Copies everything from {@code in} to {@code out}, then closes {@code in} (even on failure);
	 * {@code out} stays open.
	 */
	public static void copyAndCloseInput(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			copy(in, out, DEFAULT_BUFFER_SIZE);
		}
		finally
		{
			// If the copy fails and close fails too, the exception from close replaces the one
			// from the copy.
			in.close();
		}
	}


	/**
	 * @return the charset named in the connection's content type, or null when it names none
	 */
	public static String getCharset(URLConnection connection)
	{
		String content_type = connection.getContentType();
		if (content_type == null)
			return null;
		String charset = new HeaderValueAttributesMap(content_type).getDetailValue("charset");
		if (charset == null)
			return null;
		charset = charset.trim();
		// An empty or blank charset value counts as none.
		return charset.length() == 0 ? null : charset;
	}


	/**
	 * Opens the URL as text, in the charset its content type names or else the platform's.
	 */
	public static Reader openTextStream(URL url) throws IOException
	{
		return openTextStream(url.openConnection());
	}


	/**
	 * Opens the connection as text, in the charset its content type names or else the platform's.
	 */
	public static Reader openTextStream(URLConnection connection) throws IOException
	{
		return openTextStream(connection, Charset.defaultCharset().name());
	}


	/**
	 * Opens the connection as text, in the charset its content type names or else the given one.
	 * A named charset this Java does not know also falls back to the given one.
	 */
	public static Reader openTextStream(URLConnection connection, String default_charset) throws IOException
	{
		String charset = getCharset(connection);
		if (charset == null || !Charset.isSupported(charset))
			charset = default_charset;
		return new InputStreamReader(connection.getInputStream(), charset);
	}


	/**
	 * Reads the stream to its end and closes it.
	 *
	 * @param length_hint the expected number of bytes, used to size the buffer (0 or less if
	 *        unknown)
	 */
	public static ByteArrayBuffer readAndClose(int length_hint, InputStream in) throws IOException
	{
		try
		{
			// A good hint avoids growing the buffer. For example, a hint of 100000 sizes it for
			// 100000 bytes at once.
			ByteArrayBuffer buffer = new ByteArrayBuffer(length_hint > 0 ? length_hint : DEFAULT_BUFFER_SIZE);
			read(in, buffer);
			return buffer;
		}
		finally
		{
			in.close();
		}
	}


	/**
	 * Reads the stream to its end.
	 *
	 * @param buffer the buffer to read into, after what it already holds; null for a new one
	 * @param close_input close the stream afterwards (even on failure)
	 * @return the bytes the buffer holds afterwards
	 */
	public static byte[] readAndSaveAvailableBytes(InputStream in, ByteArrayBuffer buffer, boolean close_input) throws IOException
	{
		try
		{
			if (buffer == null)
				buffer = new ByteArrayBuffer(DEFAULT_BUFFER_SIZE);
			read(in, buffer);
			// A buffer passed in is appended to, not cleared, so the result also holds what it
			// held before.
			return buffer.getByteArrayCopy();
		}
		finally
		{
			if (close_input)
				in.close();
		}
	}


	/**
	 * Reads the stream to its end, leaving it open.
	 */
	public static ByteArrayBuffer readFully(InputStream in) throws IOException
	{
		ByteArrayBuffer buffer = new ByteArrayBuffer(DEFAULT_BUFFER_SIZE);
		read(in, buffer);
		return buffer;
	}


	/**
	 * Reads the stream to its end on a new daemon thread, as text in the platform's charset, and
	 * closes it.
	 */
	public static Future<String> readString(final InputStream in)
	{
		FutureTask<String> task = new FutureTask<String>(new Callable<String>()
		{
			public String call() throws IOException
			{
				try
				{
					ByteArrayOutputStream bytes = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
					copy(in, bytes, DEFAULT_BUFFER_SIZE);
					// Decodes in the platform's default charset, as
					// ByteArrayOutputStream.toString() does.
					return bytes.toString();
				}
				finally
				{
					in.close();
				}
			}
		});
		Thread thread = new Thread(task, "StreamUtils.readString");
		thread.setDaemon(true);
		thread.start();
		// get() throws an ExecutionException wrapping any IOException from the read.
		return task;
	}


	private static void read(InputStream in, ByteArrayBuffer buffer) throws IOException
	{
		byte[] chunk = new byte[DEFAULT_BUFFER_SIZE];
		// Only -1 marks the end. A read of 0 bytes is skipped, not taken as the end.
		for (int count; (count = in.read(chunk)) >= 0;)
		{
			if (count > 0)
				buffer.addBytes(chunk, 0, count);
		}
	}


	private static void copy(InputStream in, OutputStream out, int buffer_size) throws IOException
	{
		// A size of 0 or less falls back to DEFAULT_BUFFER_SIZE, since reading into a zero-length
		// array returns 0 forever and never reaches the end.
		byte[] chunk = new byte[buffer_size > 0 ? buffer_size : DEFAULT_BUFFER_SIZE];
		for (int count; (count = in.read(chunk)) >= 0;)
		{
			if (count > 0)
				out.write(chunk, 0, count);
		}
	}


	private static void closeQuietly(java.io.Closeable stream)
	{
		try
		{
			stream.close();
		}
		catch (IOException e)
		{
			// nothing more to do with it
		}
	}


	/**
	 * Only static helpers, so no instances.
	 */
	private StreamUtils()
	{
	}

	private static final int DEFAULT_BUFFER_SIZE = 4096;
}
