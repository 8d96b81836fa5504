package com.dalvinia.net.encoding;

import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Runs several decoders one after the other, each over the whole output of the one before,
 * which is buffered in between.
 */
public final class MultiStageBufferedVariableDecoder implements IVariableDecoder
{
	/**
	 * @param decoders the stages, in the order they are applied
	 */
	public MultiStageBufferedVariableDecoder(IVariableDecoder... decoders)
	{
		for (IVariableDecoder decoder : decoders)
		{
			if (decoder == null)
				throw new NullPointerException("decoder");
		}
		// The varargs array is cloned before wrapping, so later changes the caller makes to that
		// array never reach the stage list.
		_decoders = Collections.unmodifiableList(Arrays.asList(decoders.clone()));
	}


	/**
	 * @return the stages, in the order they are applied
	 */
	public List<IVariableDecoder> getDecoders()
	{
		return _decoders;
	}


	public byte[] capture(byte[] data, int offset, int length)
	{
		byte[] result = data;
		int result_offset = offset;
		int result_length = length;
		for (IVariableDecoder decoder : _decoders)
		{
			result = decoder.capture(result, result_offset, result_length);
			// From the second stage on, the input is the whole array the previous stage returned,
			// so the range starts at zero and covers all of it.
			result_offset = 0;
			result_length = result.length;
		}
		if (result == data)
		{
			// No stages: the range is copied, as every decoder returns a new array.
			result = new byte[length];
			System.arraycopy(data, offset, result, 0, length);
		}
		return result;
	}


	public CharSequence toDecodedForm(CharBuffer data)
	{
		CharSequence result = data;
		for (IVariableDecoder decoder : _decoders)
		{
			// Every stage takes a CharBuffer. A stage that returns some other CharSequence has its
			// output wrapped rather than copied before the next stage.
			CharBuffer input = (result instanceof CharBuffer) ? (CharBuffer) result : CharBuffer.wrap(result);
			result = decoder.toDecodedForm(input);
		}
		return result;
	}


	@Override
	public boolean equals(Object obj)
	{
		// Two pipelines are equal only when they hold equal stages in the same order.
		return obj instanceof MultiStageBufferedVariableDecoder && _decoders.equals(((MultiStageBufferedVariableDecoder) obj)._decoders);
	}


	@Override
	public int hashCode()
	{
		return MultiStageBufferedVariableDecoder.class.hashCode() ^ _decoders.hashCode();
	}


	private final List<IVariableDecoder> _decoders;

	private static final long serialVersionUID = 1L;
}
