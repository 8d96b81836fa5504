package com.aldelix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * A logger that writes every entry to a log file and, while echo is on (the default), to the
 * console as well. The file is opened on the first entry and kept open; entries are flushed as
 * they are written.
 * <p>
 * Without a file name the log is named after the class that created the logger (for example
 * RemotePlaybackEngine.log), in the folder given or else in the program's folder .peltanor in the
 * user's home directory. A relative file name is also resolved against that folder.
 */
public class FileAndConsoleLogger extends BaseLogger
{
	/**
	 * Logs to a file named after the creating class in the default log folder, appending.
	 */
	public FileAndConsoleLogger()
	{
		this(getDefaultLogFolder());
	}

	/**
	 * Logs to a file named after the creating class in the given folder, appending.
	 */
	public FileAndConsoleLogger(File folder)
	{
		// The creator's name is taken once, here; a null folder falls back to the default folder.
		this(new File(folder == null ? getDefaultLogFolder() : folder, findCreatorName() + LOG_SUFFIX), true);
	}

	/**
	 * Logs to the given file.
	 * @param append true to add to an existing file, false to start it anew
	 */
	public FileAndConsoleLogger(File file, boolean append)
	{
		// A relative name is resolved against the default log folder, not the working directory.
		if (!file.isAbsolute())
			file = new File(getDefaultLogFolder(), file.getPath());
		_log_file = file.getAbsoluteFile();
		_append = append;
	}

	/**
	 * @return the file this logger writes to.
	 */
	public File getLogFile()
	{
		return _log_file;
	}

	/**
	 * Removes from the start of the log the data that has been collected from it (see
	 * AgentApplication.collectDiagnosticLog), so the log then holds only what was written after.
	 * @param expected_data_length the number of bytes collected; all of the log if it is as long
	 * or longer than the log
	 * @return false if there is no log file
	 */
	public synchronized boolean resetLog(long expected_data_length) throws IOException
	{
		// The writer must be closed before the file is shortened; the next entry reopens it.
		closeWriter();
		if (!_log_file.exists())
			return false;

		RandomAccessFile file = new RandomAccessFile(_log_file, "rw");
		try
		{
			long length = file.length();
			// A negative count, or one at least as long as the log, empties the whole file.
			if (expected_data_length >= length || expected_data_length < 0)
			{
				file.setLength(0);
			}
			else
			{
				// The part written after the collected data moves to the start of the file.
				byte[] buffer = new byte[8192];
				// This copies forward in 8 KB blocks. Reads stay expected_data_length bytes ahead
				// of writes, so nothing is overwritten before it is read, e.g. a 20000-byte log
				// with 15000 collected keeps its last 5000 bytes.
				long read_position = expected_data_length;
				long write_position = 0;
				while (read_position < length)
				{
					file.seek(read_position);
					int count = file.read(buffer, 0, (int) Math.min(buffer.length, length - read_position));
					if (count <= 0)
						break;
					file.seek(write_position);
					file.write(buffer, 0, count);
					read_position += count;
					write_position += count;
				}
				file.setLength(write_position);
			}
		}
		finally
		{
			file.close();
		}
		// The next entry appends to what is left.
		_append = true;
		return true;
	}

	@Override
	protected void write(String entry, boolean echo)
	{
		boolean to_console = echo;
		synchronized (this)
		{
			// After a failed open, this does not retry until closeWriter clears the flag (in
			// resetLog or after a write error).
			if (_writer == null && !_open_failed)
				openWriter();
			if (_writer != null)
			{
				try
				{
					_writer.write(entry);
					_writer.flush();
				}
				catch (IOException e)
				{
					System.err.println("FileAndConsoleLogger - unable to write to " + _log_file + ": " + e);
					// closeWriter also clears _open_failed, so the next entry tries to open the
					// file again.
					closeWriter();
				}
			}
			// Without a file the entries still reach the console.
			if (_writer == null)
				to_console = true;
		}
		// The console is written outside the lock on this logger, so a slow console does not hold
		// up file writes; locking System.out keeps each print and its flush together.
		if (to_console)
		{
			synchronized (System.out)
			{
				System.out.print(entry);
				System.out.flush();
			}
		}
	}

	@Override
	public String toString()
	{
		return "FileAndConsoleLogger[" + _log_file + "]";
	}

	private void openWriter()
	{
		try
		{
			File folder = _log_file.getParentFile();
			// The result of mkdirs is not checked; a failure shows up when the stream cannot be
			// opened.
			if (folder != null && !folder.isDirectory())
				folder.mkdirs();
			_writer = new OutputStreamWriter(new FileOutputStream(_log_file, _append), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			// Reported once; the logger then writes to the console only.
			_open_failed = true;
			System.err.println("FileAndConsoleLogger - unable to open log file " + _log_file + ": " + e);
		}
	}

	private void closeWriter()
	{
		if (_writer != null)
		{
			try
			{
				_writer.close();
			}
			catch (IOException e)
			{
			}
			_writer = null;
		}
		_open_failed = false;
	}

	/**
	 * The folder .peltanor in the user's home directory, where the program keeps its local files
	 * (the same folder as WPTFileUtilities.getPrefsFolder()).
	 */
	static File getDefaultLogFolder()
	{
		return new File(System.getProperty("user.home"), DEFAULT_LOG_FOLDER_NAME);
	}

	/**
	 * @return the simple name of the first class on the stack that is not a logger class.
	 */
	private static String findCreatorName()
	{
		// This skips frames of classes that implement Logger; the first other class, normally the
		// one that called the constructor, names the file.
		String name = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames
			.map(StackWalker.StackFrame::getDeclaringClass)
			.filter(c -> !Logger.class.isAssignableFrom(c))
			.findFirst()
			.map(Class::getSimpleName)
			.orElse(null));
		// An anonymous class has an empty simple name, so it also falls back to debug.log.
		if (name == null || name.length() == 0)
			name = DEFAULT_LOG_NAME;
		return name;
	}

	private static final String DEFAULT_LOG_FOLDER_NAME = ".peltanor";
	private static final String DEFAULT_LOG_NAME = "debug";
	private static final String LOG_SUFFIX = ".log";

	private final File _log_file;
	private boolean _append;
	private Writer _writer = null;
	private boolean _open_failed = false;
}
