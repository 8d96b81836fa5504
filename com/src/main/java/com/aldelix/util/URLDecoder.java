package com.aldelix.util;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.transforms.ReadStreamableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public final class URLDecoder implements Transform, ReadStreamableTransform, IVariableDecoder, Serializable {

	/**
	 * Decodes a URL-encoded {@code String}, treating each decoded character as an ISO-8859-1 byte
	 * and building the result as UTF-8, the charset {@link URLEncoder#encode(String)} uses.
	 * @param urlEncodedValue String from which to decode the URL-encoded value.
	 * @return the decoded value, read as UTF-8.
	 * @throws Exception on any error.
	 */
	public static String decode(String urlEncodedValue) throws Exception {
		// Each decoded char is one byte value 0-255 (a "%XX" escape or a literal char), so
		// ISO-8859-1 maps it back to exactly that byte; the bytes are then read as UTF-8, so
		// "%C3%A9" gives "é" whatever the default charset.
		byte[] encodingFree = decodeSequence(urlEncodedValue).toString().getBytes("8859_1");
		return new String(encodingFree, StandardCharsets.UTF_8);
	}
	/**
	 * Decodes a URL-encoded character sequence.
	 * @param urlEncodedValue CharSequence from which to decode the URL-encoded value.
	 * @return the decoded value as a {@link StringBuilder}.
	 * @throws IllegalArgumentException if an escape sequence is incomplete or not hexadecimal.
	 */
	public static CharSequence decodeSequence(CharSequence urlEncodedValue) throws IllegalArgumentException {
		int len = urlEncodedValue.length();
		StringBuilder buf = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			char c = urlEncodedValue.charAt(i);
			switch (c) {
				case '+' :
					c = ' ';
					break;
				case '%' :
					try {
						// The two chars after '%' are parsed as hex; a sign counts as a digit
						// here, so "%+1" parses as 1 rather than failing.
						c = (char) Integer.parseInt(urlEncodedValue.subSequence(i + 1, i + 3).toString(), 16);
						// Skip the two hex digits just consumed; the loop's own increment then
						// moves past the escape.
						i += 2;
					} catch (IndexOutOfBoundsException e) {
						throw new IllegalArgumentException("Incomplete entity", e);
					} catch (NumberFormatException e) {
						throw new IllegalArgumentException(e);
					}
					break;
			}
			buf.append(c);
		}
		return buf;
	}
	
	/**
	 * Decodes a URL-encoded {@code byte} array.
	 * @param urlEncodedValue {@code byte} array from which to decode the URL-encoded value.
	 * @return the decoded bytes, or {@code urlEncodedValue} itself if no change was necessary.
	 * @throws TransformationException if the {@code byte} array could not be transformed.
	 * @see #transform(ByteBuffer[])
	 * @see #transform(ByteBuffer)
	 */
	public static byte[] decode(byte[] urlEncodedValue) throws TransformationException {
		ByteBuffer bb = ByteBuffer.wrap(urlEncodedValue);
		ByteBuffer decoded = INSTANCE.transform(bb);
		// Identity means transform found nothing to change, so the caller's array is returned
		// without copying.
		if (bb == decoded)
			return urlEncodedValue;
		else
			return ByteBufferUtils.toByteArray(decoded);
	}

	/**
	 * Checks the array quickly to see if it will be affected by this decoder.
	 * @param b array to check.
	 * @return {@code true} if {@code b}'s contents will not be altered or contains no bytes that
	 * would cause a {@link TransformationException}.
	 */
	public static boolean isEncodingIndifferent(byte[] b) {
		for (int i = 0; i < b.length; ++i)
			if (b[i] == '+' || b[i] == '%')
				return false;
		return true;
	}
	
	/**
	 * Same function as {@link #isEncodingIndifferent(byte[])}.
	 * @param cs sequence to check.
	 * @return {@code true} if {@code cs}'s contents will not be altered or contains no characters that
	 * would cause a {@link TransformationException}.
	 */
	public static boolean isEncodingIndifferent(CharSequence cs) {
		for (int i = cs.length() - 1; i >= 0; --i) {
			char ch = cs.charAt(i);
			if (ch == '+' || ch == '%')
				return false;
		}
		return true;
	}
	
	/**
	 * Performs URL decoding on the supplied {@link ByteBuffer}.
	 * @param b {@link ByteBuffer} to decode.
	 * @return the transformed {@link ByteBuffer}.
	 * @throws TransformationException if the {@link ByteBuffer} could not be transformed.
	 */
	@Override
	public ByteBuffer transform(ByteBuffer b) throws TransformationException {
		ByteBuffer result = null;
		int start = b.position();
		while (b.hasRemaining())
		{
			int mark = b.position();
			byte c = b.get();

			switch (c) {
			case '+' :
				c = ' ';
				break;
			case '%' :
				try {
					c = digitsToByte(b.get(), b.get());
				} catch (BufferUnderflowException e) {
					throw new TransformationException("Incomplete entity", e);
				}
				break;
			default :
				// Unchanged bytes are only buffered once a change has been seen; before that they
				// stay in b and are copied as a prefix later.
				if (result == null)
					continue;
			}
		
			if (result == null)
			{	// Only allocate a ByteBuffer if we actually change the content.
				// Exact upper bound: the unchanged prefix (mark - start), the byte just decoded
				// (+1) and at most one output byte per remaining input byte, since decoding never
				// lengthens data.
				result = ByteBuffer.allocate(b.remaining() + (mark - start) + 1);

				// A duplicate copies the unchanged prefix without moving b's position, which the
				// loop still relies on.
				ByteBuffer sb = b.duplicate();
				sb.position(start);
				sb.limit(mark);
				result.put(sb);
			}
			result.put(c);
		}
		if (result == null)
		{
			// With no change, b is handed back rewound to its starting position, so callers see
			// the same buffer and can compare identity, as decode(byte[]) does.
			b.position(start);
			result = b;
		}
		else
			result.flip();
		return result;
	}

	@Override
	public byte readOneByte(ByteBuffer b) throws TransformationException
	{
		// Consumes one to three bytes from b and yields one decoded byte; a '%' followed by fewer
		// than two bytes throws.
		byte result = b.get();
		switch (result) {
		case '+' :
			result = ' ';
			break;
		case '%' :
			try {
				result = digitsToByte(b.get(), b.get());
			} catch (BufferUnderflowException e) {
				throw new TransformationException("Incomplete entity", e);
			}
			break;
		default :
		}
		return result;
	}
	
	private static int digitToNibble(byte b) throws TransformationException
	{
		// Masking with 0xff keeps bytes above 0x7F from going negative; Character.digit also
		// accepts non-ASCII digit forms such as full-width digits.
		int val = Character.digit(b & 0xff, 16);
		if (val < 0)
			throw new TransformationException(Character.toString((char)b));
		return val;
	}
	
	private static byte digitsToByte(byte b1, byte b2) throws TransformationException
	{
		// High digit first: "%4A" gives (4 << 4) | 10 = 0x4A.
		return (byte)((digitToNibble(b1) << 4) | digitToNibble(b2));

	}

	private static int digitToNibble(char c) throws TransformationException
	{
		int val = Character.digit(c, 16);
		if (val < 0)
			throw new TransformationException(Character.toString(c));
		return val;
	}

	private static byte digitsToByte(char b1, char b2) throws TransformationException
	{
		return (byte)((digitToNibble(b1) << 4) | digitToNibble(b2));
	}

	/**
	 * Performs URL decoding on the supplied {@link ByteBuffer}s as one continuous stream.
	 * @param b {@link ByteBuffer}s to decode.
	 * @return the transformed {@link ByteBuffer}.
	 * @see #transform(ByteBuffer)
	 * @see #decode(byte[])
	 */
	@Override
	public ByteBuffer transform(final ByteBuffer[] b) throws TransformationException {
		// When at most one buffer has data, the single-buffer path is reused and may return that
		// buffer itself.
		int single = condenseToSingleBuffer(b);
		if (single >= 0)
			return transform(b[single]);
		
		// Output never exceeds the total input size, so this allocation is never outgrown.
		ByteBuffer result = ByteBuffer.allocate(BufferUtils.measureRemainingSize(b));
		// percent counts hex digits still owed by an escape, so a "%XY" split across buffer
		// boundaries is still decoded.
		int percent = 0;
		byte percentChar = 0;
		for (ByteBuffer arr : b)
			while (arr.hasRemaining())
			{
				byte c = arr.get();
	
				switch (percent) {
					case 0:	// Normal state, checking for +, %
						switch (c) {
						case '+' :
							c = ' ';
							break;
						case '%' :
							percent = 2;
							continue;
						default :
						}
						break;
					case 2:	// % encountered, got high bits
						percentChar = c;
						--percent;
						continue;
					case 1:	// Got low bits
						c = digitsToByte(percentChar, c);
						--percent;
						break;
				}
				result.put(c);
			}
		// Input that ends part way through an escape is rejected rather than silently truncated.
		if (percent > 0)
			throw new TransformationException("Incomplete entity");
		result.flip();
		return result;
	}

	/**
	 * Returns the index of the only {@link ByteBuffer} with remaining bytes.
	 * @param buffers {@link ByteBuffer}s to examine for a single remaining buffer.
	 * @return -1 if more than one {@link ByteBuffer} has remaining bytes, the index of the
	 * single {@link ByteBuffer} with remaining bytes, or 0 if none has any (-1 for an empty array).
	 */
	private static int condenseToSingleBuffer(final ByteBuffer[] b)
	{
		// Bytes could be spread out over many ByteBuffers, so condense...
		int ic = -1;
		// Scans backwards so ic holds the only non-empty index; a second non-empty buffer ends the
		// search.
		for (int i = b.length - 1; i >= 0; --i)
			if (b[i].hasRemaining())
				if (ic < 0)
					ic = i;
				else
					return -1;
		// If every buffer is empty, index 0 stands in so the single-buffer path returns an empty
		// result.
		if (ic < 0 && b.length > 0)
			ic = 0;
		return ic;
	}
	
	/**
	 * Decodes whatever URL-encoded data falls in {@code data}.
	 * @param data {@code byte} array to decode.
	 * @param offset index into the array where to begin converting.
	 * @param length length of data to convert.
	 * @return decoded form of the {@code byte} array, or a copy of the range if it could not be decoded.
	 */
	@Override
	public byte[] capture(byte[] data, int offset, int length) {
		try {
			// A failed decode falls back to a copy of the raw range instead of propagating the
			// error.
			return ByteBufferUtils.toByteArray(transform(ByteBuffer.wrap(data, offset, length)));
		} catch (TransformationException e) {
			// The data could not be decoded.
			return ByteArrayUtils.copy(data, offset, length);
		}
	}

	/**
	 * Convert the {@link CharBuffer} from URL encoding to its perceived form. If there are no URL-encoded parts,
	 * then the input {@code CharBuffer} is returned.  Otherwise, URL-encoded parts are collected as {@code byte}s
	 * and decoded as UTF-8, while other characters are copied as they are.
	 * <br/><b>Note: </b>If decoding fails, the input {@link CharBuffer} is returned with its position restored.
	 * @param buf {@link CharBuffer} to convert.
	 * @return the converted {@link CharBuffer} or the same {@code buf} if there was no work to do.
	 * @see java.nio.charset.CharsetDecoder
	 */
	@Override
	public CharSequence toDecodedForm(CharBuffer buf) {
		final int origPosition = buf.position();
		try
		{
			int startInputCopy = buf.position();
			DecodeHelper helper = null;
			while (buf.hasRemaining())
			{
				byte b;
				int posBeforeDecode = buf.position();
				// Characters are taken from a CharBuffer but passed to digitsToByte as chars, so
				// any non-hex char after '%' throws and aborts the decode.
				switch (buf.get()) {
					case '+' :
						b = ' ';
						break;
					case '%' :
						try {
							b = digitsToByte(buf.get(), buf.get());
						} catch (BufferUnderflowException e) {
							throw new TransformationException("Incomplete entity", e);
						}
						break;
					default :
						continue;
				}
				if (helper == null)
					helper = new DecodeHelper();
				// The literal run since the last escape is flushed first so text and decoded bytes
				// keep their order.
				helper.addChars(buf, startInputCopy, posBeforeDecode);
				startInputCopy = buf.position();
				helper.addByte(b);
			}
			// With no escapes, buf is returned at the end of its content; otherwise the trailing
			// literal run from here is appended.
			buf.position(startInputCopy);
			if (helper == null)
				return buf;

			helper.addChars(buf);
			return helper.finishResult();
		} catch (TransformationException e) {
			// Any bad escape or invalid UTF-8 undoes all progress and returns the input positioned
			// where it started.
			buf.position(origPosition);
			return buf;
		}
	}

	/**
	 * Gathers consecutive decoded bytes and decodes them as UTF-8, so escapes such as "%C3%A9"
	 * form one character; the result grows as needed.
	 */
	private static class DecodeHelper {
		private ByteBuffer						_bytes	= ByteBuffer.allocate(8);
		private final CharsetDecoder			_decoder = Charset.forName("UTF-8").newDecoder()
														.onMalformedInput(CodingErrorAction.REPORT)
														.onUnmappableCharacter(CodingErrorAction.REPORT);
		private CharBuffer						_result;

		void addByte(byte b) throws TransformationException
		{
			makeRoomInBytes(1);
			_bytes.put(b);
		}

		void addChars(CharBuffer buf) throws TransformationException {
			// Pending bytes must end at a literal character, so they are decoded as complete input
			// and a partial UTF-8 sequence fails here.
			convertBytes(true);
			makeRoomInResult(buf.remaining());
            _result.put(buf);
		}

		void addChars(CharBuffer buf, int start, int end) throws TransformationException {
			if (start == end)
				return;
			CharBuffer inputCopy = buf.asReadOnlyBuffer();
			inputCopy.position(start);
			inputCopy.limit(end);
			addChars(inputCopy);
		}

		CharBuffer finishResult() throws TransformationException {
			convertBytes(true);
            _result.flip();
            return _result;
		}
		
		private void convertBytes(boolean endOfInput) throws TransformationException {
			CoderResult r;
			try {
				_bytes.flip();
				do {
					// Sizes the room from the decoder's average chars per byte, at least 1, and
					// grows again on each overflow.
					makeRoomInResult(Math.max(1, Math.round(_decoder.averageCharsPerByte() * (float)_bytes.remaining())));
					r = _decoder.decode(_bytes, _result, endOfInput);
		    		if (r.isError())
		    			r.throwException();
				} while (r.isOverflow());
				// compact keeps any incomplete trailing UTF-8 bytes for the next call when
				// endOfInput is false.
				_bytes.compact();
				
				if (endOfInput)
				{
					while (true)
					{
						r = _decoder.flush(_result);
						if (r.isOverflow())
							makeRoomInResult(1);
						else if (r.isError())
			    			r.throwException();
						else if (r.isUnderflow())
							break;
					}
					// reset lets the decoder be reused for the next run of bytes.
					_decoder.reset();
				}
			} catch (CharacterCodingException e) {
				throw new TransformationException(e);
			}
		}
		
		private void makeRoomInBytes(int len) throws TransformationException
		{
			if (_bytes.remaining() >= len)
				return;
			// Decoding pending bytes frees space first; the buffer grows only if a partial
			// sequence still fills it.
			convertBytes(false);
			if (_bytes.remaining() >= len)
				return;
			ByteBuffer newBuf;
			_bytes.flip();
			// Growth at least doubles, e.g. capacity 8 becomes 16, keeping repeated appends cheap.
			newBuf = ByteBuffer.allocate(Math.max(_bytes.remaining() + len, _bytes.capacity() * 2));
			newBuf.put(_bytes);
			_bytes = newBuf;
		}

		private void makeRoomInResult(int len){
			if (_result == null)
			{
				_result = CharBuffer.allocate(Math.max(len, 16));
				return;
			}
			if (_result.remaining() >= len)
				return;
			CharBuffer newBuf;
			_result.flip();
			newBuf = CharBuffer.allocate(Math.max(_result.remaining() + len, _result.capacity() * 2));
			newBuf.put(_result);
			_result = newBuf;
		}
	}

	@Override
	public String getName() {
		return TextFactory.getText("URLDecoder.name");
	}

    @Override
    public String toString() {
        return getName();
    }
	
	/**
	 * Deserialization always yields the shared INSTANCE, so only one decoder exists.
	 */
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}
	
	private static final long serialVersionUID = 2407582476491113439L;
	
	public static final URLDecoder INSTANCE = new URLDecoder();

}
