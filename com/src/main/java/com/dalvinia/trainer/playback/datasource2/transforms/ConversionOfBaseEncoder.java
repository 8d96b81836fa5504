/*
 * A Base64 encoder and decoder built on a 64-entry alphabet. The two shared instances differ only
 * in the characters used for values 62 and 63. Encoding collects each input byte into a bit
 * accumulator and writes a character for every 6 bits pending. Leftover bits are padded with zero
 * bits and '=' fill the rest of an output buffer sized in advance. Decoding reverses this, 6 bits
 * per character and one byte per 8 bits, and rejects input that leaves bits over without padding.
 * The inner Encoder and Decoder classes wrap an instance as transforms that are each other's
 * inverse.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.BufferUtils;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Base-64 style encoder and decoder over a 64 character alphabet with '=' padding.
 *
 */
public class ConversionOfBaseEncoder implements Serializable {
   /**
    * @param _name
    *           text key of the encoder name
    * @param extra1
    *           character for value 62
    * @param extra2
    *           character for value 63
    */
   private ConversionOfBaseEncoder(final String _name, final char extra1,
         final char extra2) {

      this._name = _name;
      // Values 0 to 25 map to 'A' to 'Z', 26 to 51 map to 'a' to 'z', 52 to 61 map to the digits,
      // and 62 and 63 map to the two characters passed in.
      this._alphabet = new byte[64];

      for (int i = 0; i <= 25; i++)
         _alphabet[i] = (byte) ('A' + i);

      for (int i = 0; i <= 25; i++)
         _alphabet[i + 26] = (byte) ('a' + i);

      // and 0 through 9; 52 through 61
      for (int i = 0; i <= 9; i++)
         _alphabet[i + 52] = (byte) ('0' + i);

      _alphabet[62] = (byte) extra1;
      _alphabet[63] = (byte) extra2;
   }

   /**
    * Encodes the remaining bytes of the input.
    */
   public ByteBuffer encode(final ByteBuffer inbuf) {

      // The buffer is sized to the padded length in advance. The padding loop depends on this,
      // because it writes '=' until the buffer is full.
      final ByteBuffer outbuf = ByteBuffer.allocate(measureBase64EncodedSize(inbuf.remaining()));

      // code holds the bits not yet written and outputLength counts them. After each byte is
      // handled, fewer than 6 bits stay pending.
      int len, code = 0, outputLength = 0;

      // Masking with 255 turns the signed byte into 0 to 255, so code does not pick up sign bits.
      while (inbuf.hasRemaining() && (len = inbuf.get() & 255) != -1) {
         // Encoding "M" (77): code becomes 77 with 8 bits pending. The inner loop takes 6 bits,
         // writes alphabet[77 >> 2 = 19] = 'T', and keeps 77 & 3 = 1 with 2 bits pending.
         code = code << 8 | len;
         outputLength += 8;

         // output the available 6-bit values
         do {
            outputLength -= BITS_PER_ENCODED_CHARACTER;
            outbuf.put(_alphabet[code >> outputLength]);
            code &= (1 << outputLength) - 1;
         } while (outputLength >= BITS_PER_ENCODED_CHARACTER);
      }

      // The leftover bits are shifted left to fill a full 6 bits. In the "M" case, 1 << 4 = 16
      // writes 'Q', and two '=' fill the four-character block, giving "TQ==". Two input bytes
      // leave 4 bits and one '='.
      if (outputLength > 0) // there will be at most 2 '='s
         for (outbuf.put(_alphabet[code << BITS_PER_ENCODED_CHARACTER - outputLength]); outbuf
               .hasRemaining();) {
            outbuf.put(PAD);
         }
      // flip sets the limit to the bytes written and the position to 0, so the caller reads the
      // result from the start.
      outbuf.flip();
      return outbuf;
   }

   /**
    * Encodes the remaining bytes of all inputs as one stream.
    */
   public ByteBuffer encode(final ByteBuffer[] inputs) {
      // code and outputLength are kept across buffer boundaries, so ["M", "a"] encodes the same as
      // the single buffer "Ma".
      final int encodedSize = measureEncodedSize(inputs);
      final ByteBuffer outbuf = ByteBuffer.allocate(encodedSize);

      int len, code = 0, outputLength = 0;

      for (final ByteBuffer inbuf : inputs)
         while (inbuf.hasRemaining() && (len = inbuf.get() & 255) != -1) {
            code = code << 8 | len;
            outputLength += 8;

            // output the available 6-bit values
            do {
               outputLength -= BITS_PER_ENCODED_CHARACTER;
               outbuf.put(_alphabet[code >> outputLength]);
               code &= (1 << outputLength) - 1;
            } while (outputLength >= BITS_PER_ENCODED_CHARACTER);
         }

      if (outputLength > 0) // there will be at most 2 '='s
         for (outbuf.put(_alphabet[code << BITS_PER_ENCODED_CHARACTER - outputLength]); outbuf
               .hasRemaining();) {
            outbuf.put(PAD);
         }
      outbuf.flip();
      return outbuf;
   }

   /**
    * Decodes the remaining bytes of the input; only padding may follow the first '='.
    * @throws TransformationException on an invalid character or incomplete input
    */
   public ByteBuffer decode(ByteBuffer inbuf) throws TransformationException {
      // length * 3 / 4 is an upper bound on the output size. "TQ==" gives capacity 3, but only 1
      // byte is written, and flip limits the result to that byte.
      ByteBuffer outbuf = ByteBuffer.allocate(measureDecodedSize(inbuf
            .remaining()));

      int len, code = 0, outputLength = 0;

      NextCode: while (inbuf.hasRemaining())
         if ((len = inbuf.get()) == PAD) {
            outputLength = 0;
            while (inbuf.hasRemaining())
               if ((len = inbuf.get()) != PAD) {
                  throw new TransformationException(String.valueOf((char) len));
               }
            break NextCode;
         } else {
            // getValue throws on a character outside this instance's alphabet, so whitespace or
            // line breaks in the input are rejected.
            code = (code << BITS_PER_ENCODED_CHARACTER) | getValue((byte) len);
            outputLength += BITS_PER_ENCODED_CHARACTER;
            // Decoding "TQ": 'T' = 19 gives 6 bits, then 'Q' = 16 makes code 1232 with 12 bits.
            // That writes 1232 >> 4 = 77 ('M') and keeps 1232 & 15 = 0 with 4 bits pending.
            if (outputLength >= 8) {
               outputLength -= 8;
               outbuf.put((byte) (code >> outputLength));
               code &= (1 << outputLength) - 1;
            }
         }

      // Input that ends with bits pending and no '=' is rejected, so "TQ" on its own throws
      // "Incomplete input", while "TQ==" decodes to "M".
      if (outputLength > 0)
         throw new TransformationException("Incomplete input");

      outbuf.flip();
      return outbuf;
   }

   /**
    * Decodes the remaining bytes of all inputs as one stream; only padding may follow the first '='.
    * @throws TransformationException on an invalid character or incomplete input
    */
   public ByteBuffer decode(ByteBuffer[] inputs) throws TransformationException {
      int outputSize = measureDecodedSize(inputs);
      ByteBuffer outbuf = ByteBuffer.allocate(outputSize);

      int len, code = 0, outputLength = 0;
      // A flag takes the place of the inner padding loop, because the '=' characters may fall in a
      // later buffer than the data. After the first '=', any other character in any buffer throws.
      boolean isPadding = false;

      for (final ByteBuffer inbuf : inputs)
         while (inbuf.hasRemaining())
            if ((len = inbuf.get()) == PAD) {
               outputLength = 0;
               isPadding = true;
            } else if (isPadding)
               throw new TransformationException(
                     String.valueOf((char) len));
            else {
               code = (code << BITS_PER_ENCODED_CHARACTER)
                     | getValue((byte) len);
               outputLength += BITS_PER_ENCODED_CHARACTER;
               if (outputLength >= 8) {
                  outputLength -= 8;
                  outbuf.put((byte) (code >> outputLength));
                  code &= (1 << outputLength) - 1;
               }
            }

      if (outputLength > 0)
         throw new TransformationException("Incomplete input");

      outbuf.flip();
      return outbuf;
   }

   /**
    * Letters and digits are found by arithmetic on their ranges, and only the two extra characters
    * are looked up in the alphabet table. With BASE64URL, '-' decodes to 62, while '+' is not
    * found and throws.
    */
   private int getValue(byte b) throws TransformationException {
      char A = (char) b;
      if ('A' <= A && A <= 'Z')
         return A - 'A';
      else if ('a' <= A && A <= 'z')
         return 26 + A - 'a';
      else if ('0' <= A && A <= '9')
         return 52 + A - '0';

      final int index = ByteArrayUtils.findChar(b, _alphabet, 62, 2);
      if (index >= 0)
         return index;

      throw new TransformationException(String.valueOf((char) b));
   }

   /**
    * A new inner instance is made on each call. It is bound to this encoder and equal to any other
    * Encoder of an encoder with the same alphabet.
    */
   public InvertableTransform getEncodingTransform() {
      return new Encoder();
   }

   /**
    * This follows the same rules as getEncodingTransform, but for Decoder instances.
    */
   public InvertableTransform getDecodingTransform() {
      return new Decoder();
   }

   private static int measureEncodedSize(ByteBuffer[] inputs) {
      return measureBase64EncodedSize(BufferUtils.measureRemainingSize(inputs));
   }

   /**
    * @param decbytes
    *           number of bytes to encode
    * @return the encoded size including padding
    */
   public static int measureBase64EncodedSize(int decbytes) {
      // Every started group of 3 bytes costs 4 characters. For example 4 bytes gives (1 + 1) * 4 =
      // 8, and 0 bytes gives 0.
      return (decbytes / 3 + (decbytes % 3 != 0 ? 1 : 0)) * 4;
   }

   /**
    * The result is rounded down. For example 8 characters gives 6 bytes, and padding means the
    * real output can be shorter.
    */
   private static int measureDecodedSize(int length) {
      return length * 3 / 4;
   }

   private static int measureDecodedSize(ByteBuffer[] inputs) {
      return measureDecodedSize(BufferUtils.measureRemainingSize(inputs));
   }

   public String getName() {
      return TextFactory.getText(_name);
   }

   @Override
   public boolean equals(final Object o) {
      if (o == this)
         return true;
      if (!(o instanceof ConversionOfBaseEncoder))
         return false;
      final ConversionOfBaseEncoder oEncoder = (ConversionOfBaseEncoder) o;
      // Only the alphabet is compared and the name key is ignored, so two encoders with the same
      // alphabet are equal. hashCode uses the same alphabet.
      return Arrays.equals(_alphabet, oEncoder._alphabet);
   }

   @Override
   public int hashCode() {
      return getClass().getName().hashCode() ^ Arrays.hashCode(_alphabet);
   }

   /** Maps each 6-bit value to its encoded character.
    * @see ByteArrayUtils  
    */
   private final byte[] _alphabet;

   /**
    * Text key of the encoder name.
    * @see com.aldelix.util.TextFactory
    */
   final String _name;
   private static final byte PAD = '=';
   private static final int BITS_PER_ENCODED_CHARACTER = 6;

   /** Base-64 Encoding with '+' and '/' */
   public static final ConversionOfBaseEncoder BASE64 = new ConversionOfBaseEncoder("Base64", (char) 43, (char) 47);

   /**
    * Base 64 URL Encoding with '-' and '_'
    */
   public static final ConversionOfBaseEncoder BASE64URL = new ConversionOfBaseEncoder("Base64URL",'-', '_');

   private static final long serialVersionUID = 3053838326587530945L;

   /**
    * Transform that encodes with the enclosing encoder.
    */
   class Encoder implements InvertableTransform, ArbitraryDataTransform,
         Serializable {
      /**
       * @see com.dalvinia.trainer.playback.datasource2.transforms.ArbitraryDataTransform#transform(java.nio.ByteBuffer[])
       */
      @Override
      public ByteBuffer transform(final ByteBuffer[] inputs) {
         return encode(inputs);
      }

      /**
       * @see com.dalvinia.trainer.playback.datasource2.transforms.ArbitraryDataTransform#transform(java.nio.ByteBuffer)
       */
      @Override
      public ByteBuffer transform(final ByteBuffer input) {
         return encode(input);
      }

      /**
       * @see com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform#invert()
       */
      @Override
      public Transform invert() {
         // The inverse is a decoder that uses the same alphabet as this encoder.
         return getDecodingTransform();
      }

      @Override
      public String getName() {
         return TextFactory.getText("X_Encoder", this.getConverter()
               .getName());
      }

      /**
       * This exposes the enclosing encoder so that equals can compare alphabets across two Encoder
       * instances.
       */
      private ConversionOfBaseEncoder getConverter() {
         return ConversionOfBaseEncoder.this;
      }

      /**
       * @see java.lang.Object#equals(java.lang.Object)
       */
      @Override
      public boolean equals(final Object o) {
         if (o == this)
            return true;
         if (!(o instanceof Encoder))
            return false;
         final Encoder oEncoder = (Encoder) o;
         return getConverter().equals(oEncoder.getConverter());
      }

      /**
       * @see java.lang.Object#hashCode()
       */
      @Override
      public int hashCode() {
         // The enclosing encoder's hash, which is derived from its alphabet, keeps this consistent
         // with equals.
         return getClass().getName().hashCode()
               ^ ConversionOfBaseEncoder.this.hashCode();
      }

      private static final long serialVersionUID = -234459845814340742L;

   }

   /**
    * This is a transform that decodes with the enclosing encoder. A bad character or an incomplete
    * input raises TransformationException from decode.
    */
   class Decoder implements InvertableTransform, Serializable {
      /**
       * @see com.dalvinia.trainer.playback.datasource2.Transform#transform(java.nio.ByteBuffer[])
       */
      @Override
      public ByteBuffer transform(final ByteBuffer[] inputs)
            throws TransformationException {
         return decode(inputs);
      }

      /**
       * @see com.dalvinia.trainer.playback.datasource2.Transform#transform(java.nio.ByteBuffer)
       */
      @Override
      public ByteBuffer transform(final ByteBuffer input)
            throws TransformationException {
         return decode(input);
      }

      /**
       * @see com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform#invert()
       */
      @Override
      public Transform invert() {
         // The inverse is an encoder that uses the same alphabet as this decoder.
         return getEncodingTransform();
      }

      /**
       * @see com.dalvinia.trainer.playback.datasource2.Transform#getName()
       */
      @Override
      public String getName() {
         return TextFactory.getText("X_Decoder", this.getConverter()
               .getName());
      }

      private ConversionOfBaseEncoder getConverter() {
         return ConversionOfBaseEncoder.this;
      }

      /**
       * @see java.lang.Object#equals(java.lang.Object)
       */
      @Override
      public boolean equals(final Object o) {
         if (o == this)
            return true;
         if (!(o instanceof Decoder))
            return false;
         final Decoder oDecoder = (Decoder) o;
         // Two Decoder instances are equal when their enclosing encoders have the same alphabet.
         // This matches the rule for Encoder.
         return getConverter().equals(oDecoder.getConverter());
      }

      /**
       * @see java.lang.Object#hashCode()
       */
      @Override
      public int hashCode() {
         return getClass().getName().hashCode()
               ^ ConversionOfBaseEncoder.this.hashCode();
      }

      private static final long serialVersionUID = 2558625383354062614L;

   }
}
