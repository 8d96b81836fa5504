/*
 * Layers SSLEngine encryption over the base handler's non-blocking read and write paths. On reads,
 * readAndDeliver takes ciphertext from the runner's shared buffer cache, keeps it aligned to
 * packet-size multiples, unwraps it and hands plaintext to deliverBytesRead; ciphertext left
 * unconsumed is kept in a private retained buffer between calls. On writes, fillOutputBuffer
 * stages plaintext from the base class and wraps it into the output buffer. The last
 * SSLEngineResult is shared by both paths and steers getInterestOps and haveMoreDataToWrite during
 * handshakes. reset discards the engine, so setSSLContext must follow it, and setDestination must
 * precede setSSLContext to affect the peer host.
 */
package com.dalvinia.net.io;

import com.aldelix.util.BaseLogger;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.vm.VmProperties;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;

/**
 * ChannelHandler for secure (SSL) channels.  Extends BaseChannelHandler to add SSLEngine processing to the
 * read() and write() methods.
 */
public class BaseChannelHandlerSSL extends BaseChannelHandler {

	// -------------------------------------------------------------------------
	// CONSTRUCTORS
	// -------------------------------------------------------------------------

	public BaseChannelHandlerSSL(IOChannelRunner runner,
			String host,
			int port,
			NetworkContext context,
			BaseChannelHandlerOwner owner) {
		super(runner, host, port, context, owner);
	}

	public BaseChannelHandlerSSL(IOChannelRunner runner,
			SocketChannel channel,
			BaseChannelHandlerOwner owner) {

		super(runner, channel, owner);
	}

	// -------------------------------------------------------------------------
	// PUBLIC METHODS
	// -------------------------------------------------------------------------

	public void setDestination(String hostname, int port) {
		// The destination only matters when setSSLContext runs afterwards; until then a null host
		// means the engine is created for the connected host and port.
		_destination_host = hostname;
		_destination_port = port;
	}

	public void setSSLContext(SSLContext context, boolean client_mode) {

		// A null context leaves any existing engine in place.
		if (context == null)
			return;

		if (_debug_progress)
			Debug.log.out("BaseChannelHandlerSSL.setSSLContext() " + this + " existing engine = " + _ssl_engine);

		// An engine built without host and port carries no peer host, so it has no server name to
		// send; otherwise the explicit destination takes priority over the socket's own host and
		// port.
		if (_context != null && _context.getDisableSNI() && VmProperties.isSNIEnabled())
			_ssl_engine = context.createSSLEngine();
		else if (_destination_host == null)
			_ssl_engine = context.createSSLEngine(_host, _port);
		else
			_ssl_engine = context.createSSLEngine(_destination_host, _destination_port);
		// Client or server mode must be fixed before the engine produces its first handshake
		// record.
		_ssl_engine.setUseClientMode(client_mode);
	}

	public boolean isSecured() {
		return _ssl_engine != null;
	}

	// -------------------------------------------------------------------------
	// OVERRIDES FOR BaseChannelHandler
	// -------------------------------------------------------------------------

	/**
	 * Resets the SSL state along with the base channel state.
	 */
	@Override
	protected void reset() {

		super.reset();
		if (_debug_progress)
			Debug.log.out("BaseChannelHandlerSSL.reset() " + this.toString());

		_last_result = null;
		// Allocated once, sized to the base output buffer; clear followed by flip leaves position
		// and limit at zero, so an empty staging buffer reads as having nothing to wrap.
		if (_unencoded_outgoing_buffer == null) {
			_unencoded_outgoing_buffer = ByteBuffer.allocate(_output_buffer.capacity());
		}
		_unencoded_outgoing_buffer.clear();
		_unencoded_outgoing_buffer.flip();
		_existing_encrypted_input = null;
		// Without an engine every SSL override falls back to plain behaviour until setSSLContext
		// is called again.
		_ssl_engine = null;
		_is_handshaking = false;
	}

	@Override
	public void connect() {
		super.connect();
		// With _last_result cleared by reset, this flag makes getInterestOps ask for OP_WRITE, so
		// the first wrap happens on the write path.
		_is_handshaking = true;
	}

	/**
	 * Add SSLEngine processing to the normal interest ops for the channel.
	 */
	@Override
	public int getInterestOps() {
		if (_channel == null || _ssl_engine == null) {
			return super.getInterestOps();
		}
		int ops = 0;
		// A pending connect takes priority; during a handshake the last engine result decides
		// between read and write, and NEED_TASK or FINISHED leave ops at zero.
		if (_channel.isConnectionPending()) {
			ops = SelectionKey.OP_CONNECT;
		}
		else if (_is_handshaking) {
			if (_last_result == null) {
				ops = SelectionKey.OP_WRITE;
			}
			else {
				HandshakeStatus handshake_status = _last_result.getHandshakeStatus();
				if (handshake_status == HandshakeStatus.NEED_UNWRAP)
					ops |= SelectionKey.OP_READ;
				if (handshake_status == HandshakeStatus.NEED_WRAP)
					ops |= SelectionKey.OP_WRITE;
			}
		}
		if (ops == 0) {
			// Outside a handshake, plaintext still waiting to be wrapped forces OP_WRITE;
			// otherwise the base class decides.
			if (_unencoded_outgoing_buffer.remaining() > 0) {
				ops |= SelectionKey.OP_WRITE;
			} else {
				return super.getInterestOps();
			}
		}
		if (_debug_progress)
			Debug.log.out("BaseChannelHandlerSSL.getInterestOps() " + this.toString() +
					" ops=" + ops + ":" + IOChannelRunner.OP_DESCRIPTOR[ops]);
		return ops;
	}

	private void rememberInput(ByteBuffer input) {
		// Only one buffer can be retained at a time; getEncryptedInputBuffer clears the slot when
		// it consumes it.
		if (_existing_encrypted_input != null)
			throw new IllegalStateException("Existing input already retained");
		if (_debug_progress)
			Debug.log.out("BaseChannelHandlerSSL.rememberInput - asked to retain "
					+ input.remaining() + " bytes");
		// The retained buffer is at least one SSL packet in size.
		int size_to_use = input.capacity();
		if (_ssl_engine != null)
			size_to_use = Math.max(size_to_use, _ssl_engine.getSession().getPacketBufferSize());
		// If input is the cache's shared buffer, the cache switches to a fresh one, so the next
		// getInputBuffer cannot overwrite the retained bytes.
		_runner._buffers.isolateInputBuffer(input, size_to_use);
		// The caller has flipped input; compact moves the unread ciphertext to the front and
		// leaves the buffer in fill mode.
		input.compact();
		_existing_encrypted_input = input;
	}

	private ByteBuffer getEncryptedInputBuffer() {
		ByteBuffer input = _runner._buffers.getInputBuffer();
		// A retained buffer with free space is read into directly; a full one is flipped and its
		// bytes copied into the freshly cleared shared buffer.
		if (_existing_encrypted_input != null) {
			if (_existing_encrypted_input.hasRemaining()) {
				if (_debug_progress)
					Debug.log.out("BaseChannelHandlerSSL.getEncryptedInputBuffer() "
							+ this + " - reusing remembered buffer "
							+ _existing_encrypted_input);
				input = _existing_encrypted_input;
			}
			else {
				_existing_encrypted_input.flip();
				if (_debug_progress)
					Debug.log.out("BaseChannelHandlerSSL.getEncryptedInputBuffer() "
							+ this + " - filling input buffer with "
							+ _existing_encrypted_input.remaining()
							+ " rememebered bytes");
				input.put(_existing_encrypted_input);
			}
			_existing_encrypted_input = null;
		}
		return input;
	}

	/**
	 * Example with a 2000-byte packet size: a 6144-byte buffer has leftover 144, so if more than
	 * 144 bytes are free the limit drops to 6000, three whole packets; otherwise the buffer grows
	 * to 8000.
	 */
	private ByteBuffer trimForRead(ByteBuffer input) {
		int packet_size = _ssl_engine.getSession().getPacketBufferSize();
		if (packet_size <= 0)
			return input;
		//	  limit the buffer to a whole multiple of the packet size, or grow
		//	  it when that would leave no room for reading.
		int capacity = input.capacity();
		int leftover = capacity % packet_size;
		if (leftover < input.remaining()) {
			input.limit(capacity - leftover);
		}
		else
			input = growInputBuffer(input);
		return input;
	}

	/**
	 * Grows to the next packet multiple above capacity, e.g. 6144 with 2000-byte packets becomes
	 * 8000; expandInputBuffer flips input, so it must be in fill mode.
	 */
	private ByteBuffer growInputBuffer(ByteBuffer input) {
		int packet_size = _ssl_engine.getSession().getPacketBufferSize();
		return _runner._buffers.expandInputBuffer(input,
				((input.capacity() / packet_size) + 1) * packet_size);
	}

	/**
	 * Reads encrypted input from the channel, unwraps it with the SSLEngine and delivers the decrypted bytes.
	 * The input buffer is kept aligned to whole multiples of the SSL packet size.
	 */
	@Override
	protected boolean readAndDeliver()
			throws IOException {
		if (_channel == null || _ssl_engine == null) {
			return super.readAndDeliver();
		}
		boolean more_to_read = true;  // keep reading as long as new data keeps showing up.
		boolean more_to_unwrap = false; // remember to repeat a loop of unwrap operations before a file read.
		ByteBuffer input = getEncryptedInputBuffer();

		do {

			// Trimmed on every pass, because the buffer may have been replaced by a larger one.
			input = trimForRead(input);
			if (more_to_read) {
				more_to_read = fillInputBuffer(input);
				// A buffer filled right to its limit suggests more bytes are waiting on the
				// channel, so another pass is scheduled.
				more_to_unwrap = ! input.hasRemaining();
			} else {
				// Once reading has stopped, only leftover ciphertext after an OK unwrap or a
				// delegated task keeps the loop running.
				more_to_unwrap = false;
			}
			// Switched to drain mode for unwrap; the compact at the end of the pass switches it
			// back.
			input.flip();
			if (_debug_progress)
				Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() "
						+ this + " - " + input.remaining()
						+ " bytes ready to be unwrapped.");
			//
			SSLEngineResult result = this.unwrapBytes(input);
			if (_channel == null) {
				//
				//			 the channel was closed while the decrypted input was delivered.
				//
				if (_debug_progress && input.hasRemaining()) {
					Debug.log.out("BaseChannelHandlerSSL.readAndDeliver()"
							+ " - channel closed after decrypted input was delivered"
							+ " with " + input.remaining() + " encrypted bytes waiting"
							+ " to be delivered");
				}
				return false;
			}
			// Plaintext has already been delivered inside unwrapBytes before the status is
			// examined.
			switch (result.getStatus()) {
			case OK:
				// Ciphertext left after a successful unwrap may hold another record, so the loop
				// repeats.
				more_to_unwrap |= input.hasRemaining();
				break;
			case BUFFER_OVERFLOW:
				// The cache replaces the decrypted buffer with a larger one; the input keeps its
				// unconsumed bytes for the retry.
				_runner._buffers.expandDecryptedInputSize(_ssl_engine.getSession());
				more_to_unwrap = true; // do not trust the loop condition to simply ask for more data.
				break;
			case BUFFER_UNDERFLOW:
				// An incomplete record is grown by one packet, and continue goes straight to the
				// loop condition, which is true, skipping the handshake switch and the compact
				// below; with nothing more expected, the loop can end.
				if (more_to_unwrap) {
					input.compact();
					input = this.growInputBuffer(input);
					continue;
				}
				break;
			case CLOSED:
				// Bytes left after the engine closes are delivered unchanged, and the base class
				// reads the rest of the channel without decryption.
				if (input.hasRemaining())
					this.deliverBytesRead(input);
				if (more_to_read)
					more_to_read = super.readAndDeliver();
				return more_to_read;
			default:
				break;
			}
			switch (result.getHandshakeStatus()) {
			case NEED_UNWRAP:
				_is_handshaking = true;
				if (_debug_progress)
					Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() "
							+ this + " - handshaking: need to unwrap more data.");
				break;
			case NEED_WRAP:
				_is_handshaking = true;
				if (_debug_progress)
					Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() "
							+ this + " - handshaking: need wrap");
				// Unwrapping stops so the write path can produce the handshake record;
				// getInterestOps asks for OP_WRITE through _last_result.
				more_to_unwrap = false;
				break;
			case NEED_TASK:
				_is_handshaking = true;
				int count = 0;
				Runnable task = null;
				// Delegated tasks run on this thread until the engine has none left.
				while ((task = _ssl_engine.getDelegatedTask()) != null) {
					task.run();
					++count;
				}

				if (_debug_progress)
					Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() "
							+ this + " - handshaking: ran " + count
							+ " external tasks.");

				//			  assume there may be more to unwrap while reading continues.
				more_to_unwrap |= more_to_read;

				break;
			// FINISHED falls through so that the handshake flag is cleared too.
			case FINISHED:
				if (_debug_progress)
					Debug.log.out("BaseChannelHandlerSSL.readAndDeliver() "
							+ this + " - handshake finished.");
			case NOT_HANDSHAKING:
				_is_handshaking = false;
				break;
			default:
				break;
			}
			// Moves unconsumed ciphertext to the front and restores fill mode for the next read or
			// unwrap.
			input.compact();
		} while (more_to_unwrap);

		if (more_to_read) {
			// While the channel stays readable, leftover ciphertext is retained for the next call
			// instead of being lost when the shared buffer is reused.
			input.flip();

			//
			//		  keep any encrypted bytes not yet unwrapped for the next read.
			//
			if (input.hasRemaining())
				this.rememberInput(input);
		}

		//
		//	  the stream has ended; with strict security checks the inbound side
		//	  of the engine is closed.
		//
		else if (_context == null || _context.willUseStrictSSLSecurityChecks()) {
			_ssl_engine.closeInbound();
		}
		return more_to_read;
	}

	private SSLEngineResult unwrapBytes(ByteBuffer input)
			throws SSLException {
		int remaining = input.remaining();
		// The cache's single decrypted buffer is cleared on each call, so its contents must be
		// delivered before the next unwrap.
		ByteBuffer app_input = _runner._buffers.getDecryptedInputBuffer(_ssl_engine.getSession());
		SSLEngineResult result = null;

		result = _ssl_engine.unwrap(input, app_input);
		// Recorded for the write path, getInterestOps and haveMoreDataToWrite.
		_last_result = result;

		if (_debug_progress) {
			Debug.log.out("BaseChannelHandlerSSL.unwrapBytes() " + this + " - unwrapped " +
					result.bytesConsumed() + " of " + remaining + " bytes.");
			Debug.log.out("BaseChannelHandlerSSL.unwrapBytes() " + this + " - status = " +
					String.valueOf(result).replace('\n', ','));
		}

		// Plaintext goes out before the caller sees the result, which is why readAndDeliver checks
		// whether the channel was closed during delivery.
		app_input.flip();
		if (app_input.hasRemaining()) {
			this.deliverBytesRead(app_input);
		}
		return result;
	}

	@Override
	public void write() {
		super.write();
		if (_channel == null || _last_result == null) {
			return;
		}
		HandshakeStatus handshake_status = _last_result.getHandshakeStatus();
		// The handshake state comes from the most recent wrap or unwrap on either path.
		if (handshake_status != HandshakeStatus.NOT_HANDSHAKING && _existing_encrypted_input != null) {
			//
			//		  while handshaking, data can be waiting in the retained input
			//		  buffer with no reads expected.  poke the input path.
			//
			this.read();
		}
	}

	/**
	 * Wraps the unencoded outgoing data with the SSLEngine into the output buffer.
	 */
	@Override
	protected void fillOutputBuffer(ByteBuffer output) {
		if (_ssl_engine == null) {
			super.fillOutputBuffer(output);
			return;
		}
		ByteBuffer dst = output;
		// Encrypted bytes not yet sent stay put; nothing new is wrapped until the output buffer
		// drains.
		if (dst.hasRemaining()) {
			return;
		}
		// New plaintext is requested only after all staged plaintext has been wrapped.
		if (_unencoded_outgoing_buffer.hasRemaining() == false) {
			super.fillOutputBuffer(_unencoded_outgoing_buffer);
		}
		// Handshake records need no plaintext, so NEED_WRAP keeps the loop going even when the
		// staging buffer is empty.
		while (_unencoded_outgoing_buffer.hasRemaining() ||
				(_last_result != null && _last_result.getHandshakeStatus() == HandshakeStatus.NEED_WRAP)) {
			// Clearing is possible because dst held no unsent bytes at this point.
			dst.clear();
			int bytes_to_wrap = _unencoded_outgoing_buffer.remaining();
			try {
				_last_result = _ssl_engine.wrap(_unencoded_outgoing_buffer, dst);
			} catch (SSLException e) {
				Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer()", e);
				// A wrap failure closes the handler with the exception as its cause.
				this.close(e);
				return;
			}
			// Flipped so the base write path sends the encrypted record.
			dst.flip();
			if (_debug_progress) {
				Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this +
						" - Wrapped " + _last_result.bytesConsumed() + " of " + bytes_to_wrap +
						" bytes.");
				Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + " - " +
						dst.remaining() + " bytes ready in the output buffer.");
			}
			HandshakeStatus handshake_status = _last_result.getHandshakeStatus();
			switch (handshake_status) {
			case FINISHED:
				_is_handshaking = false;
				if (_debug_progress)
					Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + " - handshake finished");
				// Returns even if plaintext remains; getInterestOps and haveMoreDataToWrite see
				// the staged bytes and trigger another call.
				return;
			case NEED_UNWRAP:
				_is_handshaking = true;
				if (_debug_progress)
					Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + " - need unwrap");
				break;
			case NEED_WRAP:
				_is_handshaking = true;
				if (_debug_progress)
					Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + " - need wrap");
				break;
			case NEED_TASK:
				_is_handshaking = true;
				Runnable r = _ssl_engine.getDelegatedTask();
				while (r != null) {
					if (_debug_progress)
						Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + " - running external task");
					r.run();
					r = _ssl_engine.getDelegatedTask();
				}
				break;
			default:
				break;
			}
			Status status = _last_result.getStatus();
			switch (status) {
			case OK:
				if (_debug_progress)
					Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + " - OK");
				// One record is produced per call; leftover plaintext is wrapped on later calls.
				return;
			case CLOSED:
				if (_debug_progress)
					Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this + " - closed!");
				this.close(null);
				return;
			case BUFFER_OVERFLOW:
				int packet_size = _ssl_engine.getSession().getPacketBufferSize();
				// Example: a 6144-byte buffer with 2000-byte packets grows to (3 + 1) * 2000 =
				// 8000, then the loop retries the wrap.
				int buffer_size = ((dst.capacity() / packet_size) + 1) * packet_size;
				if (_debug_progress)
					Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() "
							+ this + " - BUFFER_OVERFLOW - increasing output_buffer size from "
							+ _output_buffer.capacity() + " to " + buffer_size + " bytes.");
				dst = this.reallocateOutputBuffer(buffer_size);
				break;
			default:
				Debug.log.out("BaseChannelHandlerSSL.fillOutputBuffer() " + this +
						" - unexpected " + status + " result!");
				return;
			}
		}
	}

	@Override
	protected void checkOutputCompletion() {
		// Completion waits until every staged plaintext byte has been wrapped.
		if (_unencoded_outgoing_buffer.hasRemaining())
			return;
		super.checkOutputCompletion();
	}

	@Override
	protected boolean haveMoreDataToWrite(ByteBuffer output_buffer) {
		// Order matters: unsent ciphertext wins; NEED_UNWRAP returns false even with plaintext
		// staged, because no data record can be wrapped until peer data is unwrapped; NEED_WRAP
		// returns true with no plaintext.
		if (output_buffer.hasRemaining())
			return true;
		if (_last_result != null) {
			HandshakeStatus status = _last_result.getHandshakeStatus();
			if (status == HandshakeStatus.NEED_UNWRAP)
				return false;
			if (status == HandshakeStatus.NEED_WRAP)
				return true;
		}
		if (_unencoded_outgoing_buffer.hasRemaining())
			return true;
		return super.haveMoreDataToWrite(output_buffer);
	}

	@Override
	protected void dumpFields(PrintWriter stream, int indent) {
		super.dumpFields(stream, indent);
		BaseLogger.tabOut(indent, stream);
		stream.print("Secure connection to "); stream.print(_destination_host);
		stream.print(": "); stream.println(_destination_port);
		BaseLogger.tabOut(indent, stream);
		stream.print("SSLEngine: "); stream.print(_ssl_engine);
		stream.print(", last result="); stream.print(_last_result);
		stream.print(", handshaking="); stream.println(_is_handshaking);
		BaseLogger.tabOut(indent, stream);
		stream.print("Unencoded outgoing buffer: ");
		stream.println(_unencoded_outgoing_buffer);
	}

	// -------------------------------------------------------------------------
	// PRIVATE VARIABLES
	// -------------------------------------------------------------------------

	private boolean _is_handshaking = false;
	private SSLEngine _ssl_engine;
	/**
	 * Shared between the read and write paths; null until the first wrap or unwrap after reset.
	 */
	private SSLEngineResult _last_result;
	/**
	 * Plaintext staged for wrapping, kept in drain mode.
	 */
	private ByteBuffer _unencoded_outgoing_buffer;
	/**
	 * Ciphertext carried between reads, kept in fill mode; null when nothing is retained.
	 */
	private ByteBuffer _existing_encrypted_input = null;
	private String _destination_host = null;
	private int _destination_port = -1;
}
