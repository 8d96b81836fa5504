package com.dalvinia.net.encoding;

import static org.junit.Assert.assertEquals;

import com.aldelix.util.URLDecoder;
import com.aldelix.util.URLEncoder;
import com.dalvinia.trainer.playback.fields.asm2.EncodableDetectorBase.EscapeDecoder;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The decoder chains the dynamic-field detectors build (EscapeDecoder.createDecoder) to turn text
 * found in a page or script into the encoding a request field uses: HTML entities or JavaScript
 * escapes first, then form-URL encoding (passed unit by unit) or URL decoding (a buffered stage).
 * Bytes and characters must give the same result.
 */
public class DecoderChainsTest
{
    @Test
    public void escapesDecodeStraightIntoFormUrlEncoding() throws Exception
    {
        IVariableDecoder js = EscapeDecoder.JAVASCRIPT.createDecoder(URLEncoder.FORM_URL_ENCODER);
        // unicode and hex escapes, a surrogate pair, quotes, backslash, a character standing for
        // itself, a line continuation, and a backslash at the very end
        assertBoth(js, "a\\u0026b\\x20c\\\"d\\\\e\\u00e9\\ud83d\\ude00\\q\\\nz\\",
                   "a%26b+c%22d%5Ce%C3%A9%F0%9F%98%80qz%5C");
        // an escaped backslash does not start another escape
        assertBoth(js, "\\\\n", "%5Cn");

        IVariableDecoder html = EscapeDecoder.HTML.createDecoder(URLEncoder.FORM_URL_ENCODER);
        // named and numeric references (a numeric one may go without ';'), a decoded '&' that is
        // not read again, and references that are not ones
        assertBoth(html, "&lt;b&gt; &amp;amp; &#x41;&#66z &bogus; &copy &#0;",
                   "%3Cb%3E+%26amp%3B+ABz+%26bogus%3B+%26copy+%26%230%3B");

        // JSON written by the field parsers reads back as it was
        byte[] text = "it's \"q\"\n\t\\ caf\u00e9 \u0001".getBytes(StandardCharsets.UTF_8);
        ByteBuffer encoded = JavascriptEncodingTransform.ENCODE.transform(ByteBuffer.wrap(text));
        ByteBuffer decoded = JavascriptEncodingTransform.DECODE.transform(encoded);
        byte[] round_trip = new byte[decoded.remaining()];
        decoded.get(round_trip);
        assertEquals(new String(text, StandardCharsets.UTF_8), new String(round_trip, StandardCharsets.UTF_8));
    }

    @Test
    public void bufferedStagesRunInOrder() throws Exception
    {
        // URL decoding is not multi-pass: the escapes are decoded first, over the whole value
        IVariableDecoder js_then_url = EscapeDecoder.JAVASCRIPT.createDecoder(URLDecoder.INSTANCE);
        assertBoth(js_then_url, "q\\u003d1%2B2\\x26r=%C3%A9+x", "q=1+2&r=\u00e9 x");

        IVariableDecoder html_then_url = EscapeDecoder.HTML.createDecoder(URLDecoder.INSTANCE);
        assertBoth(html_then_url, "a=1&amp;b=%26&amp;c=d+e", "a=1&b=&&c=d e");

        // no stages leave the value as it is
        assertBoth(new MultiStageBufferedVariableDecoder(), "x&amp;y", "x&amp;y");
    }

    /** Decodes the text as bytes (a range inside a larger array) and as characters. */
    private static void assertBoth(IVariableDecoder decoder, String input, String expected)
    {
        byte[] raw = ("<<" + input + ">>").getBytes(StandardCharsets.UTF_8);
        byte[] from_bytes = decoder.capture(raw, 2, raw.length - 4);
        assertEquals("bytes of " + input, expected, new String(from_bytes, StandardCharsets.UTF_8));
        CharBuffer chars = CharBuffer.wrap("<<" + input + ">>");
        chars.position(2).limit(chars.limit() - 2);
        assertEquals("characters of " + input, expected, decoder.toDecodedForm(chars).toString());
    }
}
