package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.LongBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.Properties;

/**
 * Reads a whole channel into a character buffer, decoding it with the cache's shared decoder, then
 * hands the text to the pattern parsers.
 */
public abstract class LinuxStatChannelSource<C extends ReadableByteChannel>
extends ContentCounterParser
implements LinuxStatSource
{
	public LinuxStatChannelSource(IoDecoderCache ioCache, Properties properties)
	{
		// The empty key prefix means this source's own properties are read without a prefix.
		super("",properties);

		String filename = properties.getProperty(FILENAME_KEY);
		if (filename != null)
		{
			_file = new File(ioCache._working_directory,filename);
		}
		else
		{
			_file = null;
		}

		_cache = ioCache;
		// Decoder and transfer buffer come from the cache, so all sources built on one cache share
		// them and must not be used concurrently.
		_decoder = _cache.getContentDecoder();
		_transfer_buffer = _cache.getTransferBuffer();
	}


	/**
	 * The copy shares file, cache, decoder, buffer and any open channel with the original.
	 */
	protected LinuxStatChannelSource(LinuxStatChannelSource<C> rhsStat)
	{
		super(rhsStat);
		this._file = rhsStat._file;
		this._cache = rhsStat._cache;
		this._decoder = rhsStat._decoder;
		this._transfer_buffer = rhsStat._transfer_buffer;
		this._channel = rhsStat._channel;
	}


	protected final void decodeTransferBuffer()
		throws CharacterCodingException
	{
		decodeTransferBuffer(false);
	}


	/**
	 * assumeEnd must be true only for the last call, after the channel reported end of stream.
	 */
	private void decodeTransferBuffer(boolean assumeEnd)
		throws CharacterCodingException
	{
		CoderResult decodeResult;
		//    flip it so the decoder knows what it's reading
		_transfer_buffer.flip();
		//	overflow grows the content buffer, but underflow is normal
		//	(may not consume transfer buffer entirely)
		do
		{
			decodeResult = _decoder.decode(_transfer_buffer,_content,assumeEnd);
			handleResult(decodeResult);
		}
		while (!decodeResult.isUnderflow());

		// Compact keeps any bytes of a partial multi-byte character for the next read.
		_transfer_buffer.compact();
	}


	private void handleResult(CoderResult result)
		throws CharacterCodingException
	{
		//	Overflow grows the content buffer, errors are thrown, underflow is normal
		if (result.isOverflow())
			_content = _cache.increaseContentBufferCapacity();
		else if (result.isError())
			result.throwException();
	}


	/**
	 * Flush must follow the final decode with assumeEnd set; the flip then leaves the content
	 * ready to be read from the start.
	 */
	protected void finishDecode()
		throws CharacterCodingException
	{
		//	Final parts of buffer
		CoderResult conditionResult;
		decodeTransferBuffer(true);
		do
		{
			conditionResult = _decoder.flush(_content);
			handleResult(conditionResult);
		}
		while (!conditionResult.isUnderflow());
		_content.flip();
	}
	
	
	/**
	 * Reads until read() returns -1; the channel is always closed, even after a failure.
	 */
	protected void processAndCloseChannel()
		throws IOException
	{
		IOException caught = null;
		try
		{
			//	Copy file to buffer
			while (_channel.read(_transfer_buffer) >= 0)
			{
				decodeTransferBuffer();
			}
			finishDecode();
		}
		//	Keep the failure so that it is rethrown after closing
		catch (IOException ioe)
		{
			caught = ioe;
		}
		//	Next, try to close the channel
		finally
		{
			closeChannel(caught);
		}
	}


	/**
	 * A failure passed in wins over one from close; the channel is cleared even when close fails,
	 * so this must not be called again until it is reopened.
	 */
	protected void closeChannel(IOException caught)
		throws IOException
	{
		try
		{
			_channel.close();
		}
		catch (IOException ioe)
		{
			if (caught == null)
				caught = ioe;
		}
		finally
		{
			//	No use trying to close a channel twice
			_channel = null;
		}
		
		if (caught != null)
			throw caught;
	}


	protected abstract void loadDataIntoContent(boolean pruneMode)
		throws IOException;


	public void storeCounterValues(LongBuffer counterValues)
		throws PerformanceMonitorException
	{
		// Inactive sources perform no I/O and store nothing.
		if (!isActive())
			return;

		//	I/O is performed by subclass
		_content = _cache.getFreshContentBuffer();
		// The buffers are reset before each load, and the decoder after, so no state carries over
		// between samples.
		_transfer_buffer.clear();
		
		try
		{
			loadDataIntoContent(false);
			process(_content,counterValues);
		}
		catch (IOException ioe)
		{
			throw new PerformanceMonitorException(ioe);
		}
		finally
		{
			_content = null;
			_decoder.reset();
		}
	}

	/**
	 * Unlike storeCounterValues, this runs even when the source is inactive.
	 */
	public boolean pruneMissingCounters()
		throws PerformanceMonitorException
	{
		//	I/O is performed by subclass
		_content = _cache.getFreshContentBuffer();
		_transfer_buffer.clear();

		try
		{
			loadDataIntoContent(true);
			return pruneMissingPatterns(_content);
		}
		catch (IOException ioe)
		{
			throw new PerformanceMonitorException(ioe);
		}
		finally
		{
			_content = null;
			_decoder.reset();
		}
	}
	

	//	Resolved against the cache's working directory from the "File" key, or null
	protected final File _file;
	/**
	 * Set by the subclass before processAndCloseChannel and reset to null on close.
	 */
	protected C _channel = null;

	protected final ByteBuffer _transfer_buffer;
	
	private final CharsetDecoder _decoder;
	private CharBuffer _content = null;
	
	//	All these parameters are controlled by this cache
	private final IoDecoderCache _cache;

	public static final String FILENAME_KEY = "File";
}
