/*
 * Streams a server's response to the browser as its bytes arrive, rather than after the whole
 * response is read. A listener attached to each server connection's response parser appends the
 * status line, header block and body bytes to _incoming_response_buffer. fillOutputBuffer drains
 * that buffer into the channel, and _current_index marks the first unsent byte. The buffer is
 * cleared once it is fully drained. A response completes only after sendResponse or insertResponse
 * marks it fully buffered and every byte has been written. For 401 responses the header block is
 * rebuilt with a proxy-support header.
 */
package com.dalvinia.net.http.io;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.parsing.ParserListener;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.charset.Charset;

public class StreamingBrowserConnectionHandler extends BrowserConnectionHandler
{

	public StreamingBrowserConnectionHandler(IOChannelRunner channel_runner, ChannelConnection connection)
	{
		super(channel_runner, connection);
	}

	public int getInterestOps()
	{
		// Write interest is requested only while unsent bytes remain, otherwise the handler waits
		// to read.
		if (haveDataToWrite()) return SelectionKey.OP_WRITE;
		return SelectionKey.OP_READ;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.io.BrowserConnectionHandler#haveDataToWrite()
	 */
	@Override
	protected boolean haveDataToWrite()
	{
		return _incoming_response_buffer.getDataLength() > _current_index;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.io.BrowserConnectionHandler#haveResponseToWrite()
	 */
	@Override
	protected boolean haveResponseToWrite()
	{
		return haveDataToWrite();
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.io.BrowserConnectionHandler#startResponse()
	 */
	@Override
	protected void startResponse()
	{
		_response_started = true;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.io.BrowserConnectionHandler#responseInProgress()
	 */
	@Override
	protected boolean responseInProgress()
	{
		return _response_started;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.io.BrowserConnectionHandler#handleOutputComplete()
	 */
	@Override
	protected void handleOutputComplete()
	{
		// Completion waits until the whole response has been buffered, not just until the buffer
		// is empty.
		if (_response_fully_buffered) responseCompleted();
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.io.BrowserConnectionHandler#fillOutputBuffer(java.nio.ByteBuffer)
	 */
	@Override
	public int fillOutputBuffer(ByteBuffer buffer)
	{
		int requested_length = buffer.remaining();
		// Copies the smaller of free space and unsent bytes: with 100 buffered, index 40 and room
		// for 50, 50 bytes move and the index becomes 90; the next call moves 10 and reaches 100.
		int available_length = _incoming_response_buffer.getDataLength() - _current_index;
		int amount;
		if (available_length < requested_length)
		{
			amount = available_length;
		}
		else
		{
			amount = requested_length;
		}
		// Nothing left to send and the response fully buffered means the response is finished.
		if (amount == 0 && _response_fully_buffered)
		{
			responseCompleted();
			return 0;
		}
		buffer.put(_incoming_response_buffer.peekByteArray(), _current_index, amount);
		if (_debug_write_data) Debug.log.out("StreamingBrowserConnectionHandler.fillOutputBuffer() " + _channel_handler.toString() + " - moved " + amount + " bytes to outgoing buffer.");
		_current_index += amount;
		// Once everything is sent, the index and buffer are reset so the next bytes start again at
		// offset 0.
		if (_current_index == _incoming_response_buffer.getDataLength())
		{
			_current_index = 0;
			_incoming_response_buffer.clear();
		}
		return amount;
	}
	
	@Override
	protected void responseCompleted()
	{
		super.responseCompleted();
		// Flags reset so the next response on this connection starts fresh.
		_response_started = false;
		_response_fully_buffered = false;
	}
	
	/**
	 * Registers with a server connection's response parser once it opens, and unregisters when it
	 * closes.
	 */
	private class StreamingListener implements ConnectionListener, ParserListener
	{
		@Override
		public void connectionInitiated(ChannelConnectionHandler connection)
		{
			// do nothing
		}

		@Override
		public void connectionOpened(ChannelConnectionHandler connection)
		{
			((ServerConnectionHandler) connection).addResponseParserListener(this);
		}

		@Override
		public void connectionClosed(ChannelConnectionHandler connection, com.aldelix.util.Error error)
		{
			((ServerConnectionHandler) connection).removeResponseParserListener(this);
		}

		@Override
		public void startLineParsed(StartLine startline, byte[] bytes, int length)
		{
			// Only 401 responses get their headers rebuilt; every other status passes the parsed
			// header block through unchanged.
			_filter_headers = ((StatusLine) startline).getStatusCode() == 401;
			sendBytesToBrowser(ByteBuffer.wrap(bytes, 0, length));
		}

		@Override
		public void headerParsed(byte[] header_bytes, int start, int length)
		{
			// do nothing.
			// we will rebuild the header block at headersComplete
		}

		@Override
		public void headersComplete(HeaderSet header_set, byte[] bytes, int length)
		{
			if (_filter_headers)
			{
				// The rebuilt header set, with a proxy-support header added, is sent in place of
				// the original bytes.
				HeaderSet augmented_headers = addProxySupportHeader(header_set);
				sendBytesToBrowser(ByteBuffer.wrap(augmented_headers.peekBytes(), 0, augmented_headers.getLength()));
			}
			else
			{
			    sendBytesToBrowser(ByteBuffer.wrap(bytes, 0, length));		
			}
		}

		/* (non-Javadoc)
		 * @see com.dalvinia.net.http.parsing.ParserListener#bodyRawBytesParsed(java.nio.ByteBuffer)
		 */
		@Override
		public void bodyRawBytesParsed(ByteBuffer buffer)
		{
			sendBytesToBrowser(buffer);
		}

		@Override
		public void bodyComplete(byte[] body_bytes, int content_length)
		{
			// do nothing
		}
		private boolean _filter_headers = false;
	}
	
	public void sendResponse(HttpTransaction transaction)
	{
		// Set before the null check, so even the early return leaves the response marked as fully
		// buffered.
		_response_fully_buffered = true;
		if (_current_txn == null)
		{
			Debug.log.out("StreamingBrowserConnectionHandler.sendResponse()", new Exception());
			return;
		}
		_current_txn.setResponse(transaction.getResponse());
		// If everything was already written, completion happens now; otherwise it comes when
		// output drains.
		if (!haveResponseToWrite())
		{
			handleOutputComplete();
		}
	}
	
	public void insertResponse(HttpTransaction transaction)
	{
		// Puts a complete response into the buffer in one step (start line, headers, and the body
		// only when non-empty) and starts output.
		HttpResponse response = transaction.getResponse();
		_incoming_response_buffer.addBytes(response.getStartLine().peekBytes(), 0, response.getStartLine().getLengthWithLineTerminators());
		_incoming_response_buffer.addBytes(response.getHeaders().peekBytes(), 0, response.getHeaders().getLength());
		if (response.getBody() != null && response.getBody().getLength() > 0) _incoming_response_buffer.addBytes(response.getBody().peekBytes(), 0, response.getBody().getLength());
		_response_started = true;
		_response_fully_buffered = true;
		_channel_handler.initateOutput();		
	}
	
	public void sendBytesToBrowser(ByteBuffer buffer)
	{
		// The position is restored after copying, so the caller's buffer is left as passed in and
		// the debug decode sees the same bytes.
		int position = buffer.position();
		int length = _incoming_response_buffer.readBytes(buffer);
		buffer.position(position);
		if (_debug_detail_data)
		{
			Debug.log.out("StreamingBrowserConnectionHandler.sendBytesToBrowser() " + _channel_handler + " writing:\n" + Charset.defaultCharset().decode(buffer.asReadOnlyBuffer()));
		}
		else if (_debug_write_data)
		{
			Debug.log.out("StreamingBrowserConnectionHandler.sendBytesToBrowser() " + _channel_handler + " - moved " + length + " bytes to internal buffer.");
		}
		_channel_handler.initateOutput();
	}
	
	public void serverConnectionInitiated(ServerConnectionHandler server_connection)
	{
		// One listener is created lazily and shared by every server connection this handler
		// attaches to.
		if (_listener == null)
		{
			_listener = new StreamingListener();
		}
		server_connection.addConnectionListener(_listener);
	}

	private StreamingListener _listener = null;
	private ByteArrayBuffer _incoming_response_buffer = new ByteArrayBuffer(20000);
	private boolean _response_started;
	private boolean _response_fully_buffered;
	/**
	 * Offset of the first byte in _incoming_response_buffer not yet passed to the channel.
	 */
	private int _current_index = 0;
	public static boolean _debug_detail_data = DebugProperties.getDebugState("StreamingBrowserConnectionHandler.detail_data");
	public static boolean _debug_write_data = DebugProperties.getDebugState("StreamingBrowserConnectionHandler.write_data");
}
