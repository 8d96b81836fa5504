package com.dalvinia.net.encoding;

import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/**
 * A decoder that can be fed its input piece by piece, so that another decoder can pass each
 * unit it has decoded straight on to it. Each capture is ended by a call to
 * {@code completeCapture} on the same output.
 */
public interface IMultiPassVariableDecoder extends IChainedDecoder
{
	public void capturePart(byte[] input, int offset, int length, ByteArrayBuffer output);

	public void capturePart(ByteBuffer input, ByteArrayBuffer output);

	/**
	 * Decoded characters may arrive one UTF-8 byte per call, so a multi-byte sequence can be split
	 * across calls.
	 */
	public void capturePart(byte b, ByteArrayBuffer output);

	/**
	 * Call once, after the last part of a capture.
	 */
	public void completeCapture(ByteArrayBuffer output);

	public void capturePart(CharSequence string, StringBuilder result);

	/**
	 * A whole code point, not a UTF-16 unit.
	 */
	public void capturePart(int code_point, StringBuilder result);

	public void completeCapture(StringBuilder result);
}
