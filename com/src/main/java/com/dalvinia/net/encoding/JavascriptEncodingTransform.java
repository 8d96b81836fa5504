package com.dalvinia.net.encoding;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;

import java.nio.ByteBuffer;

/**
 * Escapes a value for use inside a JavaScript or JSON string literal ({@link #ENCODE}), and
 * undoes such escapes ({@link #DECODE}). The escapes written are valid in both languages and in
 * literals quoted either way: a double quote becomes {@code \"}, a single quote
 * {@code \\u0027}, a backslash {@code \\}, and control characters their short escape or
 * {@code \\u00XX}. Bytes of 0x80 and above pass unchanged, so UTF-8 text stays as it is.
 */
public enum JavascriptEncodingTransform implements InvertableTransform
{
	ENCODE
	{
		@Override
		public ByteBuffer transform(ByteBuffer input)
		{
			ByteBuffer output = ByteBuffer.allocate(measureEncodedSize(input));
			while (input.hasRemaining())
				encodeByte(input.get(), output);
			output.flip();
			return output;
		}

		@Override
		public JavascriptEncodingTransform invert()
		{
			return DECODE;
		}
	},
	DECODE
	{
		@Override
		public ByteBuffer transform(ByteBuffer input)
		{
			byte[] encoded = new byte[input.remaining()];
			input.get(encoded);
			return ByteBuffer.wrap(JavascriptDecoder.JAVASCRIPT_ONLY_DECODER.capture(encoded, 0, encoded.length));
		}

		@Override
		public JavascriptEncodingTransform invert()
		{
			return ENCODE;
		}
	};


	public abstract ByteBuffer transform(ByteBuffer input);


	public abstract JavascriptEncodingTransform invert();


	public ByteBuffer transform(ByteBuffer[] inputs)
	{
		int size = 0;
		for (ByteBuffer input : inputs)
			size += input.remaining();
		ByteBuffer joined = ByteBuffer.allocate(size);
		for (ByteBuffer input : inputs)
			joined.put(input);
		joined.flip();
		return transform(joined);
	}


	public String getName()
	{
		return TextFactory.getText(JavascriptEncodingTransform.class.getSimpleName() + '.' + name() + ".name");
	}


	private static int measureEncodedSize(ByteBuffer input)
	{
		int size = 0;
		for (int i = input.position(); i < input.limit(); i++)
			size += encodedLength(input.get(i));
		return size;
	}


	private static int encodedLength(byte b)
	{
		switch (b)
		{
		case '"':
		case '\\':
		case '\b':
		case '\f':
		case '\n':
		case '\r':
		case '\t':
			return 2;
		case '\'':
			return 6;
		default:
			return (b >= 0 && b < 0x20) || b == 0x7f ? 6 : 1;
		}
	}


	private static void encodeByte(byte b, ByteBuffer output)
	{
		switch (b)
		{
		case '"': output.put((byte) '\\').put((byte) '"'); return;
		case '\\': output.put((byte) '\\').put((byte) '\\'); return;
		case '\b': output.put((byte) '\\').put((byte) 'b'); return;
		case '\f': output.put((byte) '\\').put((byte) 'f'); return;
		case '\n': output.put((byte) '\\').put((byte) 'n'); return;
		case '\r': output.put((byte) '\\').put((byte) 'r'); return;
		case '\t': output.put((byte) '\\').put((byte) 't'); return;
		default:
			if (b == '\'' || (b >= 0 && b < 0x20) || b == 0x7f)
			{
				output.put((byte) '\\').put((byte) 'u').put((byte) '0').put((byte) '0');
				output.put(HEX_DIGITS[(b >> 4) & 0x0f]).put(HEX_DIGITS[b & 0x0f]);
			}
			else
			{
				output.put(b);
			}
		}
	}

	private static final byte[] HEX_DIGITS = "0123456789abcdef".getBytes();
}
