package com.dalvinia.agent.server;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.MonitorConfiguration;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.util.FileUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamConstants;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

/**
 * Utility class for creating a log files containing agent test results.
 */
public class AgentCacheFile
{
	public static boolean DEBUG_FILE_PARSE = DebugProperties.getDebugState("AgentCacheFile.parse");
	
	/**
	 * Creates a Data File to store the client or last agent's test results. 
	 * 
	 * @param test_name		A short description of the test to be started.
	 * @param test_id		The unique id for this test.
	 * @param controller_set_id	The metric set id used by the controller for this test.
	 * @param config		The current monitor configuration settings to be used for the test.
	 * @throws IOException
	 */
	AgentCacheFile(final String test_name, final UUID test_id, final int controller_set_id, final MonitorConfiguration config) throws IOException
	{
		// Creating the directory first lets the new file be opened in a logging directory that
		// does not yet exist. The unique name keeps an earlier log with the same test name from
		// being overwritten.
		File destination = suggestDestination(test_name, true);
		_output = openOutputStream(destination);
		
		//Write out the test and configuration headers
		writeHeaders(test_name, test_id, controller_set_id, config);
		
		// This is logged only after the headers are written, so an IOException while writing them
		// skips the message.
		Debug.log.out(TextFactory.getText("console.ServerAgent.logging_started", new Object[] {test_name, destination}));
	}

	/**
	 * Record a metric sample or error in the log file.
	 * 
	 * @param event
	 * @throws IOException
	 */
	public void recordEvent(final Object event) throws IOException
	{
		// writeUnshared always writes a fresh copy instead of a back-reference, so an object the
		// caller reuses and changes is recorded with its current values. AgentLogParser reads
		// these entries with readUnshared.
		_output.writeUnshared(event);
		finishedSegment();
	}

	/**
	 * Write an end of test marker and close the file.
	 * 
	 * @throws IOException 
	 */
	public void finish() throws IOException
	{
		// The terminator must come before close. Without it the parser reaches end of file, logs
		// the file as incomplete and keeps only what it read.
		_output.writeUnshared(LOG_TERMINATOR);
		_output.close();
		_closed=true;
	}
	
	/**
	 * Make sure the log file is closed.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		// The flag stops finalize from writing a second terminator after finish was called
		// explicitly.
		if(!_closed)
		{
			finish();
		}
		super.finalize();
	}

	/* ***************************************************************
	 * Utility methods used for creating and parsing data files.
	 */
	
	/** Sentry object used to mark the end of a test log file. */
	static final Object LOG_TERMINATOR = "Collection Stopped";
	
	/** Size of internal buffers used while parsing data (in bytes). */
	static final int SUGGESTED_BUFFER_SIZE = 4096;
	
	/* Supported values of the first byte indicating the format of the file to follow. */
	static final byte LOG_FILE_FORMAT_SERIALIZED_V1 = 1;
	/**
	 * V2 files carry one extra object after the set id, which both AgentLogParser readers discard.
	 * Any new version must also be added to the version switches in readDescription and
	 * AgentLogParser.openInputStream.
	 */
	static final byte LOG_FILE_FORMAT_SERIALIZED_V2 = 2;
	static final byte LOG_FILE_FORMAT_SERIALIZED_V3 = 3;
	private static final byte LOG_FILE_FORMAT_DEFAULT_VERSION = LOG_FILE_FORMAT_SERIALIZED_V3;
	
	/**
	 * Find an unused file name to store the client data in.
	 * 
	 * @param test_name
	 * @param for_writing	Whether to create the logging directory if it does not exist.
	 * @return
	 * @throws IOException
	 */
	private static File suggestDestination(final String test_name, final boolean for_writing) throws IOException
	{
		File dir = ServerMonitorAgent.getAgentLoggingPath().getFile();
		if(for_writing)
		{
			if(!dir.exists())
			{
				dir.mkdirs();
			}
		}
		File destination = new File(dir, FileUtilities.createUniqueFileName(test_name, DEFAULT_LOG_FILE_NAME_SUFFIX, new File[] {dir}));
		
		return destination;
	}
	
	/** Output file extension used when saving serialized agent data. */
	public static final String DEFAULT_LOG_FILE_NAME_SUFFIX = ".dat";

	/**
	 * Opens an object stream to the file after writing the format version byte.
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	private static ObjectOutputStream openOutputStream(File file) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(file);
		OutputStream output = new BufferedOutputStream(fos, SUGGESTED_BUFFER_SIZE);
		// The version byte is written raw before the ObjectOutputStream exists, because that
		// stream writes its own header when it is constructed. Readers must take this single byte
		// off before wrapping their stream.
		output.write(LOG_FILE_FORMAT_DEFAULT_VERSION);
		ObjectOutputStream objout = new ObjectOutputStream(output);
		// useProtocolVersion must be called before any object is written, or it throws
		// IllegalStateException.
		objout.useProtocolVersion(ObjectStreamConstants.PROTOCOL_VERSION_2);
		return objout;
	}

	/**
	 * Write the test and configuration headers to the log file.
	 * 
	 * @param test_name
	 * @param test_id
	 * @param controller_set_id
	 * @param config
	 * @throws IOException
	 */
	private void writeHeaders(final String test_name, final UUID test_id, final int controller_set_id, final MonitorConfiguration config) throws IOException
	{
		// Readers depend on this order: name, id, int set id, configuration, start date.
		// readDescription reads only the first three.
		_output.writeObject(test_name);
		_output.writeObject(test_id);
		_output.writeInt(controller_set_id);
		_output.writeObject(config);
		// This is the agent's clock at the start of the log. The manual merge subtracts it from
		// the test start time to find the clock offset.
		_output.writeObject(new Date());
		finishedSegment();
	}
	
	/**
	 * Process any needed state changes so system  can resume writing data as if this were the first entry in the log file.
	 * 
	 * @throws IOException
	 */
	private void finishedSegment() throws IOException
	{
		//Resume logging with a clean slate in case the client's set definition is included in this data.
		_output.reset();
		// Flushing after every segment pushes data through the buffered stream. Events already
		// recorded survive even if finish is never reached.
		_output.flush();
	}
	
	/** Stream to write collected metric serialized data to file. */
	private final ObjectOutputStream _output;
	
	/**
	 * volatile because finalize runs on the finalizer thread, not on the thread that called
	 * finish.
	 */
	private volatile boolean _closed=false;

	/* ***************************************************************
	 * Methods used when parsing agent log files for merging into test results
	 */

	/**
	 * Creates a description of the log file at the given path.
	 * 
	 * @param path
	 * @return The description, or null if the file is not a recognized log file.
	 */
	public static LogFileDescription readDescription(SimpleFilePath path) throws IOException
	{
		File file = path.getFile();
		FileInputStream input = new FileInputStream(file);
		BufferedInputStream buffered_input = new BufferedInputStream(input, 1024);
		String test_name = null;
		UUID test_id = null;
		int controller_set_id = Integer.MIN_VALUE;
		
		//Check if the data is in a format we recognize by looking for an expected version code in the first byte.
		final byte version_code = (byte) buffered_input.read();
		// read() returns -1 for an empty file, and the byte cast keeps it at -1. That matches no
		// case, so the file is rejected.
		switch(version_code)
		{
		//Oldest Recognized formats
		case LOG_FILE_FORMAT_SERIALIZED_V1:
		case LOG_FILE_FORMAT_SERIALIZED_V2:
		//Current format
		case LOG_FILE_FORMAT_SERIALIZED_V3:
			//Read in common information about the test and metric set.
			ObjectInputStream object_input = new ObjectInputStream(buffered_input);
			try
			{
				test_name = (String) object_input.readObject();	
				test_id = (UUID) object_input.readObject();
				controller_set_id = object_input.readInt();
				// Only the first three header fields are needed for a description. Checksums are
				// not computed here.
				return new LogFileDescription(test_name, test_id, controller_set_id, FileMetaInfo.createWithoutChecksums(path));
			} catch (ClassNotFoundException ex)
			{
				if(DEBUG_FILE_PARSE)
				{
					Debug.log.out("AgentCacheFile.readDescription(): ignoring unparseable file " + file, ex);
				}
				// A missing class or an unexpected header type means the file is not one of these
				// logs. null is returned instead of an exception; I/O errors still propagate.
				return null;
			} catch (ClassCastException ex)
			{
				if(DEBUG_FILE_PARSE)
				{
					Debug.log.out("AgentCacheFile.readDescription(): ignoring unparseable file " + file, ex);
				}
				return null;
			} finally
			{
				// Closing the object stream also closes the buffered and file streams beneath it.
				object_input.close();
			}
		default:
			// Unknown version codes are always logged, unlike the parse failures above, which are
			// logged only when DEBUG_FILE_PARSE is on.
			Debug.log.out("AgentCacheFile - Rejected a log file "+path.toString()+"due to version code.");
			buffered_input.close();
			break;
		}
		return null;
	}
}
