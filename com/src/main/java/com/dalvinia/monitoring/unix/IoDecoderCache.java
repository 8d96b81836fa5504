/*
 * Holds lazily created, reusable decoding state: a default-charset decoder that drops malformed
 * and unmappable input, a byte transfer buffer, a growable char content buffer, and a working
 * directory.
 */
package com.dalvinia.monitoring.unix;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

final class IoDecoderCache {

   /**
    * 2 << 10 is 2048 elements for each buffer.
    */
   private static final int SUGGESTED_INITIAL_BUFFER_SIZE = 2 << 10;

   public IoDecoderCache(File tmp_dir) {
      _working_directory = tmp_dir;
   }
   final File _working_directory;
   private CharsetDecoder _decoder = null;
   private CharBuffer _content_buffer = null;
   private ByteBuffer _transfer_buffer = null;

   /**
    * Reads the decoder and both buffers, so all three getters must have run first.
    */
   CharBuffer increaseContentBufferCapacity() {
      //Prepare existing content to be copied into the larger buffer
      _content_buffer.flip();
      final float increase_factor = _decoder.averageCharsPerByte();
      final int needed_data_size =
            _content_buffer.capacity() + Math.round(increase_factor * _transfer_buffer.remaining());
      // Takes the larger of doubling and the estimated need: capacity 2048, 100 bytes remaining at
      // 1.0 chars per byte gives needed 2148, so 4096 is allocated.
      CharBuffer newbuf = CharBuffer.allocate(
            Math.max(_content_buffer.capacity() * 2, needed_data_size)
            );
      newbuf.put(_content_buffer);
      _content_buffer = newbuf;
      return _content_buffer;
   }

   CharBuffer getFreshContentBuffer() {
      if (_content_buffer == null) {
         _content_buffer = CharBuffer.allocate(SUGGESTED_INITIAL_BUFFER_SIZE);
      } else {
         // clear resets position and limit without erasing data and keeps any grown capacity.
         _content_buffer.clear(); //Reset to write (buffer retains position on reload)
      }
      return _content_buffer;
   }

   ByteBuffer getTransferBuffer() {
      if (_transfer_buffer == null) {
         _transfer_buffer = ByteBuffer.allocate(SUGGESTED_INITIAL_BUFFER_SIZE);
      }
      return _transfer_buffer;
   }

   CharsetDecoder getContentDecoder() {
      if (_decoder == null) {
         _decoder = Charset.defaultCharset().newDecoder()
               .onMalformedInput(CodingErrorAction.IGNORE)
               .onUnmappableCharacter(CodingErrorAction.IGNORE);
      }
      return _decoder;
   }


}
