/*
 * Adapts a list of request data sources to the HttpAssembler contract so one assembled HTTP
 * request can be streamed into byte buffers. Sources are pushed onto the list, and the last entry
 * is the request to emit. The base index marks the entry added from the transaction. init asks the
 * DataSourceAssembler for the last entry's buffers and totals their size. Repeated writeBytes
 * calls then drain those buffers into caller targets until isComplete.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.BufferUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.util.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class HttpAssemblerAdapter implements HttpAssembler<HttpRequest>
{
   /**
    * Ordered request sources: getNextRequest and substituteNextRequest work on the final entry,
    * while captureWrittenMessage reads any entry by position.
    */
   private final List<RequestDataSource> _sources;
   private DataSourceAssembler _assembler;
   private HttpRequest _message;
   private ByteBuffer[] _buffers = null;
   private int _base_request_index = 0;
   private int _total_bytes = -1;
   private int _bytes_written = -1;

   public HttpAssemblerAdapter(DataSourceAssembler assembler)
   {
      _sources = new ArrayList<RequestDataSource>(8);
      _assembler = assembler;
   }

   public void pushSource(RequestDataSource source)
   {
      if (source == null)
         throw new NullPointerException("source");
      _sources.add(source);
   }

   public RequestDataSource getNextRequest()
   {
      // On an empty list this index is -1, and ArrayList.get throws IndexOutOfBoundsException.
      return _sources.get(_sources.size() - 1);
   }

   public RequestDataSource getBaseRequest()
   {
      return _sources.get(_base_request_index);
   }

   public void substituteNextRequest(RequestDataSource source)
   {
      if (source == null)
         throw new NullPointerException("source");
      _sources.set(_sources.size() - 1, source);
   }

   public void startMessage(HttpRequest message, HttpTransaction transaction)
   {
      _message = message;
      // Resetting the counters and buffers stops the previous message's progress from making
      // isComplete true for this one.
      _total_bytes = -1;
      _bytes_written = -1;
      _buffers = null;
      _assembler.setTransaction(transaction);
      // With no transaction no base source is added, so the base index keeps its prior value,
      // which is -1 after setMessage.
      if (transaction != null)
         startBaseRequest(transaction.getRequestDataSource());
   }

   public void setMessage(HttpRequest message, HttpTransaction transaction)
   {
      if (_message == message)
         return;
      // Replacing the message discards every held source, while passing the same message again
      // leaves the list untouched.
      _sources.clear();
      _base_request_index = -1;
      startMessage(message, transaction);
   }

   public void startBaseRequest(RequestDataSource source)
   {
      if (source == null)
         throw new NullPointerException("source");
      _base_request_index = _sources.size();
      _sources.add(source);
   }

   /**
    * @see com.dalvinia.net.http.parsing.HttpAssembler#getMessage()
    */
   public HttpRequest getMessage()
   {
      return _message;
   }

   /**
    * @see com.dalvinia.net.http.parsing.HttpAssembler#init()
    */
   public void init() throws OutOfDataError
   {
      if (_sources.isEmpty())
         throw new IllegalStateException("no request source supplied");
      // Buffers come from the last pushed source, not the base one, so a later push or a
      // substitution changes what gets written.
      _buffers = DataSourceAssembler.getValue(_assembler, getNextRequest());
      _bytes_written = 0;
      _total_bytes = BufferUtils.measureRemainingSize(_buffers);
   }

   /**
    * @see com.dalvinia.net.http.parsing.HttpAssembler#isInitialized()
    */
   public boolean isInitialized()
   {
      return _buffers != null;
   }

   /**
    * @see com.dalvinia.net.http.parsing.HttpAssembler#writeBytes(java.nio.ByteBuffer)
    */
   public int writeBytes(ByteBuffer target)
   {
      int bytes_written = 0;
      // Needs init first, because _buffers is null until then. Each call scans all buffers, and
      // ones drained earlier have nothing remaining and add 0, so writing resumes where the last
      // call stopped. Example: buffers of 10 and 20 bytes written into a 15-byte target copy all
      // 10, then 5 of the second, which is left at position 5 for the next call.
      for (ByteBuffer buffer : _buffers)
      {
         if (buffer.remaining() <= target.remaining())
         {
            bytes_written += buffer.remaining();
            target.put(buffer);
         }
         else
         {
            int old_limit = buffer.limit();
            // Lowering the limit makes put copy only what fits, since put would otherwise throw
            // BufferOverflowException. The original limit is restored right after.
            buffer.limit(target.remaining() + buffer.position());

            bytes_written += buffer.remaining();
            target.put(buffer);
            buffer.limit(old_limit);
            break;
         }
      }
      _bytes_written += bytes_written;
      return bytes_written;
   }

   /**
    * @see com.dalvinia.net.http.parsing.HttpAssembler#getTotalBytes()
    */
   public int getTotalBytes()
   {
      return _total_bytes;
   }

   /**
    * @see com.dalvinia.net.http.parsing.HttpAssembler#getBytesWritten()
    */
   public int getBytesWritten()
   {
      return _bytes_written;
   }

   /**
    * @see com.dalvinia.net.http.parsing.HttpAssembler#isComplete()
    */
   public boolean isComplete()
   {
      return isInitialized() && _bytes_written == _total_bytes;
   }

   /**
    * @see com.dalvinia.net.http.parsing.HttpAssembler#captureIndexOfBaseMessage()
    */
   public int captureIndexOfBaseMessage()
   {
      return _base_request_index;
   }

   public void setAssembler(DataSourceAssembler assembler)
   {
      _assembler = assembler;
   }

   public DataSourceAssembler getAssembler()
   {
      return _assembler;
   }

   /**
    * @see com.dalvinia.net.http.parsing.HttpAssembler#countHeldMessages()
    */
   public int countHeldMessages()
   {
      return _sources.size();
   }

   /**
    * @see com.dalvinia.net.http.parsing.HttpAssembler#captureWrittenMessage(int)
    */
   public HttpRequest captureWrittenMessage(int index)
   {
      if (!Utils.checkBoundries(0, index, _sources.size() - 1))
         return null;
      try
      {
         RequestDataSource request = _sources.get(index);

         return new HttpRequest
            (new RequestLine(DataSourceAssembler.getValueAsByteArray(_assembler, request.getStartLineSource())),
               new HeaderSet(DataSourceAssembler.getValueAsByteArray(_assembler, request.getHeaderSource())),
               new MessageBody(DataSourceAssembler.getValueAsByteArray(_assembler, request.getBodySource())));
      }
      catch(OutOfDataError e)
      {
         Debug.log.out("HttpAssemblerAdapter.captureWrittenMessage() - unable to create message due to incomplete assembly", e);
         return null;
      }
   }
}
