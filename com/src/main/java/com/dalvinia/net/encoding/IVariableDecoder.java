package com.dalvinia.net.encoding;

import java.io.Serializable;
import java.nio.CharBuffer;

/**
 * Turns data found in a message (for example HTML text) into the form a variable is stored and
 * sent in (for example URL-encoded form data). A decoder is applied either to raw bytes or to
 * character data.
 */
public interface IVariableDecoder extends Serializable
{
	/**
	 * Decodes {@code length} bytes of {@code data} from {@code offset}.
	 *
	 * @return a new array with the decoded bytes; the input is not changed
	 */
	public byte[] capture(byte[] data, int offset, int length);

	/**
	 * Decodes the remaining characters of the buffer. When nothing needs to change, the buffer
	 * itself may be returned, at its original position.
	 */
	public CharSequence toDecodedForm(CharBuffer data);

	/**
	 * The decoder that leaves all data as it is.
	 */
	public static final NullDecoder NULL_DECODER = new NullDecoder();
}
