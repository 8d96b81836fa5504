package com.dalvinia.net.http.parsing;

import java.nio.ByteBuffer;

/**
 * An HTTP message parser. This parser is for a message 
 * specific to either an HTTP request or an HTTP response.
 */
public interface HttpParser 
{
/************************************************************************************************
* 
*  P U B L I C   F I E L D S
* 
************************************************************************************************/
    
    /**
     * Value returned to indicate how many bytes remaining to finish the header is unknown,
     * but not zero.
     */
    public static final int EST_HEADER_REMAINING = -1;
    
    /**
     * Value returned to indicate how many bytes remaining to finish the header is unknown,
     * but might be non-zero.
     */
    public static final int EST_ALL_REMAINING = -2;
    
    /**
     * Value returned to indicate how many bytes remaining is unknown because the start-line
     * has not fully parsed.
     */
    public static final int EST_LINE_REMAINING = -3;
    
/****************************************************************************
* 
*  P U B L I C   A P I
* 
****************************************************************************/

    /**
     * Puts the parser in a state so that a new message can be parsed.
     * This method should be called immediately before data begins.
     */
    public void reset();

    /**
     * Parse data from the input buffer.
     * @param input_buffer A buffer with available bytes
     */
    public void parseData(ByteBuffer input_buffer) throws ParsingException ;

    /**
     * Tells the parser that no more data is available. The partial message will be set
     * to complete if possible.
     */
    public void finish();

    /**
     * Whether the start-line has been received entirely.
     * @return true iff the message start line is complete
     */
    public boolean isStartLineComplete();
    
    /**
     * Whether the message header has been received.
     * @return true iff the message header has been parsed successfully.
     */
    public boolean isHeaderComplete();

    /**
     * Whether this message is complete.
     * @return true iff the entire message has been parsed successfully.
     */
    public boolean isComplete();

    /**
     * Sets if content should be saved. When not saved, all transfer or content encodings will be
     * processed, as if the content were being received for immediate display, but the content will
     * not be stored. By default, message content is saved.
     * @param save_content true if the content should be saved
     */
    public void setContentSavingEnabled(boolean save_content) ;

    /**
     * Whether this parser will save content as it parses.
     * @return true if content will be saved as bytes are parsed
     */
    public boolean isContentSavingEnabled();

    /**
     * Sets the listener that gets told when milestone events occur.
     * 
     * @param listener The ParserListener to notify when events occur
     */
    public void setParserListener(ParserListener listener);
    
    /**
     * Allows the body parser pool to be set after the parser has been constructed.
     * 
     * @param body_parser_pool A pool of body parsers already in use by other entities.
     */
    public void setBodyParserPool(BodyParserPool body_parser_pool);

    /**
     * Estimates the number of remaining bytes needed to finish
     * reading the current message. Optimizing message reading for
     * particular message sizes saves the heaviest objects from having to
     * perform resize operations. Note: if this parser is reused, this will return stale values
     * until a reset() occurs. This parser will perform excessive resize operations on reuse
     * with a message that is only slightly larger than the previous message.
     * @return Number of remaining bytes, excluding those currently held
     * in the input buffer.
     */
    public int estimateRemainingBytes();
}
