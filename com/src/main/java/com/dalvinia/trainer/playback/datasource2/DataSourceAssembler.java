/*
 * Collects the bytes a DataSource writes into a list of ByteBuffers and caches each source's
 * result, so a source asked for several times is written only once. getValueEntry swaps in a fresh
 * buffer list and calls writeToCache, which registers an incomplete entry, lets the source append
 * buffers through the write methods, then fixes the entry's length; the caller's list is restored
 * afterwards. A source can embed another through the static write, which appends cached buffers or
 * lets the nested source write into the current list. Entries are slices of a shared list: start
 * index taken at creation, length at completion. The instance also holds user state, an optional
 * transaction and a connection state for authentication lookups.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.ConnectionState;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.AuthenticationTokenProvider;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.net.http.userstate.IContextualUserState;
import com.dalvinia.trainer.playback.fields.BaseBinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.parsers.BinaryParser;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class DataSourceAssembler implements Http {
	
	public DataSourceAssembler(final UserState userState) {
		// Wraps the user state in a facade, then hands that facade together with the same user
		// state to the two-argument constructor.
		this(new ContextualUserStateFacade(userState), userState);
	}
	
	public DataSourceAssembler(final IContextualUserState state, final UserState userState) {
		if (state == null)
			throw new IllegalArgumentException("state cannot be null");
		_user_state = new ContextualUserStateFacade(state, userState);
	}

	public DataSourceAssembler(final UserState userState, final HttpTransaction transaction) {
		this(userState);
		setTransaction(transaction);
	}

	/**
	 * Static helpers reach the assembler through this method, so any IDataSourceAssembler can be
	 * passed as context; here the context is the assembler itself.
	 */
	@Override
	public DataSourceAssembler getAssembler() {
		return this;
	}

	// Cache layer
	
	public static <T extends IDataSourceAssembler> String getValueAsString(final T context, final DataSource<? super T> source) throws OutOfDataError {
		final ByteBuffer[] buffers;
		buffers = getValue(context, source);

		// One buffer is decoded with the platform default charset; the view from getBuffers has
		// its own position, so decoding leaves the cached buffer as it was.
		if (buffers.length == 1) {
			return Charset.defaultCharset().decode(buffers[0]).toString();
		}

		// Several buffers are joined in order and converted by ByteArrayBuffer's own toString.
		final ByteArrayBuffer dataBuffer;
		dataBuffer = new ByteArrayBuffer();
		dataBuffer.readBytes(buffers);
		return dataBuffer.toString();
	}
	
	public static <T extends IDataSourceAssembler> ByteArrayBuffer getValueAsByteArrayBuffer(final T context, final DataSource<T> source) throws OutOfDataError {
		final ByteBuffer[] buffers;
		buffers = getValue(context, source);

		if (buffers.length == 1) {
			final ByteBuffer buffer;
			buffer = buffers[0];
			// Only when the data starts at index 0 of its backing array can the array be handed
			// over with the remaining count instead of reading the buffers.
			if (buffer.hasArray() && buffer.arrayOffset() + buffer.position() == 0) { // simple case, can just return the backing array
				return new ByteArrayBuffer(buffer.array(), buffer.remaining());
			}
		}
		final ByteArrayBuffer dataBuffer;
		dataBuffer = new ByteArrayBuffer();
		dataBuffer.readBytes(buffers);
		return dataBuffer;
	}

	public static <T extends IDataSourceAssembler> byte[] getValueAsByteArray(final T assembler, final DataSource<T> source) throws OutOfDataError {
		// Returns a new array holding the whole value, except an empty value, which yields the
		// shared EMPTY_DATA constant.
		return getValueEntry(assembler, source).toByteArray();
	}

	public static <T extends IDataSourceAssembler> ByteBuffer getValueAsByteBuffer(final T assembler, final DataSource<T> source) throws OutOfDataError {
		return getValueEntry(assembler, source).toSingleByteBuffer();
	}

	public static <T extends IDataSourceAssembler> ByteBuffer[] getValue(final T context, final DataSource<? super T> source) throws OutOfDataError {
		final DataSourceCacheEntry entry;
		entry = getValueEntry(context, source);
		return entry.getBuffers();
	}

	/**
	 * Parse results are kept on the cache entry per parser, so repeated calls with the same parser
	 * parse once.
	 */
	public static <T extends IDataSourceAssembler> ParsedBinaryFieldData getParsedValue(final T context, final DataSource<T> source, final BinaryParser parser) throws OutOfDataError, ParsingException {
		final DataSourceCacheEntry entry;
		entry = getValueEntry(context, source);
		return entry.getParsedValue(parser);
	}

	/**
	 * A cache hit returns at once; otherwise the source is written into a fresh list so its entry
	 * starts at index 0 and the caller's list in progress is not mixed in.
	 */
	private static <T extends IDataSourceAssembler> DataSourceCacheEntry getValueEntry(final T assembler, final DataSource<? super T> source) throws OutOfDataError {
		final DataSourceCacheEntry entry;
		final DataSourceAssembler context;
		context = assembler.getAssembler();
		
		entry = context._cache.get(source);
		if (entry != null) 
			return entry;
		
		// Remember current _buffer_list
		final ArrayList<ByteBuffer> currentBufferList;
		// Kept so it can be put back even when the source throws.
		currentBufferList = context._buffer_list; 
		// Create temporary buffer
		context._buffer_list = new ArrayList<ByteBuffer>();
	
		// The finally block restores the caller's list, or null at top level, which reset
		// requires.
		try {
			final DataSourceCacheEntry newEntry;
			newEntry = writeToCache(assembler, source);
			return newEntry;
		} finally {
			// Restore current _buffer_list
			context._buffer_list = currentBufferList;
		}	
	}
	
	public void write(final byte[] data) {
		write(data, 0, data.length);
	}
	
	/**
	 * Zero-length writes are skipped so entries hold no empty buffers; wrap keeps the array as
	 * backing storage, so later changes to it show in the cached value.
	 */
	public void write(final byte[] data, final int dataOffset, final int length) {
		if (length == 0) return;
		_buffer_list.add(ByteBuffer.wrap(data, dataOffset, length));
	}

	public void write(final ByteBuffer data) {
		if (data.hasRemaining())
			_buffer_list.add(data);
		
		
	}
	
	/**
	 * The entry records the current list size as its start index, so it covers exactly the buffers
	 * the source adds.
	 */
	private static <T extends IDataSourceAssembler> DataSourceCacheEntry writeToCache(final T context, final DataSource<? super T> source) throws OutOfDataError {
		final DataSourceAssembler assembler;
		assembler = context.getAssembler();
		
		final DataSourceCacheEntry entry;
		entry = new DataSourceCacheEntry(assembler._buffer_list);
		// Registered before writing so a nested request for the same source finds this incomplete
		// entry rather than starting a second write.
		assembler._cache.put(source, entry);
		try {
			source.write(context);
			entry.complete();
			return entry;
		} finally {
			// If the source threw, the incomplete entry is dropped so a later request writes the
			// source again.
			if (!entry.isComplete()) {
				assembler._cache.remove(source);
			}
		}
	}

	/**
	 * Writes the value of source into the current buffer list, reusing the cached
	 * entry if there is one and caching it otherwise.
	 */
	public static <T extends IDataSourceAssembler> void write(final T context, final DataSource<? super T> source) throws OutOfDataError {
		final DataSourceAssembler assembler;
		assembler = context.getAssembler();
		final DataSourceCacheEntry entry;
		entry = assembler._cache.get(source);
		// On a miss the nested source writes straight into the caller's list; with 2 buffers
		// already there and 3 added, its entry covers indexes 2 to 4.
		if (entry == null) {
			writeToCache(context, source);
		} else {
			// Copies of cached buffers are appended; an entry that is still being written throws
			// "incomplete", which stops a source from including itself.
			entry.addBuffersTo(assembler._buffer_list);
		}
	}
	
	/**
	 * A window of _length buffers starting at _offset in a list that may also hold buffers written
	 * before and after it.
	 */
	private static class DataSourceCacheEntry {
		DataSourceCacheEntry(final List<ByteBuffer> buffers) {
			this._buffers = buffers;
			this._offset = buffers.size();
		}
		
		/**
		 * Gives read-only views, each with its own position, so callers cannot move or change the
		 * cached buffers.
		 */
		ByteBuffer[] getBuffers() {
			final ByteBuffer[] buffers;
			buffers = new ByteBuffer[this._length];
			
			for (int i = buffers.length - 1; i >= 0; --i) {
				buffers[i] = this._buffers.get(i + this._offset).asReadOnlyBuffer();
			}
			return buffers;
		}
		
		int size() {
			int sz;
			sz = 0;
			for (int i = this._offset + this._length - 1; i >= this._offset; --i) {
				sz += this._buffers.get(i).remaining();
			}
			return sz;
		}

		/**
		 * Copies the remaining bytes of each buffer in order; with 3 and 5 bytes remaining the
		 * result has 8 bytes and the second buffer lands at offset 3.
		 */
		byte[] toByteArray() {
			final int sz;
			sz = size();
			if (sz == 0)
				return ByteArrayUtils.EMPTY_DATA;
			
			final byte[] value;
			value = new byte[sz];
			int offset;
			offset = 0;
			final int end;
			end = this._offset + this._length;
			for (int i = this._offset; i < end; ++i) {
				final ByteBuffer buffer;
				buffer = this._buffers.get(i);
				final int remaining;
				remaining = buffer.remaining();

				final int bufferOffset;
				bufferOffset = buffer.position();

				// Restoring the position keeps the shared buffer readable for later calls and for
				// other entries that cover it.
				try {
					buffer.get(value, offset, remaining);
				} finally {
					buffer.position(bufferOffset);
				}
				offset += remaining;
			}
			return value;
		}

		/**
		 * A single buffer is returned as a view without copying; several are merged into a new
		 * array first.
		 */
		ByteBuffer toSingleByteBuffer() {
			checkComplete();
			if (this._length == 1) {
				return this._buffers.get(this._offset).asReadOnlyBuffer();
			}
			
			return ByteBuffer.wrap(toByteArray());
		}

		/**
		 * Built once and reused by every parser on this entry.
		 */
		BinaryValueFieldData toBinaryField() {
			if (this._raw_field == null) {
				this._raw_field = new BaseBinaryValueFieldData(toSingleByteBuffer());
			}
			return this._raw_field;
		}
		
		public ParsedBinaryFieldData getParsedValue(final BinaryParser parser) throws ParsingException {

			ParsedBinaryFieldData value;
			value = _parser_cache.get(parser);
			if (value == null) {
				value = parser.parse(toBinaryField());
				
				// Starts as an empty map, becomes a singleton map for the first parser and a
				// HashMap from the second on, since the first two maps reject put; a failed parse
				// caches nothing.
				switch (this._parser_cache.size()) {
					case 0:
						this._parser_cache = Collections.singletonMap(parser, value);
						return value;
					case 1:
						this._parser_cache = new HashMap<BinaryParser, ParsedBinaryFieldData>(this._parser_cache);
				}
				this._parser_cache.put(parser, value);
			}
			return value;
		}

		private Map<BinaryParser, ParsedBinaryFieldData> _parser_cache = Collections.emptyMap();
		private final List<ByteBuffer> _buffers;
		private final int _offset;
		/**
		 * -1 marks an entry whose source is still writing.
		 */
		private int _length = -1;
		private BinaryValueFieldData _raw_field;
		
		/**
		 * Duplicates share content with the cached buffers but have their own position and limit.
		 */
		void addBuffersTo(final ArrayList<ByteBuffer> buffer_list) {
			checkComplete();
			buffer_list.ensureCapacity(this._length + buffer_list.size());

			final int end;
			end = this._offset + this._length;
			for (int i = this._offset; i < end; ++i) {
				buffer_list.add(this._buffers.get(i).duplicate());
			}
		}

		/**
		 * Fixes the length of this entry to the buffers written since it was created.
		 */
		void complete() {
			if (isComplete())
				throw new IllegalStateException("already completed");
			
			// With a start index of 2 and a list grown to 5 buffers, the length becomes 3.
			this._length = this._buffers.size() - this._offset;
		}
		
		private void checkComplete() {
			if (!isComplete())
				throw new IllegalStateException("incomplete");
			
		}

		boolean isComplete() {
			return this._length >= 0;
		}
	}
	
	/**
	 * Keyed by source identity, so two distinct but equal sources are cached separately; raw types
	 * are needed to assign the IdentityHashMap.
	 */
	private final Map<DataSource, DataSourceCacheEntry> _cache;
	{
		@SuppressWarnings({"rawtypes", "unchecked"})
		Map cache;
		cache = new IdentityHashMap<DataSource, DataSourceCacheEntry>(100);
		this._cache = cache;
	}
	/**
	 * Null except while getValueEntry is assembling a value; the instance write methods append to
	 * it.
	 */
	private ArrayList<ByteBuffer> _buffer_list;
	
	
	/* Contextual State */

	private final ContextualUserStateFacade _user_state;

	public ContextualUserStateFacade getContextualUserState() {
		return this._user_state;
	}

	/* HTTP context */
	
	private HttpTransaction _transaction = null;
	
	/**
	 * Context may have no transaction
	 */
	public HttpTransaction getTransaction() {
		return this._transaction;
	}
	
	public void setTransaction(final HttpTransaction transaction) {
		this._transaction = transaction;
	}

	/**
	 * OutOfDataError is thrown when no connection state is set
	 */
	public AuthenticationTokenProvider getConnectionAuthenticationState(final HttpAuthenticationType type) throws OutOfDataError {
		final AuthenticationInterceptor auth;
		auth = getConnection().getAuthenticator(type);
		
		// Null when the connection has no authenticator of the requested type.
		if (auth == null) 
			return null;
		return auth.getAuthenticationToken();
	}
	
	private ConnectionState getConnection() throws OutOfDataError {
		if (this._connection_state == null) 
			throw new OutOfDataError("no connection state");
		
		return this._connection_state;
	}

	private ConnectionState _connection_state = null;
	
	public void setConnectionState(final ConnectionState connectionState) {
		this._connection_state = connectionState;
	}

	
	/**
	 * Clearing the cache while a value is being assembled would orphan its entry, so this throws
	 * unless no buffer list is active.
	 */
	public void reset() {
		if (this._buffer_list != null) 
			throw new IllegalStateException();
		
		this._cache.clear();
	
	} // reset()
	
} // class DataSourceAssembler
