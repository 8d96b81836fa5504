package com.dalvinia.net.http.parsing;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpTransaction;

import java.nio.ByteBuffer;

/**
 * Manages one or more messages (and therefore also their byte representations)
 * for transmission.
 */
public interface HttpAssembler<M extends HttpMessage>
{
/****************************************************************************
* 
*  P U B L I C   A P I
* 
****************************************************************************/

   /**
    * Sets the message to be written.
    * 
    * @param message A message to pool during writing
    * @param transaction The transaction attached to the message
    * 
    */
    public void setMessage(M message, HttpTransaction transaction);

    /**
     * Get the main message being written.
     * 
     * @return An HttpMessage.
     */
    public M getMessage();
    
    /**
     * Initialize this assembler to write all messages held. This must be called every time the 
     * assembler is used again, either because it was reused or because it was reused to write 
     * retried.
     * 
     * @throws OutOfDataError When this writer has already written messages, no more can be added 
     *                        until the object is re-initialized.
     */
    public void init() throws OutOfDataError;

    /**
     * Whether this assembler has been initialized for a fresh write.
     * 
     * @return true if the assembler has been inited.
     */
    public boolean isInitialized();
    
    /**
     * Good for buffered writers - Represent the bytes held as a byte buffer. This can be used 
     * to do a single synchronous or asynchronous write of any amount of data. It should perform 
     * the view, read, rewind, etc. as appropriate for the particular buffer created.
     *
     * @param buffer The buffer to write to
     * @return The number of bytes written
     */
    public int writeBytes(ByteBuffer buffer);
    
    /**
     * For message assemblers that support writing to the socket in chunks, this returns
     * the total number of bytes held. This is also the total number of bytes that must be
     * written by the socket.
     * 
     * @return A byte count, >= 0
     */
    public int getTotalBytes();

    /**
     * How many message bytes have been consumed and saved from the buffer, so far.
     * 
     * @return A number >= 0.
     */
    public int getBytesWritten();
    
    /**
     * Whether all the bytes have been delivered.
     * 
     * @return true if all messages in this writer have been created as bytes and that all such 
     *         bytes have been delivered to I/O.
     */
    public boolean isComplete();

    /**
     * Provides a count of message capture objects which are being held after this assembler has 
     * completed. This can be used to optimize the way assemblers are returned to the pool after 
     * message capture.
     * <br><br>
     * The value should also be either the same as what is returned by the assembler used to create 
     * the bytes, or be exactly one less - depending on whether the message creation process itself 
     * informed the assembler that the message it has just assembled should not be included in the 
     * captured message list.
     * <br><br>
     * This method should be called before capturing and returning the messages - depending on the 
     * implementation, those messages might be non-cached copies that should not be returned to a 
     * caching parser.
     * 
     * @return A non-negative integer
     */
    public int countHeldMessages();

    /**
     * Begins a capture process that produces message objects that are "read/write", in the sense 
     * that they have the same exact form as if they were parsed into memory from I/O, and their 
     * contents should essentially be duplicates of the data used to create them.
     * <br><br>
     * Such messages are needed to be used in more advanced scenarios, where modifications 
     * to one part of the message must be reflected in other parts, such as "Content-Length" when 
     * editing message content. Generally speaking, messages returned by the parser during I/O will 
     * be in a read/write form, while those created by a test builder will be write-only, until 
     * they are captured by this assembler.
     * 
     * @param status_code A status code corresponding to a response that may occur while
     *                    sending this request.
     * @return A captured copy of the message used to create this assembler.
     */
    public M captureWrittenMessage(int status_code);
    
    /**
     * The index of the message that should be the "main" message, when this writer holds more 
     * than one.
     * 
     * @return A non-negative index of a message object.
     */
    public int captureIndexOfBaseMessage();
}
