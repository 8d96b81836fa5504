/*
 * Holds a log file, the stream that writes to it and an I/O channel handler, all supplied together
 * at construction.
 */
package com.dalvinia.trainer.playback;

import com.dalvinia.net.io.IOChannelHandler;

import java.io.File;
import java.io.OutputStream;

class TxnLogFile
{
	public TxnLogFile(File logFile, OutputStream os, IOChannelHandler handler)
	{
		_log_file = logFile;
		_output_stream = os;
		_io_channel_handler = handler;
	}
	
	File _log_file = null;
	OutputStream _output_stream = null;
	IOChannelHandler _io_channel_handler = null;

}
