package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpMessage;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;

public class ContentParserFactory
  {
    @SuppressWarnings("unchecked")
    public ContentParserFactory(int queue_capacity)
      {
        // There is one pool queue per entry in QUEUE_CLASSES, indexed by the constants below.
        _available_parsers = new ArrayBlockingQueue[QUEUE_CLASSES.length];
        for (int i = _available_parsers.length - 1; i >= 0; --i)
          {
            _available_parsers[i] = new ArrayBlockingQueue<ContentParser>(queue_capacity, false);
          }
      }
    
    public void configureParserFor(BodyParser parser, HttpMessage message, boolean save_content, boolean expect_content_encoding)
      {
        if (parser == null) return;
        // A parser that already has a content parser is left as it is.
        if (parser.getContentParser() != null) return;
        
        /* Whether an embedded parser is needed to decode
         * the data depends both on whether the content
         * was saved, as well as whether a content encoding 
         * is even expected.
         */
      
        if (!save_content) expect_content_encoding = true;
        parser.setContentParser(prepareParserFor(message, save_content, expect_content_encoding));
        
        /* When saving content without an expected encoding, the chunked
         * parser is given the content parser's buffer.
         */
         
        if (!expect_content_encoding && parser instanceof BodyParserChunked)
          {
            BodyParserChunked bpc = (BodyParserChunked)parser;
            ContentParser cp = parser.getContentParser();
            // The chunked parser writes straight into the saving parser's buffer, so the content
            // is not copied a second time.
            bpc.setChunkBuffer(cp.peekContentBuffer());
          }
      }
    
    private ContentParser fetchParser(int index)
      {
        // poll returns null when the pool is empty, and callers then create a new parser.
        return _available_parsers[index].poll(); 
      }

    ContentParser prepareParserFor(HttpMessage message, boolean saving_body, boolean withContentEncoding)
      {
        ContentParser result = null;
        
        // if not saving, no need to analyze anything
        
        if (!saving_body)
        {
            result = fetchParser(DISCARDING_PARSER);
            if (result == null) result = new ContentDiscardingParser();
        }
        else
        {
            // content saved, should check headers to give created parser correct context encoding
            
            int header_i = -1;
            HeaderSet headers = message.getHeaders();
            // Without withContentEncoding, header_i stays -1 and a saving parser is always used.
            if (withContentEncoding) header_i = headers.findHeaderByID(HeaderID.CONTENT_ENCODING);
            if (header_i >= 0)
            {
                int cei_value_i = headers.getHeaderValueStart(header_i);
                int cei_value_sz = headers.getHeaderValueLength(header_i);
                byte[] bytes = headers.peekBytes();
    
                // The "x-" prefix is matched without case; the remainder is then compared against
                // the known encoding byte strings.
                if (ByteArrayUtils.startsWithIgnoreCase(bytes, cei_value_i, XPREFIX))
                {
                    /* There's a special case, where new compression schemes are prefixed with
                     * "x-"; we strip this out because we're not interested in the judgment,
                     * just the result.
                     */
                    
                    cei_value_i += XPREFIX.length;
                    cei_value_sz -= XPREFIX.length;
                }
                
                if (ByteArrayUtils.equalsSubarray(bytes, cei_value_i, cei_value_sz, HttpConstants.ENCODING_CONTENT_GZIP_BYTES))
                {
                    result = fetchParser(GZIP_PARSER);
                    if (result == null) result = new GZipContentParser();
                }
                else if (ByteArrayUtils.equalsSubarray(bytes, cei_value_i, cei_value_sz, HttpConstants.ENCODING_CONTENT_DEFLATE_BYTES))
                {
                    result = fetchParser(DEFLATE_PARSER);
                    if (result == null) result = new ZlibContentParser();
                }
            }
            // Unknown or missing encodings fall back to saving the bytes unchanged.
            if (result == null)
            {
                result = fetchParser(SAVING_PARSER);
                if (result == null)
                {
                    /* The fallback method is just to save the content in whatever form it's in.
                     */
                     
                    result = new ContentSavingParser();
                }
            }
        }
        return result;
       }  
    /**
     * This must stay in step with the header checks in prepareParserFor.
     */
    public static Class<? extends ContentSavingParser> getContentParserType(HttpMessage message)
      {
        /* Determine the same parser type as would be generated by prepareParserFor,
         * but without allocating a parser.
         */
         
        HeaderSet headers = message.getHeaders();
        int header_i = headers.findHeaderByID(HeaderID.CONTENT_ENCODING);
        if (header_i >= 0)
        {
            int cei_value_i = headers.getHeaderValueStart(header_i);
            int cei_value_sz = headers.getHeaderValueLength(header_i);
            byte[] bytes = headers.peekBytes();

            if (ByteArrayUtils.startsWithIgnoreCase(bytes, cei_value_i, XPREFIX))
            {
                /* There's a special case, where new compression schemes are prefixed with
                 * "x-"; we strip this out because we're not interested in the judgment,
                 * just the result.
                 */
                
                cei_value_i += XPREFIX.length;
                cei_value_sz -= XPREFIX.length;
            }
            
            if (ByteArrayUtils.equalsSubarray(bytes, cei_value_i, cei_value_sz, HttpConstants.ENCODING_CONTENT_GZIP_BYTES))
            {
                return GZipContentParser.class;
            }
            else if (ByteArrayUtils.equalsSubarray(bytes, cei_value_i, cei_value_sz, HttpConstants.ENCODING_CONTENT_DEFLATE_BYTES))
            {
                return ZlibContentParser.class;
            }
        }
        return ContentSavingParser.class; 
      }
    
    /**
     * This method delivers a content parser to this factory's queue
     * for its class, from which the allocation methods of this class
     * take parsers. Parsers of other classes are ignored.
     * 
     * @param parser the parser to add to the queue. The fact that
     * the parser is added to the queue means that any calls to
     * methods that allocate a parser for the same data type may
     * return the argument object. Note that the object is reset
     * when added to the queue, so the safest approach to make
     * sure that there are no data consistency issues is just
     * to discard a reference to the object.
     */
     
    public void recycle(ContentParser parser)
      {
        if (parser == null) return;
        Class<?> c = parser.getClass();
        int i = 0;
        // Only exact classes in QUEUE_CLASSES are pooled. Subclasses and other parsers are
        // dropped, and a parser of those kinds is not reset.
        while (QUEUE_CLASSES[i] != c)
          {
            ++i;
            if (i >= QUEUE_CLASSES.length) return;
          }
        parser.reset();
        // offer drops the parser when the queue is full; with the global factory, that is beyond
        // 15 parsers per class.
        _available_parsers[i].offer(parser);
      }
    
    /**
     * The global factory is weakly held, so its pools can be collected when unused; a new one is
     * built when needed.
     */
    static synchronized ContentParserFactory getFactory()
      {
        ContentParserFactory result = null;
        if (GLOBAL_FACTORY != null) result = GLOBAL_FACTORY.get();
        if (result == null)
          {
            result = new ContentParserFactory(15);
            GLOBAL_FACTORY = new WeakReference<ContentParserFactory>(result);
          }
        return result;
     }
    
    public static void createParserFor(BodyParser parser, HttpMessage message, boolean save_content, boolean expect_content_encoding)
      {
        getFactory().configureParserFor(parser, message, save_content, expect_content_encoding);        
      }
    
    private final ArrayBlockingQueue<ContentParser>[] _available_parsers;
    
    private static final Class<?>[] QUEUE_CLASSES = 
        {
        	ContentDiscardingParser.class,
        	ContentSavingParser.class,
        	ZlibContentParser.class,
        	GZipContentParser.class };
    
    // the constants below are indices to QUEUE_CLASSES
    private static final int DISCARDING_PARSER = 0;
    private static final int SAVING_PARSER = 1;
    private static final int DEFLATE_PARSER = 2;
    private static final int GZIP_PARSER = 3;
    private static final byte[] XPREFIX = "x-".getBytes();
    
    private static Reference<ContentParserFactory> GLOBAL_FACTORY = null;
}
