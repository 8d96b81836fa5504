package com.dalvinia.agent.server;

import com.aldelix.io.MeteredInputStream;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.Debug;
import com.aldelix.util.Error;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.MonitorConfiguration;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.collection.SampleIdWrapper;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.RecordErrorEvent;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.servers.ServerMonitorType;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Utils;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Merges one agent log file into a LoadtestResult. Files tied to a known test and set use parse().
 * Manual files use initializeManualTestSettings, then createDefinition, then
 * mergeManualTestResults. Every access to the test results is made under the MetricStorageService
 * modification lock.
 */
public class AgentLogParser
{
	/**
	 * Constructs a new log file parser for the given file and test results.
	 * 
	 * @param file
	 * @param test_result
	 */
	public AgentLogParser(File file, LoadtestResult test_result)
	{
		if(file==null | test_result==null)
		{
			throw new NullPointerException();
		}
		_file= file;
		_test_result = test_result;
	}
	
	/**
	 * @return The total number of bytes read from the input file.
	 */
	public long getBytesRead()
	{
		long total = _bytes_read;
		if(_binary_input!=null)
		{
			// While the stream is open the count is live. After closeStream it comes from the
			// snapshot saved in _bytes_read.
			total = _binary_input.getBytesRead();
		}
		return total;
	}
	
	/**
	 * @return The number of readable samples
	 */
	public int getSamplesRead()
	{
		return _samples_read;
	}
	
	/**
	 * @return The number of new samples added to the test results.
	 */
	public int getSamplesAdded()
	{
		return _samples_added;
	}
	
	/**
	 * @return The number of readable errors
	 */
	public int getErrorsRead()
	{
		return _errors_read;
	}
	
	/**
	 * @return The number of new errors added to the test results.
	 */
	public int getErrorsAdded()
	{
		return _errors_added;
	}
	
	/**
	 * @return The file the data comes from.
	 */
	public File getFile()
	{
		return _file;
	}
	
	/**
	 * Open a read stream to the file.
	 * 
	 * @throws IOException
	 */
	private void openInputStream() throws IOException
	{
		FileInputStream input = new FileInputStream(_file);
		BufferedInputStream buffered_input = new BufferedInputStream(input, AgentCacheFile.SUGGESTED_BUFFER_SIZE);
		_binary_input = new MeteredInputStream(buffered_input);
		
		//Check if the data is in a format we recognize by looking for an expected version code in the first byte.
		_logfile_version = (byte) _binary_input.read();
		// An empty file reads as -1, which matches no version and throws LogFileFormatException.
		switch(_logfile_version)
		{
		//Oldest recognized formats
		case AgentCacheFile.LOG_FILE_FORMAT_SERIALIZED_V1:
		case AgentCacheFile.LOG_FILE_FORMAT_SERIALIZED_V2:
		//Current format
		case AgentCacheFile.LOG_FILE_FORMAT_SERIALIZED_V3:
			//Read in common information about the test and metric set.
			_object_input = new ObjectInputStream(_binary_input);
			break;
		default:
			throw new LogFileFormatException("Unrecognized file format");
		}
	}
	
	/**
	 * Read the data samples from the input data file.
	 * 
	 * @throws IOException
	 */
	public void parse() throws IOException
	{
		boolean no_exceptions = false;
		try
		{
			openInputStream();
			readHeaders();
		
			//Now read in sample data
			mergeEvents();
			// Set only when the whole merge ran. A failure while closing is then rethrown;
			// otherwise it is only logged, so it cannot hide the original exception.
			no_exceptions = true;
		} catch (ClassNotFoundException ex)
		{
			throw new LogFileFormatException("Unusable reference in log file", ex);
		} finally
		{
			closeStream(no_exceptions);
		
			if(AgentCacheFile.DEBUG_FILE_PARSE)
			{
				Debug.log.out(generateStatusMessage());
			}
		}
		
		//Mark this metric set as completely added to the test data.
		synchronized(MetricStorageService.getModificationLock())
		{
			// This is also reached for a file with no terminator, because mergeEvents treats end
			// of file as a normal finish.
			_server_definition.setMergeCompleted(Boolean.TRUE);
		}
	}
	
	/** Parses and initializes metric definitions from a set of headers in a file in the same format expected for manual collection. */
	private void loadManualLogHeaders() throws IOException
	{
		try
		{
			openInputStream();
			// A manual log must carry MANUAL_TEST_ID, or LogFileFormatException is thrown.
			readTestDescriptionHeaders(IServerMonitorAgent.MANUAL_TEST_ID);
			readManualConfiguration();
		} catch (ClassCastException ex)
		{
			throw new LogFileFormatException("Invalid entry in log file", ex);
		}  catch (ClassNotFoundException ex)
		{
			throw new LogFileFormatException("Unusable reference in log file", ex);
		}
		//Does not close file unless an exception occurs.
	}
	
	/**
	 * Initialize a metric definition from pre-collected settings.
	 * 
	 * @throws IOException
	 */
	public void initializeManualTestSettings() throws IOException
	{
		try
		{
			loadManualLogHeaders();
		} catch (IOException ex)
		{
			// The stream is closed only on failure. On success it stays open so
			// mergeManualTestResults can go on reading the events after the headers.
			closeStream(false);
			throw ex;
		}
	}
	
	/** Prepare to close file after logging any errors. */
	public void closeStream(boolean no_exceptions) throws IOException
	{
		try
		{
			// Closing the object stream closes the metered stream under it. The metered stream is
			// closed directly only when the version check failed before the object stream was
			// built.
			InputStream close_target = _object_input;
			if(close_target==null)
			{
				close_target = _binary_input;
			}
			if(close_target!=null)
			{
				close_target.close();
			}
		} catch (IOException ex)
		{
			if(no_exceptions)
			{
				throw ex;
			} else
			{
				Debug.log.out("AgentLogParser.closeStream() - unable to close stream", ex);
			}
		} finally
		{
			if(_binary_input!=null)
			{
				// The byte count is saved before the references are dropped, so getBytesRead keeps
				// reporting after close.
				_bytes_read=_binary_input.getBytesRead();
				_binary_input=null;
				_object_input=null;
			}
		}
	}
	
	/** Merges any samples in the log file for a manual test and ensures the associated metric set is marked as complete. */
	public void mergeManualTestResults() throws IOException
	{
		boolean no_exceptions = false;
		try
		{
			// Requires initializeManualTestSettings and createDefinition first, so that the stream
			// is open and _server_definition is set.
			mergeEvents();
		} catch (ClassCastException ex)
		{
			throw new LogFileFormatException("Invalid entry in log file", ex);
		} catch (ClassNotFoundException ex)
		{
			throw new LogFileFormatException("Unusable reference in log file", ex);
		} finally
		{
			closeStream(no_exceptions);
		}
		
		//Mark this metric set as completely added to the test data.
		synchronized(MetricStorageService.getModificationLock())
		{
			_server_definition.setMergeCompleted(Boolean.TRUE);
		}
	}
	
	/** Parses the test name and expected testId from the input stream. */
	private void readTestDescriptionHeaders(final UUID expected_test_id) throws IOException, ClassNotFoundException, ClassCastException
	{
		_test_name = (String) _object_input.readObject();	
		//Check that this file contains results for the test we are adding it to.
		if(!expected_test_id.equals(_object_input.readObject()))
		{
			throw new LogFileFormatException("File contains data for different test");
		}
	}
	
	/** Reads only the configuration headers from a input file in the format used for manual test results. */
	private void readManualConfiguration() throws IOException, ClassNotFoundException, ClassCastException
	{
		//The set id
		_object_input.readInt();
		//Accept older log files, but there is no way to restore this set.
		if(_logfile_version==AgentCacheFile.LOG_FILE_FORMAT_SERIALIZED_V2)
		{
			_object_input.readObject();
		}
		_monitor_config = (MonitorConfiguration) _object_input.readObject();
		if(_monitor_config==null)
		{
			throw new LogFileFormatException("Missing configuration header in log file");
		}
		// This is -1 when CURRENT_TIME is not among the counters; sample timestamps are then never
		// adjusted.
		_elapsed_time_index = _monitor_config.getCounters().indexOf(PredefinedCounterDescriptor.CURRENT_TIME);			
		_log_start_date = (Date) _object_input.readObject();
		synchronized(MetricStorageService.getModificationLock())
		{
			// Offset is test start minus agent log start. For example, test start 10,000,500 ms
			// and log start 10,000,000 ms give 500.
			_time_adjustment_ms = _test_result.getStartTime() - _log_start_date.getTime();
		}
		//Restore sub-interval start times by adjusting initial timestamps
		_time_adjustment_ms = _time_adjustment_ms - (_time_adjustment_ms % _monitor_config.getSamplingInterval().toMilliSeconds());
	}
	
	/**
	 * Create a metric definition based on pre-collected settings.
	 */
	public void createDefinition(String set_name, int set_id)
	{
		// Requires initializeManualTestSettings to have read the configuration first.
		if(_monitor_config==null)
		{
			throw new IllegalStateException("Monitor configuration not initialized");
		}
		
		//Form a metric definition from the saved configuration information.
		_server_definition = new ServerMetricDefinition(set_id, set_name, ServerMonitorType.WP_ADVANCED);
		for(CounterDescriptor cd : _monitor_config.getCounters())
		{
			_server_definition.addDefinition(cd.getMetricDefinition());
		}
		
		//Add the metric definition to the test
		synchronized(MetricStorageService.getModificationLock())
		{
			// The set is registered and its storage prepared under the lock, so mergeSample can
			// find it by id.
			_test_result.getDefinition().getServerDefinition().getServerMetricDefinitions().add(_server_definition);
			_test_result.getMetricSetMap().prepareSets(_server_definition);
		}
	}
	
	/**
	 * 
	 * @return The time adjustment to be applied to timestamps found in the log file.
	 */
	public Duration getLogLeadTime()
	{
		return Duration.millisecondsToDuration(_time_adjustment_ms);
	}
	
	/**
	 * Set time adjustment (positive or negative) to be applied to timestamps in the log file.
	 * 
	 * @param lead_time
	 */
	public void setLogLeadTime(final Duration lead_time)
	{
		// This replaces any offset computed from the headers. A positive value moves log
		// timestamps earlier.
		_time_adjustment_ms = lead_time.toMilliSeconds();
	}
	
	public String getServerName()
	{
		// Throws NullPointerException until the configuration header has been read.
		return _monitor_config.getHostName();
	}
	
	/**
	 * 
	 * @return The metric definition described by the files headers.
	 */
	public ServerMetricDefinition getDefinition()
	{
		return _server_definition;
	}
	
	/**
	 * 
	 * @return The date and time this log file was started.
	 */
	public Date getLogStartTime()
	{
		return _log_start_date;
	}
	
	/**
	 * 
	 * @return The test name associated with this log file.
	 */
	public String getTestName()
	{
		return _test_name;
	}
	
	/**
	 * Read the test and configuration headers and check them against the test results.
	 * 
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readHeaders() throws IOException, ClassNotFoundException
	{
		try
		{
			readTestDescriptionHeaders(_test_result.getTestId());
			int set_id = _object_input.readInt();
			if(_logfile_version==AgentCacheFile.LOG_FILE_FORMAT_SERIALIZED_V2)
			{
				_object_input.readObject();
			}
			synchronized(MetricStorageService.getModificationLock())
			{
				try
				{
					// Any RuntimeException from the lookup or the cast, such as an unknown set id,
					// becomes a format exception naming the id.
					_server_definition = (ServerMetricDefinition) _test_result.getDefinition().findDefinition(set_id);
					_elapsed_time_index = _server_definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
				} catch (RuntimeException ex)
				{
					throw new LogFileFormatException("Test results specified for invalid set "+set_id, ex);
				}
			}
			_monitor_config = (MonitorConfiguration) _object_input.readObject();
			if(_monitor_config==null)
			{
				throw new LogFileFormatException("Missing configuration header in log file");
			}
			List monitor_metrics = _monitor_config.getDefinitions().getDefinitionList();
			// List.equals is order-sensitive. The collected metrics must match the set in the same
			// order, because sample values are looked up by index.
			if(!_server_definition.getDefinitionList().equals(monitor_metrics))
			{
				throw new LogFileFormatException("Metrics collected differ from configured set: "+monitor_metrics);
			}
			// No clock offset is computed on this path, so timestamps are used unchanged unless
			// setLogLeadTime was called.
			_log_start_date = (Date) _object_input.readObject();
		} catch (ClassCastException ex)
		{
			throw new LogFileFormatException("Invalid header in log file", ex);
		}
	}

	/**
	 * Read samples and errors from the log file and merge them into the test results until the end marker is found.
	 * 
	 * @throws IOException
	 */
	private void mergeEvents() throws IOException, ClassNotFoundException
	{
		try
		{
			while(true)
			{
				final Object data =  _object_input.readUnshared();
				//Try to determine the entry type.
				boolean finished=false;
				// equals is called on the constant, so a null entry does not throw here; it is
				// rejected as an invalid event type.
				if(AgentCacheFile.LOG_TERMINATOR.equals(data))
				{
					//Test was stopped while agent was online.
					finished = true;
				} else if(data instanceof SampleIdWrapper)
				{
					finished = mergeSample((SampleIdWrapper) data);
				} else if(data instanceof Error)
				{
					finished = mergeError((Error) data);
				} else
				{
					throw new LogFileFormatException("Invalid event type in log file: "+Utils.lookupClass(data));
				}
				if(finished)
				{
					break;
				}
			}
		} catch (EOFException ex)
		{
			// A log cut short, for example by an agent stopping before finish, ends the merge
			// normally and keeps everything already merged.
			Debug.log.out("AgentCacheFile.readEvents() - returning from incomplete log file", ex);
		}
	}
	
	/**
	 * Adjust an error for use in this results collection and add it to the test data.
	 * 
	 * @param err
	 * @return Whether the time is adjusted to be after the end of the test results.
	 */
	private boolean mergeError(Error err) throws LogFileFormatException
	{
		//Adjust test time to use same clock as the rest of the test.
		final long err_time = err.getTime();
		// A zero offset skips both the adjustment and the before-start check.
		if(_time_adjustment_ms != 0)
		{
			final long adj_err_time = err_time - _time_adjustment_ms;
			if(adj_err_time<0)
			{
				// Errors that fall before the test start are dropped, but reading continues.
				return false;
			}
			err.setTime(adj_err_time);
		}
		//Add correct metric set id if not specified.
		if(err instanceof PlaybackError)
		{
			PlaybackError play_err = (PlaybackError) err;
			if(play_err.getMetricSetId()==-1)
			{
				play_err.setMetricSetId(_server_definition.getSetId());
			}
		}
		synchronized(MetricStorageService.getModificationLock())
		{
			if(err.getTime() > _test_result.getDuration())
			{
				// The first error past the test duration ends the whole merge, and later entries
				// are never read.
				return true;
			} else
			{
				_errors_read++;
				//Error is already in set
				if(_test_result.getErrors().contains(err))
				{
					// Errors already present, by equals, count as read but are not added again, so
					// re-merging the same file adds nothing.
					return false;
				}
				//Add error to test results if it occurred during the test
				boolean added = RecordErrorEvent.recordError(_test_result, err);
				if(added)
				{
					_errors_added++;
				}
			}
		}
		return false;
	}
	
	/**
	 * Adjust data for use in this results collection and add it to the test data.
	 * 
	 * @param wrapper
	 * @return Whether the time is adjusted to be after the end of the test results. 
	 */
	private boolean mergeSample(SampleIdWrapper wrapper) throws LogFileFormatException
	{
		// Validate that the file corresponds to the results for this test and always contains the correct metric set id.
		int metric_set_id = wrapper.getMetricSetId();
		// -1 is NO_TEST_METRIC_SET_ID and means the sample did not name a set.
		if(metric_set_id == -1)
		{
			// Use correct metric set id
			metric_set_id = _server_definition.getSetId();
		} else
		{
			//Check for mismatch due to incorrect input
			if(metric_set_id!=_server_definition.getSetId())
			{
				throw new LogFileFormatException("Cached samples contain metric for unexpected set id "+metric_set_id);
			}
		}
		ISample sample = wrapper.getSample();
		if(sample==null)
		{
			// Wrappers without a sample are skipped and not counted.
			return false;
		} else
		{
			synchronized(MetricStorageService.getModificationLock())
			{
				// Adjust test time if needed to synchronize agent time and server time.
				if(_elapsed_time_index >= 0)
				{
					Object elapsed_time = sample.getMetric(_elapsed_time_index);
					// A sample whose time metric is not a Number skips the time checks and is
					// added as it is.
					if(elapsed_time instanceof Number)
					{
						long currentMillis = ((Number) elapsed_time).longValue();
						//Adjust timestamp for agent computer clock variance.
						if(_time_adjustment_ms!=0)
						{
							currentMillis = currentMillis - _time_adjustment_ms;
							if(currentMillis < 0)
							{
								//Adjusted sample time occurred before test start time.
								return false;
							}
							sample.setMetric(_elapsed_time_index, (Long) currentMillis);
						}
						//A sample after the end of the test finishes the merge.
						if(currentMillis > _test_result.getDuration())
						{
							// The first sample past the test duration ends the merge.
							return true;
						}
					}
				}
				// Samples dropped for falling before the start or after the end are not counted as
				// read.
				_samples_read++;
				// Add sample to the correct set of data
				if(_test_result.getMetricSetMap().getSet(metric_set_id).addSample(sample))
				{
					_samples_added++;
				}
				return false;
			}
		}
	}
	
	/**
	 * Generate a status message including an estimate of the percent completed.
	 * @return
	 */
	public String generateStatusMessage()
	{
		StringBuilder message = new StringBuilder(500);
		message.append(TextFactory.getText("AgentLogParser.status_samples", new Object[] {Integer.valueOf(_samples_added), Integer.valueOf(_samples_read)})).append('\n');
		message.append(TextFactory.getText("AgentLogParser.status_errors", new Object[] {Integer.valueOf(_errors_added), Integer.valueOf(_errors_read)})).append('\n');
		long bytes_read = getBytesRead();
		long total_bytes = _file.length();
		// Double division means an empty file gives NaN rather than throwing.
		message.append(TextFactory.getText("AgentLogParser.status_data", new Object[] {_file, Long.valueOf(bytes_read), Long.valueOf(total_bytes), Double.valueOf((double) bytes_read/total_bytes)}));
		return message.toString();
	}
	
	/** Number of samples read from this agent. */
	private int _samples_read=0;
	
	/** Number of errors read from this agent. */
	private int _errors_read=0;

	/** Number of samples actually added to the test results for this agent. */
	private int _samples_added=0;
	
	/** Number of errors actually added to the test results for this agent. */
	private int _errors_added=0;

	/** Bytes of data read from input file that correspond to sample or event data. */
	private long _bytes_read=0;
	
	/** Input stream to read collected data from file. */
	private MeteredInputStream _binary_input=null;
	
	/** Object stream to read collected data from file. */
	private ObjectInputStream _object_input=null;
	
	/** The input file to read results from. */
	private final File _file;
	
	/** Compiled results for the test in progress. */
	private final LoadtestResult _test_result;
	
	/** Reference to sample definition that describes metrics collected during the test. */
	private ServerMetricDefinition _server_definition=null;
	
	/** Index of the current test time metric. */
	private int _elapsed_time_index=-1;

	/** Offset between the agent and server clocks (in milliseconds). */
	private long _time_adjustment_ms=0;
	
	/** Time log file was started on the agent node. */
	private Date _log_start_date = null;

	/** Settings used by the agent when collecting the data. */
	private MonitorConfiguration _monitor_config = null;
	
	/** Test name used on the remote node. */
	private String _test_name = null;
	
	/** Version of the log file used for this data */
	private byte _logfile_version;
}
