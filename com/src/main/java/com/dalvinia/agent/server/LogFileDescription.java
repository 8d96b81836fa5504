package com.dalvinia.agent.server;

import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;

import java.io.Serializable;
import java.util.UUID;

/**
 * Contains meta-data for an agent test results file,.
 */
public class LogFileDescription implements Serializable
{
	/**
	 * 
	 * @param test_name
	 * @param test_id
	 * @param controller_set_id
	 * @param remote_file
	 */
	LogFileDescription(String test_name, UUID test_id, int controller_set_id, FileMetaInfo remote_file)
	{
		_test_name = test_name;
		_test_id = test_id;
		_controller_set_id = controller_set_id;
		// The fields are public and final, and the class is Serializable, so a description can be
		// returned over RMI by getAvailableLogs.
		_remote_file = remote_file;
	}
	
	/** Returns the test description associated with the log file. */
	public String getTestName()
	{
		return _test_name;
	}
	
	/** Returns the generated unique identifier for the test associated with the file results. */
	public UUID getTestId()
	{
		return _test_id;
	}
	
	/** Returns the metric set id used by the controller for the file results. */
	public int getControllerMetricSetId()
	{
		return _controller_set_id;
	}
	
	/** Returns the file path on the agent's computer. */
	public IFilePath getRemoteFileLocation()
	{
		// This returns only the path from the file metadata. readDescription builds that metadata
		// without checksums.
		return _remote_file._path;
	}
	
	/** Test description of the test associated with this log file. */
	public final String _test_name;
	
	/** Test id used for this at the time this log file was created. */
	public final UUID _test_id;
	
	/** The metric set id used by the controller at the time this log was created. */
	public final int _controller_set_id;
	
	/** Metadata for file downloads including its path and a checksum. */
	public final FileMetaInfo _remote_file;
	
	/** version id */
	private static final long serialVersionUID = 995929696392923688L;
}
