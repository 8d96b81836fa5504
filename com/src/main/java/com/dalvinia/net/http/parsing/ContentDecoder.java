package com.dalvinia.net.http.parsing;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ContentDecoder is a utility class. It implements operations to
 * read content from HttpMessages into usable sequence types such
 * as Strings or byte arrays. The methods include modes for full
 * and prefix decodes.
 */

public class ContentDecoder
  {
    /**
     * Retrieves the contents associated with the supplied message. This
     * method will return a buffer holding the de-chunked data, decoded
     * by the content parser chosen for the message's content encoding.
     * 
     * @param message the HttpMessage object to retrieve data from.
     * @return the byte array specifying the content
     * or null if only header data was read from the message.
     * @exception ParsingException if the message body was previously
     * copied but the data appears to be corrupt. This can occur 
     * when compressed data is decompressed and an error occurs 
     * in the process. PRECONDITION: the message must be non-null.
     */
    
    public static ByteArrayBuffer decode(HttpMessage message)
        throws ParsingException
    {
        // A null parser type means the message has no body to decode, so null is returned before
        // any parser is taken from the pool.
        Class parser_type = BodyParserFactory.determineParserType(message);
        if (parser_type == null) return null;
        
        ContentParserFactory factory = ContentParserFactory.getFactory();
        ContentParser content_parser = factory.prepareParserFor(message, true, true);
        
        MessageBody body = message.getBody();
        
        // An unencoded, unchunked body is already the content; the body's own array is wrapped and
        // the parser goes straight back to the pool.
        if (content_parser.getClass() == ContentSavingParser.class && parser_type != BodyParserChunked.class)
        {
            // no need to copy if the content already exists and the data is unencoded
            factory.recycle(content_parser);
            return new ByteArrayBuffer(body.peekBytes(), body.getLength());
        }
        
        // The read-only view keeps the parsers from writing into the message body's array.
        ByteBuffer buffer = ByteBuffer.wrap(body.peekBytes(), 0, body.getLength()).asReadOnlyBuffer();
        content_parser.suggestRawContentSize(body.getLength());
        
        if (parser_type == BodyParserChunked.class)
        {
            // CHUNKED_BODY_PARSER and GZIP_SIZE_READER are shared statics, so every chunked decode
            // is serialized on this lock.
            synchronized(CHUNKED_BODY_PARSER)
            {
               try
                {
                    if (content_parser instanceof GZipContentParser)
                    {
                        /* The size field is in little endian, yet we have to read it
                         * BEFORE fully decoding. It's also the last four bytes of the
                         * gzip stream, so the chunked data is parsed once to find it.
                         */
                         
                        try
                        {                	
                            // The gzip trailer stores the uncompressed size as a little-endian
                            // 32-bit value; the absolute getInt in GZipSizeReader reads it with
                            // this byte order.
                            buffer.order(ByteOrder.LITTLE_ENDIAN);
                            CHUNKED_BODY_PARSER.setContentParser(GZIP_SIZE_READER);
                            CHUNKED_BODY_PARSER.parseData(buffer);
                            // A truncated chunked stream would leave the trailer unread, so
                            // decoding stops here rather than passing a wrong size hint.
                            if (!CHUNKED_BODY_PARSER.isComplete()) throw new ParsingException("Chunked transaction incomplete");
                            // A negative size means fewer than four bytes reached the reader, and
                            // no size hint is given.
                            if (GZIP_SIZE_READER._decompressed_size >= 0) ((GZipContentParser)content_parser).setDecompressedSize(GZIP_SIZE_READER._decompressed_size);
                            CHUNKED_BODY_PARSER.reset();
                            // The size pass consumed the buffer; rewinding lets the real decode
                            // read the same bytes from the start.
                            buffer.rewind();
                        }
                        finally
                        {
                            // Resetting in finally keeps a failed pass from leaving a stale size
                            // for the next caller.
                            GZIP_SIZE_READER.reset();
                        }
                    }
                    CHUNKED_BODY_PARSER.setContentParser(content_parser);
                    CHUNKED_BODY_PARSER.parseData(buffer);
                }
                finally
                {
                    // The shared chunked parser is detached and reset even on failure, so it never
                    // holds a pooled parser that has been recycled.
                    CHUNKED_BODY_PARSER.setContentParser(null);
                    CHUNKED_BODY_PARSER.reset();
                }
            }
        }
        else
        {
            content_parser.parseData(buffer, true);
        }
        
        // The buffer is taken before recycling, because recycle resets the parser.
        ByteArrayBuffer result = content_parser.takeContentBuffer();
        factory.recycle(content_parser);
        return result;
    }
    
    private static final BodyParserChunked CHUNKED_BODY_PARSER = new BodyParserChunked();
    private static final GZipSizeReader GZIP_SIZE_READER = new GZipSizeReader();
    private static final int DECODING_TRANSFER_SIZE = 2048;
    
    /**
     * Reads the last four bytes handed to it as the gzip size field and discards the data.
     */
    private static class GZipSizeReader extends ContentDiscardingParser
    {
        int _decompressed_size;
        
        public GZipSizeReader()
        {
        }
    
        public void reset()
        {
            super.reset();
            _decompressed_size = -1;
        }
    
        public void parseData(ByteBuffer buffer)
        {
            // Only the last chunk's data reaches this method when it is read, so the size is
            // overwritten on each call and the final call wins.
            if (buffer.remaining() >= 4) _decompressed_size = buffer.getInt(buffer.limit() - 4);
            else _decompressed_size = -1;
            super.parseData(buffer);
        }
    }
        
    /**
     * This constant specifies the ellipsis character to use when a header is truncated in
     * a getText_____ call.
     */
    public final static char ELLIPSIS = 0x2026;
       
    /**
     * Decodes the text associated with the message, up to a specified character limit. This 
     * method is optimized to be speedy when decoding large messages and a limited number of 
     * characters. The implementation attempts to allocate memory resources as necessary rather 
     * than all at once.
     * 
     * @param message the stream object to decode.
     * @param offset the offset in the body of the message of the first byte to decode.
     * @param length the desired length of the byte sequence to decode. Notice that
     * since different character sets encode differently, the exact decoded
     * length is not known until decode time.
     * @param max_characters the maximum number of characters to include when decoding the
     * text.
     * @return a String specifying the content. This method
     * returns null if only header data was read from the message.
     */
    
    public static String decodeTextContent(HttpMessage message, int offset, int length, int max_characters)
    {
        // any negative value has the msb set
        if ((offset | length | max_characters) < 0) throw new IllegalArgumentException();
    
        // A message with no body yields null, which matches the header-only case.
        MessageBody body = message.getBody();
        if (body == null) return null;
    
        // if the message text is already loaded, it could be all we need
        if (offset == 0 && length >= body.getLength())
        {
            String content = body.peekTextContent();
            if (content != null)
            {
                // Truncation keeps max_characters characters in total: max_characters - 1 of
                // content plus the ellipsis.
                if (max_characters < content.length())
                {
                    StringBuilder sb = new StringBuilder(max_characters);
                    sb.append(content, 0, max_characters - 1);
                    sb.append(ELLIPSIS);
                    return sb.toString();
                }
                else return content;
            }
        }
        
        // having gotten this far, we're going to have to decode
        
        ByteArrayBuffer content = message.getContent();
        if (content == null) return null;
        
        int content_length = content.getDataLength();
        
        // The wrapped window is clamped to the stored data, and a negative span becomes zero. For
        // example, with 100 bytes, offset 90 and length 50, the window is 10 bytes.
        ByteBuffer buffer = ByteBuffer.wrap(
        	content.peekByteArray(),
        	offset,
        	Math.max(0, Math.min(content_length - offset, length)));
        	
        // The StringBuilder capacity depends on whether the byte window is cut to fit
        // max_characters.
        StringBuilder sb;
        
        // at this point decoding is practically assured; we'll create a StringBuilder and return it
        
        CharsetDecoder dec = message.getContentTextCharset().newDecoder();
        // REPLACE makes bad input turn into replacement characters instead of exceptions, so the
        // decode loop only has to deal with overflow.
        dec.onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
        
        float chars_per_byte = dec.averageCharsPerByte();
        // This is an estimate of the bytes that decode to max_characters. For example, 100
        // characters at 0.5 characters per byte gives 200 bytes.
        int bytes_for_max_chars = Math.round(max_characters / chars_per_byte); 
        
        /* If we're using a maximum length, then we need to compute the number of 
         * bytes necessary to decode the requested # of characters.
         */
        
        boolean shrunk = (max_characters != Integer.MAX_VALUE)
            && (bytes_for_max_chars < buffer.remaining());
        
        // Because the cut is based on the average rate, the decoded text may hold somewhat more or
        // fewer characters than max_characters.
        if (shrunk)
        {
            /* The new limit won't overflow, because bytes_for_max_chars < buffer.remaining(),
             * which can't exceed the value of an int.
             */
            
            buffer.limit(buffer.position() + bytes_for_max_chars);
        
            /* We have the max characters we could possibly require. If this is in fact
             * the exact number needed, no problem, no harm, no foul.
             */
             
            sb = new StringBuilder(max_characters + 1);
        }
        else
        {
            // estimate the capacity from the decoder's average chars per byte, with a little slack
             
            int init_capacity = Math.round((chars_per_byte + 0.05f) * buffer.remaining()) + 32;
            // A charset whose average is wrong can make the estimate negative or huge; the
            // fallback sizes the builder at one character per byte.
            try
            {
                sb = new StringBuilder(init_capacity);
            }
            catch (NegativeArraySizeException e)
            {
                reportCharsetProblem(dec.charset().name(), chars_per_byte, e);
                sb = new StringBuilder(buffer.remaining());
            }
            catch (OutOfMemoryError oome)
            {
                /* A large estimate may fail to allocate; fall back to one
                 * character per byte. Small requests that fail are rethrown.
                 */
                 
                if (init_capacity <= 0x20000) throw oome;
                sb = new StringBuilder(buffer.remaining());
                reportCharsetProblem(dec.charset().name(), chars_per_byte, oome);
            }
        }
        
        // The text is decoded in 2048-character steps, so no full-size intermediate char array is
        // created.
        fastForward(sb, CharBuffer.allocate(DECODING_TRANSFER_SIZE), buffer, dec);
        // The references are dropped early so that large arrays can be collected before toString
        // copies the text.
        buffer = null;
        content = null;
        
        if (shrunk) sb.append(ELLIPSIS);
        String result = sb.toString();
        sb = null;
        
        // Only a full, untruncated decode is cached as the body's text, so a partial or truncated
        // string is never returned later as the whole content.
        if (offset == 0 && length >= content_length && !shrunk) body.setTextContent(result);
        return result;
    }
    
    /**
     * Fast-forwards the given byte buffer through the decoder, appending the results 
     * to the provided string builder. The argument c_buf is used as a working buffer 
     * to hold decoded characters.
     * 
     * @param sb The string builder where the result should be accumulated. If null, no string
     * is built.
     * @param c_buf The working character buffer; nothing of importance is left in it when this
     * method returns.
     * @param b The bytes to decode.
     * @param dec The CharsetDecoder that can convert the bytes to characters.
     * @return the total number of characters that went into the string builder. If sb is null, this
     * is the total number of characters that WOULD go in if decoding to a string were requested.
     */

    public static int fastForward(StringBuilder sb, CharBuffer c_buf, ByteBuffer b, CharsetDecoder dec)
    {
        // Decoding repeats while the output buffer overflows, and the decoder is then flushed in
        // the same way, so output held back by the decoder is kept.
        int ct = 0;
        CoderResult r;
        do
          {
            // With endOfInput set to true, trailing partial sequences are handled by the decoder's
            // error action and do not remain in b.
            r = dec.decode(b, c_buf, true);
            c_buf.flip();
            ct += c_buf.remaining();
            if (sb != null) sb.append(c_buf);
            c_buf.clear();
          }
        while (r.isOverflow());
        // The decoder is not reset here, so the caller must supply a fresh or reset decoder.
        do
          {
            r = dec.flush(c_buf);
            c_buf.flip();
            ct += c_buf.remaining();
            if (sb != null) sb.append(c_buf);
            c_buf.clear();
          }
        while (r.isOverflow());
        return ct;
    }

    /**
     * Encodes the characters into a reusable byte buffer until none remain, returning
     * the total number of bytes produced.
     * 
     * @param chars the characters to encode.
     * @param reusable_buffer a byte buffer that may have its limit moved
     *   freely, but whose contents and array may not be assumed to remain intact.
     * @param encoder the encoder to use to encode the characters to bytes.
     * @return an integer specifying the number of bytes produced from the character sequence
     *   when encoded with the specified encoder.
     */
  
    public static int measureBytes(CharBuffer chars, ByteBuffer reusable_buffer, CharsetEncoder encoder)
    {
        int read_size = 0;
        
        CoderResult r;
        do 
          {
            // Only the position is counted and the buffer is then cleared, so nothing written into
            // reusable_buffer is kept.
            r = encoder.encode(chars, reusable_buffer, true);
            read_size += reusable_buffer.position();
            reusable_buffer.clear();
          }
        while (r.isOverflow());
        
        // If encoding stops on an error result, measuring ends there and the remaining chars are not counted.
        do 
          {
            r = encoder.flush(reusable_buffer);
            read_size += reusable_buffer.position();
            reusable_buffer.clear();
          }
        while (r.isOverflow());
        // The encoder is reset before returning, so the caller can reuse it.
        encoder.reset();
        return read_size;
    }
    
    private static final ConcurrentHashMap<String, Charset> KNOWN_CHARSETS = new ConcurrentHashMap<String,Charset>();
    private static final Set<String> KNOWN_PROBLEMATIC_CHARSETS = new ConcurrentSkipListSet<String>();
    
    /**
     * Matches a run of word and punctuation characters that starts and ends with a word character.
     * It is used to pull a usable name out of an illegal charset label.
     */
    private static final Pattern LEGAL_CHARSET_NAME = Pattern.compile("\\w(?:[\\w\\Q-+.:_\\E]*\\w)?");

    public static Charset lookupCharsetForConversion(String charset_name)
    {
        // A null name maps to the platform default charset and is not cached.
        if (charset_name == null) return Charset.defaultCharset();
        Charset result = KNOWN_CHARSETS.get(charset_name);
        if (result != null) return result;
        try
        {
            result = Charset.forName(charset_name);
            // putIfAbsent lets concurrent lookups race without harm; both threads resolve to the
            // same charset.
            KNOWN_CHARSETS.putIfAbsent(charset_name, result);
        }
        catch (UnsupportedCharsetException unsupported)
        {
            result = Charset.defaultCharset();
            // Unsupported names are cached as the default, so the lookup and the log message
            // happen once per name.
            if (KNOWN_CHARSETS.putIfAbsent(charset_name, result) == null)
            {
                Debug.log.out("Unsupported charset: \"" + charset_name + "\", assuming default", unsupported);
            }
        }
        catch (IllegalCharsetNameException illegal)
        {
            Matcher m = LEGAL_CHARSET_NAME.matcher(charset_name);
            // Each legal-looking substring is tried in turn until one resolves. If none does, the
            // default is used and cached under the original name.
            do
            {
                if (!m.find())
                {
                    result = Charset.defaultCharset();
                    if (KNOWN_CHARSETS.putIfAbsent(charset_name, result) == null)
                    {
                        Debug.log.out("Illegal charset \"" + charset_name + "\", assuming default", illegal);
                    }
                    break;
                }
                String alt_name = m.group();
                try
                {
                    result = Charset.forName(alt_name);
                    if (KNOWN_CHARSETS.putIfAbsent(charset_name, result) == null)
                    {
                        Debug.log.out("Illegal charset \"" + charset_name 
                            + "\", replacing with \"" + alt_name + '"', illegal);
                    }
                }
                catch (UnsupportedCharsetException unsupported)
                {
                }
                catch (IllegalArgumentException iae)
                {
                    Debug.log.out("ContentDecoder - malfunction trying to lookup charset \"" 
                        + alt_name + "\" as alternate for invalid charset \"" + charset_name + '"', iae);
                }
            }
            while (result == null);
        }
        return result;
    }

    private static void reportCharsetProblem(String charset, float chars_per_byte, Throwable throwable)
    {
        // each charset is reported only once
        if (KNOWN_PROBLEMATIC_CHARSETS.add(charset))
        {
            Debug.log.out("ContentDecoder - possible charset defect. "
                + "Charset: \"" + charset + "\", average chars per byte: " + chars_per_byte + " Result", throwable);
        }
    }
}
