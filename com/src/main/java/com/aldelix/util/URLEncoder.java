/*
 * Percent-encodes bytes, strings and code points, using a bit set of values written as they are;
 * every other value becomes a %XX escape, and a space that is in the set is written as '+' unless
 * the byte paths are told to keep it. Most encoding runs in two passes: a size pass returns -1
 * when nothing would change, so the input can be handed back as is, and otherwise gives the output
 * length used to allocate the output before the writing pass. Builder methods return modified
 * copies, or this when nothing changes. adaptToOutput reads text that is already encoded and
 * returns an encoder that copies its choices of which characters to escape and which hex case to
 * use. Named global encoders can have their character set replaced from a system property, and
 * deserialization maps them back to the shared instances.
 */
package com.aldelix.util;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.net.encoding.IChainedDecoder;
import com.dalvinia.net.encoding.IMultiPassVariableDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.trainer.playback.datasource2.transforms.AdaptableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.ArbitraryDataTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.ReadStreamableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.trainer.playback.datasource2.transforms.WriteStreamableTransform;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.Utils;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;

public
final
class URLEncoder
  implements Serializable, IMultiPassVariableDecoder, InvertableTransform, AdaptableTransform,
    ArbitraryDataTransform, WriteStreamableTransform
 {

  private static final long serialVersionUID = -6463432748812251763L;

  /**
   * Candidate bracket pairs that toString uses to wrap a character list; a pair is used only if
   * neither bracket is in the list.
   */
  private static final String[] BRACE_PAIRS = {"()", "[]", "<>"};


  /**
   * The named encoders that readResolve matches by override name; the second static block fills it
   * after the encoders below exist.
   */
  private static final URLEncoder[] GLOBAL_ENCODERS;
  public static final char SPACE_REPLACEMENT = '+';
  public static final byte SPACE_REPLACEMENT_RAW = (byte) '+';
  public static final char ENCODED_PREFIX_CHAR = '%';
  public static final byte ENCODED_PREFIX_RAW = (byte) ENCODED_PREFIX_CHAR;
  /**
   * Bit i set means byte or char value i is written literally; an unset bit means it is
   * percent-encoded. Char values above 255 are encoded unless someone sets their bit.
   */
  private final BitSet dontNeedEncoding;
  private final String _property_override_name;
  /**
   * Picks 'a'-'f' or 'A'-'F' for hex letters in nibbleToDigit.
   */
  private final boolean _lower_case;
  /**
   * When true, the byte paths and sanitize write an allowed space as a space instead of '+'; the
   * char paths still write '+'.
   */
  private final boolean _dont_encode_spaces;



  /**
   * Letters, digits, "-._~" and space are literal, so space becomes '+'. setOverrideName returns a
   * copy whose set may be replaced from the system property.
   */
  public static final URLEncoder FORM_URL_ENCODER = new URLEncoder().setOverrideName
      ("UrlFormEncodingUnreservedCharacters");
  /**
   * The form set with space removed, so a space becomes "%20". requirePercentEncoding drops the
   * override name, so setOverrideName gives the copy its own name.
   */
  public static final URLEncoder URI_QUERY_PARAMETER_COMPONENT
    = FORM_URL_ENCODER
    .requirePercentEncoding((byte) ' ')
    .setOverrideName("UrlEncodingUnreservedCharacters");
  public static final URLEncoder MINIMAL;
  /**
   * The query-component set plus the sub-delimiters "!$&'()*+,;=", which stay literal.
   */
  public static final URLEncoder PATH_SEGMENT_ENCODER
    = URI_QUERY_PARAMETER_COMPONENT.disablePercentEncoding("!$&'()*+,;=")
      .setOverrideName("UrlEncodingPathSegmentUnreservedCharacters");

  static {
    // MINIMAL starts with an empty set and has no override name. The loop adds each value from 0
    // to 255 that is a letter or digit (Latin-1 letters too) or one of the listed punctuation and
    // whitespace characters, including '%'. Its space flag keeps spaces as spaces in the byte
    // paths.
    MINIMAL = new URLEncoder(new BitSet(), false, true);
    for (int i = 0; i <= 255; i++)
      if (Character.isLetterOrDigit((char) i) || "!@#$%^&*()_+-=[]{}\\|'\";:/?.>,<`~ \n\r\t".indexOf((char) i) >= 0)
        MINIMAL.dontNeedEncoding.set(i);
  }

  static {
    GLOBAL_ENCODERS = new URLEncoder[] {
      FORM_URL_ENCODER,
      URI_QUERY_PARAMETER_COMPONENT,
      PATH_SEGMENT_ENCODER,
    };
  }

  /**
   * Adding this to a nibble from 10 to 15 gives its hex letter, e.g. 11 + ('a' - 10) = 'b'.
   */
  static final int HEX_ALPHA_LOWER_CASE_INCREMENT = 'a' - 10;

  static final int HEX_ALPHA_UPPER_CASE_INCREMENT = 'A' - 10;
  private static final int HEX_ALPHA_RANGE = 10;
  private static final int DECIMAL_INCREMENT = '0';

  public URLEncoder() {
    this("-._~ ");
    // BitSet.set(from, to) excludes the end index, hence the + 1.
    dontNeedEncoding.set('a', 'z' + 1);
    dontNeedEncoding.set('A', 'Z' + 1);
    dontNeedEncoding.set('0', '9' + 1);
  }

  /**
   * Builds an encoder that writes only the given characters literally, with upper-case hex and
   * spaces as '+'.
   */
  public URLEncoder(CharSequence chars_not_to_encode) {
    dontNeedEncoding = new BitSet(256);
    disableEncodingInternal(chars_not_to_encode);
    _property_override_name = null;
    _lower_case = false;
    _dont_encode_spaces = false;
  }

  private URLEncoder(URLEncoder that, String property_override_name) {
    // The set is cloned so that later changes to the copy never reach the source encoder.
    this.dontNeedEncoding = (BitSet) that.dontNeedEncoding.clone();
    this._property_override_name = property_override_name;
    this._lower_case = that._lower_case;
    this._dont_encode_spaces = that._dont_encode_spaces;
  }

  private URLEncoder(BitSet dontNeedEncoding, boolean aLowerCase, boolean dont_encode_spaces) {
    // Takes the given set without copying it; adaptToOutput passes a fresh clone.
    this.dontNeedEncoding = dontNeedEncoding;
    this._lower_case = aLowerCase;
    this._property_override_name = null;
    this._dont_encode_spaces = dont_encode_spaces;
  }


  public static boolean DEBUG_ADAPT_CHARACTER_ENCODING_BOTH = false;

  /**
   * Decodes text that is already encoded, recording which byte values appeared escaped and which
   * appeared literal, and counting hex letters of each case.
   */
  private
  static
  class EncodedByteReader {
    private int _uppercase_hex = 0;
    private int _lowercase_hex = 0;
    final BitSet _encoded_chars = new BitSet(0xff);
    final BitSet _unencoded_chars = new BitSet(0xff);

    /**
     * '%' consumes two hex digits and '+' counts as a literal space; the result is always a value
     * from 0 to 255.
     */
    public int readNext(ByteBuffer in) throws TransformationException {
      byte aByte = in.get();
      switch (aByte) {
      case (byte) '%': {
        int decoded = readEncodedByte(in);
        _encoded_chars.set(decoded);
        return decoded;
      }
      case (byte) '+':
        aByte = (byte) ' ';
        break;
      default:
        break;
      }
      // The mask turns a signed byte into 0-255, e.g. (byte) 0xE9, which is -23, becomes 233.
      int unencoded = aByte & 0xff;
      _unencoded_chars.set(unencoded);
      return unencoded;
    }

    public void readAll(ByteBuffer in) throws TransformationException {
      while (in.hasRemaining())
        readNext(in);
    }

    /**
     * Example: "%2F" gives ('2' -> 2) << 4 | ('F' -> 15) = 47. If fewer than two bytes follow the
     * '%', the underflow is rethrown as a TransformationException with the original as its cause.
     */
    public int readEncodedByte(ByteBuffer in) throws TransformationException {
      try {
        return (digitToNibble(in.get()) << 4)
          | digitToNibble(in.get());
      } catch (BufferUnderflowException underflow) {
        TransformationException failure = new TransformationException(
          "Insufficient characters in escaped sequence");
        failure.initCause(underflow);
        throw failure;
      }
    }

    @SuppressWarnings({"AutoBoxing"})
    private
    int digitToNibble(byte aChar) throws TransformationException {
      if (('0' <= aChar) && (aChar <= '9')) {
        return aChar - '0';
      } else if (('a' <= aChar) && (aChar <= 'f')) {
        _lowercase_hex++;
        return aChar - HEX_ALPHA_LOWER_CASE_INCREMENT;
      } else if (('A' <= aChar) && (aChar <= 'F')) {
        _uppercase_hex++;
        return aChar - HEX_ALPHA_UPPER_CASE_INCREMENT;
      } else {
        throw new TransformationException("Invalid hex digit for escape: " + (char) aChar);
      }
    }

    /**
     * A tie, including when no hex letters were seen, keeps the caller's default.
     */
    public boolean getLowerCasePreference(boolean defaultValue) {
      if (_lowercase_hex == _uppercase_hex)
        return defaultValue;
      else
        return _lowercase_hex > _uppercase_hex;
    }

  }

  /**
   * When no occupied buffer is found the result is empty. A single occupied buffer goes to the
   * single-buffer transform, which may return that buffer itself. Otherwise each buffer from first
   * to last is consumed into one shared output.
   */
  public ByteBuffer transform(ByteBuffer[] input) {
    int first = BufferUtils.indexOfFirstOccupiedBuffer(input);
    if (first < 0)
      return ByteBuffer.wrap(ByteArrayUtils.EMPTY_DATA);
    int last = BufferUtils.indexOfLastOccupiedBuffer(input);
    assert last >= first;
    if (last == first)
      return transform(input[first]);
    ByteArrayBuffer result = new ByteArrayBuffer();
    do {
      capturePart(input[first], result);
    } while (++first <= last);
    return ByteBuffer.wrap(result.peekByteArray(), 0, result.getDataLength());
  }

  /**
   * If nothing needs to change, the same buffer comes back with its position untouched, because
   * the size pass restores it. Otherwise the input is consumed to its limit.
   */
  public ByteBuffer transform(ByteBuffer input) {
    int encoded_length = calculateEncodedSize(input);
    if (encoded_length < 0)
      return input;
    ByteArrayBuffer result = new ByteArrayBuffer(encoded_length);
    while (input.hasRemaining())
      capturePart(input.get(), result);
    return ByteBuffer.wrap(result.peekByteArray(), 0, result.getDataLength());
  }

  /**
   * Example with the form encoder: "a b/" has 4 bytes; the space needs no extra room and '/' adds
   * 2, giving 6. When nothing changes the input length is reported.
   */
  public int measureTransformedSize(ByteBuffer input) {
    int encoded_length = calculateEncodedSize(input);
    if (encoded_length < 0)
      encoded_length = input.remaining();
    return encoded_length;
  }

  private static boolean isValidNibble(byte aChar) {
    return ('0' <= aChar) && (aChar <= '9') ||
      ('a' <= aChar) && (aChar <= 'f') ||
      ('A' <= aChar) && (aChar <= 'F');
  }

  /**
   * Keeps valid %XX escapes and allowed bytes, keeps '+' when it can stand for a space, and
   * encodes everything else. No output is allocated until the first byte that must change; if none
   * does, the input is returned rewound to where it started.
   */
  public ByteBuffer sanitize(ByteBuffer input) {
    int base_mark = input.position();
    ByteArrayBuffer result = null;
    while (input.hasRemaining()) {
      byte aByte = input.get();
      switch (aByte) {
        // A space always leaves the switch, so capturePart writes it as '+', "%20" or a space,
        // according to this encoder.
        case (byte) ' ':
          break;
        case (byte) '%':
          if (input.remaining() >= 2) {
            int mark = input.position();
            if (isValidNibble(input.get()) && isValidNibble(input.get())) {
              if (result != null) {
                // mark is just past the '%', so mark - 1 rewinds to it and three bytes copy the
                // escape unchanged.
                input.position(mark - 1);
                result.readBytes(input, 3);
              }
              continue;
            }
            // A '%' without two hex digits after it is treated as a literal and encoded, e.g.
            // "50%" becomes "50%25" when '%' is not in the set.
            input.position(mark);
          }
          break;
        case (byte) '+':
          if (!_dont_encode_spaces && dontNeedEncoding.get(' ')) {
            if (result != null)
              result.addByte(SPACE_REPLACEMENT_RAW);
            continue;
          }
          // a '+' that cannot stand for a space is handled like any other byte
        default:
          // Before any output exists, allowed bytes are skipped and picked up later by the prefix
          // copy. Once output exists, the break sends them to capturePart, which writes them
          // literally.
          if (result == null && dontNeedEncoding.get(aByte & 0xff))
            continue;
          break;
      }
      if (result == null) {
        // first byte needing a change: copy everything before it
        int current_mark = input.position();
        input.position(base_mark);
        result = new ByteArrayBuffer(input.remaining() + 2);
        // Copies every byte before the one just read, e.g. a start of 0 and a byte read at index 4
        // (position now 5) copies 4 bytes.
        result.readBytes(input, current_mark - 1 - base_mark);
        input.position(current_mark);
      }
      capturePart(aByte, result);
    }
    if (result == null) {
      input.position(base_mark);
      return input;
    } else
      return ByteBuffer.wrap(result.peekByteArray(), 0, result.getDataLength());
  }

  public ByteBuffer sanitize(ByteBuffer[] input) {
    // The buffers are merged into one before sanitizing.
    return sanitize(ByteBufferUtils.toByteBuffer(input));
  }

  public ReadStreamableTransform invert() {
    // Whatever this encoder's settings, the inverse is the one shared decoder instance.
    return URLDecoder.INSTANCE;
  }

  public
  URLEncoder adaptToOutput(ByteBuffer output) throws TransformationException {
    return adaptToOutput(output, false);
  }

  public
  URLEncoder adaptToSanitizedOutput(ByteBuffer output) throws TransformationException {
    return adaptToOutput(output, true);
  }

  /**
   * Reads the whole output, moving its position to the limit. Values seen literally are added to
   * the allowed set and values seen escaped are removed; values seen both ways are dropped from
   * both lists, and in sanitized mode only literal appearances count. Example: "a%2fb" with the
   * form encoder keeps the set but prefers lower case, so a new lower-case encoder is returned. A
   * '+' in the output counts as a literal space.
   */
  @SuppressWarnings({"AutoBoxing", "AutoUnboxing"})
  private
  URLEncoder adaptToOutput(ByteBuffer output, boolean is_sanitized) throws TransformationException {
    if (!output.hasRemaining()) return this;
    EncodedByteReader ebr = new EncodedByteReader();
    ebr.readAll(output);

    if (is_sanitized)
      ebr._encoded_chars.clear();
    else if (ebr._encoded_chars.intersects(ebr._unencoded_chars)) {
      BitSet intersection = (BitSet) ebr._encoded_chars.clone();
      intersection.and(ebr._unencoded_chars);
      if (DEBUG_ADAPT_CHARACTER_ENCODING_BOTH) {
        // Cleared before logging, so the message appears once per time the flag is switched on.
        DEBUG_ADAPT_CHARACTER_ENCODING_BOTH = false;
        Debug.log.out("URLEncoder.adaptToOutput - characters found both with and without encoding, will ignore");
      }
      ebr._encoded_chars.andNot(intersection);
      ebr._unencoded_chars.andNot(intersection);
    }

    BitSet do_not_encode = (BitSet) dontNeedEncoding.clone();
    do_not_encode.or(ebr._unencoded_chars);
    do_not_encode.andNot(ebr._encoded_chars);

    boolean lower_case_preference = ebr.getLowerCasePreference(_lower_case);
    if (dontNeedEncoding.equals(do_not_encode) && _lower_case == lower_case_preference)
      return this;

    // The result carries no override name and writes spaces as '+'.
    return new URLEncoder(do_not_encode, lower_case_preference, false);
  }

  private int nibbleToDigit(int nibble) {
    // Masking lets callers pass b >> 4 of a negative byte, e.g. (byte) 0xE9 >> 4 is -2, and -2 &
    // 0xf = 14 gives 'E'.
    nibble &= 0xf;
    if (nibble >= HEX_ALPHA_RANGE)
      nibble += _lower_case ? HEX_ALPHA_LOWER_CASE_INCREMENT : HEX_ALPHA_UPPER_CASE_INCREMENT;
    else
      nibble += DECIMAL_INCREMENT;
    return nibble;
  }

  @Deprecated
  public static byte[] encode(byte[] content) {
    // capture always returns a new array, even when nothing is encoded.
    return FORM_URL_ENCODER.capture(content, 0, content.length);
  }

  public static String encode(String content) {
    // Each UTF-8 byte outside the set is escaped, e.g. "é" becomes "%C3%A9".
    return new String(FORM_URL_ENCODER.toEncodedForm(content.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
  }

  @Deprecated
  public static byte[] encode(byte[] input, int offset, int length) {
    return FORM_URL_ENCODER.capture(input, offset, length);
  }

  /**
   * Returns s itself when nothing changes, so the caller then shares the array.
   */
  public byte[] toEncodedForm(byte[] s) {
    int encoded_length = calculateEncodedSize(s, 0, s.length);
    if (encoded_length < 0)
      return s;
    return encodeContent(s, 0, s.length, encoded_length);
  }

  /**
   * Each byte outside the set grows by two, becoming three bytes. An allowed space marks a change
   * without growth, since it may become '+'. The position is restored so the buffer can be read
   * again.
   */
  private
  int calculateEncodedSize(ByteBuffer buffer) {
    int size = buffer.remaining();
    boolean needs_encoding = false;
    int place = buffer.position();
    while (buffer.hasRemaining()) {
      byte a_byte = buffer.get();
      if (!dontNeedEncoding.get(a_byte & 0xff)) {
        size += 2;
        needs_encoding = true;
      } else if (a_byte == (byte) ' ')
        needs_encoding = true;
    }
    if (!needs_encoding)
      size = -1;
    buffer.position(place);
    return size;
  }

  /**
   * Same sizing as the buffer version over an array range; the scan order does not affect the
   * result.
   */
  private
  int calculateEncodedSize(byte[] string, int offset, int length) {
    int size = length;
    int end = offset + length - 1;
    boolean needs_encoding = false;
    for (int i = end; i >= offset; i--) {
      byte a_byte = string[i];
      if (!dontNeedEncoding.get(a_byte & 0xff)) {
        size += 2;
        needs_encoding = true;
      } else if (a_byte == (byte) ' ')
        needs_encoding = true;
    }
    if (!needs_encoding)
      size = -1;
    return size;
  }

  // number of bytes the code point takes in UTF-8
  private static
  int countBytesFor(int codepoint) {
    // Examples: 0x41 takes 1 byte, 0xE9 takes 2, 0x20AC takes 3 and 0x1F600 takes 4.
    if ((codepoint & ~0x7f) == 0)
      return 1;
    if ((codepoint & ~0x7ff) == 0)
      return 2;
    if ((codepoint & ~0xffff) == 0)
      return 3;
    return 4;
  }

  /**
   * Each char outside the set is replaced by three output chars per UTF-8 byte, minus the one
   * already counted in the length, e.g. 'é' adds 2 * 3 - 1 = 5, giving "%C3%A9". Scanning
   * backwards, a low surrogate with a high surrogate before it is sized as one code point and both
   * chars are consumed.
   */
  private
  int calculateEncodedSize(CharSequence string) {
    int length = string.length();
    int size = length;
    boolean needs_encoding = false;
    for (int i = length - 1; i >= 0; i--) {
      char char1 = string.charAt(i);
      if (!dontNeedEncoding.get(char1)) {
        needs_encoding = true;
        int codePointWith2Chars = char1;
        if (Character.isLowSurrogate(char1) && i > 0) {
          char char2 = string.charAt(i-1);
          if (Character.isHighSurrogate(char2)) {
            codePointWith2Chars = Character.toCodePoint(char2, char1);
            --i;
          }
        }
        size += countBytesFor(codePointWith2Chars) * 3 - 1;
      } else if (char1 == ' ') {
        needs_encoding = true;
      }
    }
    if (!needs_encoding)
      size = -1;
    return size;
  }

  private
  byte[] encodeContent(byte[] input, int offset, int length, int encoded_length) {
    // encoded_length must come from calculateEncodedSize for the same range, because the loop
    // fills the array exactly; the final assert checks this.
    assert length <= encoded_length;
    byte[] c = new byte[encoded_length];
    int end = offset + length;
    int place = 0;
    for (int i = offset; i < end; i++) {
      byte b = input[i];
      if (dontNeedEncoding.get(b & 0xff)) {
        if (!_dont_encode_spaces && b == (byte) ' ')
          b = SPACE_REPLACEMENT_RAW;
        c[place++] = b;
      } else {
        c[place++] = ENCODED_PREFIX_RAW;
          c[place++] =  (byte) nibbleToDigit(b >> 4);
          c[place++] = (byte) nibbleToDigit(b);
      }
    }
    assert place == c.length;
    return c;
  }

  /**
   * Allowed chars are appended, with a space always written as '+'. Any other char, paired with a
   * following low surrogate when present, is written as percent-escaped UTF-8; a lone surrogate is
   * encoded by itself.
   */
  private
  void encodeContent(CharSequence input, StringBuilder output) {
    int length = input.length();
    for (int i = 0; i < length; ++i) {
      char char1 = input.charAt(i);
      if (dontNeedEncoding.get(char1)) {
        if (char1 == ' ')
          char1 = SPACE_REPLACEMENT;
        output.append(char1);
      } else {
        int codePointWith2Chars = char1;
        if (Character.isHighSurrogate(char1) && i < length - 1) {
          char char2 = input.charAt(i + 1);
          if (Character.isLowSurrogate(char2)) {
            codePointWith2Chars = Character.toCodePoint(char1, char2);
            ++i;
          }
        }
        encodeValue(codePointWith2Chars, output);
      }
    }
  }

  @SuppressWarnings({"AutoBoxing"})
  private void encodeContent(CharBuffer input, StringBuilder output) {
    while (input.hasRemaining()) {
      char char1 = input.get();
      if (dontNeedEncoding.get(char1)) {
        if (char1 == ' ')
          char1 = SPACE_REPLACEMENT;
        output.append(char1);
      } else {
        int codePointWith2Chars = char1;
        if (Character.isHighSurrogate(char1) && input.hasRemaining()) {
          // The mark lets a char that is not a low surrogate be read again by the next loop pass;
          // this overwrites any mark the caller had set on the buffer.
          input.mark();
          char char2 = input.get();
          if (Character.isLowSurrogate(char2)) {
            codePointWith2Chars = Character.toCodePoint(char1, char2);
          } else
            input.reset();
        }
        encodeValue(codePointWith2Chars, output);
      }
    }
  }

  // writes the UTF-8 bytes of the value, each percent-encoded
  private void encodeValue(int b, StringBuilder output) {
    int byteCount = countBytesFor(b);
    if (byteCount == 1)
      writeByte(b, output);
    else {
      // Example for 0xE9: two bytes, shift 6, lead (0xE9 >>> 6) | (0xfe << 5) = 0x1FC3, written as
      // "%C3" because only the low 8 bits reach the output. Each continuation byte keeps its low 6
      // bits with 10 in the top bits: (0xE9 & 0xbf) | 0x80 = 0xA9 gives "%A9".
      int shift = 6 * (byteCount - 1);
      writeByte((b >>> shift) | (0xfe << (7 - byteCount)), output);
      do {
        shift -= 6;
        writeByte(((b >>> shift) & 0xbf) | 0x80, output);
      } while (shift > 0);
    }
  }

  private void writeByte(int b, StringBuilder output) {
    // Only the low 8 bits of b appear, because nibbleToDigit masks each nibble.
    output.append(ENCODED_PREFIX_CHAR).append((char) nibbleToDigit(b >> 4)).append((char) nibbleToDigit(b));
  }

  public byte[] capture(byte[] input, int offset, int length) {
    int encoded_length = calculateEncodedSize(input, offset, length);
    if (encoded_length < 0)
      return ByteArrayUtils.copy(input, offset, length);
    else
      return encodeContent(input, offset, length, encoded_length);
  }

  /**
   * Unchanged input is appended in one block; otherwise room is reserved once and each byte is
   * encoded in turn.
   */
  public
  void capturePart(byte[] input, int offset, int length, ByteArrayBuffer output) {
    int encoded_length = calculateEncodedSize(input, offset, length);
    if (encoded_length < 0)
      output.addBytes(input, offset, length);
    else {
      output.ensureAvailableRoom(encoded_length);
      for (int i = offset, end = offset + length; i < end; i++)
        capturePart(input[i], output);
    }
  }

  public
  void capturePart(ByteBuffer input, ByteArrayBuffer output) {
    int encoded_length = calculateEncodedSize(input);
    if (encoded_length < 0)
      output.readBytes(input);
    else {
      output.ensureAvailableRoom(encoded_length);
      while (input.hasRemaining())
        capturePart(input.get(), output);
    }
  }

  public
  void capturePart(byte b, ByteArrayBuffer output) {
    // Example with upper-case hex: (byte) 0xE9 is not in the set and becomes "%E9".
    if (dontNeedEncoding.get(b & 0xff)) {
      if (!_dont_encode_spaces && b == (byte) ' ')
        output.addByte(SPACE_REPLACEMENT_RAW);
      else
        output.addByte(b);
    } else {
      output.addByte(ENCODED_PREFIX_RAW);
      output.addByte((byte) nibbleToDigit(b >> 4));
      output.addByte((byte) nibbleToDigit(b));
    }
  }

  /**
   * No state carries over between capturePart calls, so there is nothing to flush.
   */
  public
  void completeCapture(ByteArrayBuffer output) {
  }

  public
  void capturePart(CharSequence string, StringBuilder result) {
    int encoded_length = calculateEncodedSize(string);
    if (encoded_length < 0)
      result.append(string);
    else {
      result.ensureCapacity(result.length() + encoded_length);
      encodeContent(string, result);
    }
  }

  public
  void capturePart(int codePoint1, StringBuilder result) {
    // A code point of 256 or more is encoded unless its bit was set explicitly.
    if (dontNeedEncoding.get(codePoint1))
      if (codePoint1 == ' ')
        result.append(SPACE_REPLACEMENT);
      else
        result.appendCodePoint(codePoint1);
    else
      encodeValue(codePoint1, result);
  }

  public
  void completeCapture(StringBuilder result) {
  }

  @SuppressWarnings({"AutoUnboxing"})
  public CharSequence toDecodedForm(CharBuffer input) {
    int encoded_length = calculateEncodedSize(input);
    if (encoded_length < 0)
      return input;
    StringBuilder result = new StringBuilder(encoded_length);
    encodeContent(input, result);
    return result;
  }

  public URLEncoder requirePercentEncoding(byte... characters_to_percent_encode) {
    // The requirePercentEncoding and disablePercentEncoding methods all go through setNormalChars,
    // so they return a copy without an override name, or this when the set is unchanged.
    return setNormalChars(false, characters_to_percent_encode);
  }

  public URLEncoder requirePercentEncoding(CharSequence s) {
    return setNormalChars(false, s);
  }

  public URLEncoder disablePercentEncoding(byte... characters_to_disable) {
    return setNormalChars(true, characters_to_disable);
  }

  public URLEncoder disablePercentEncoding(CharSequence characters_to_disable) {
    return setNormalChars(true, characters_to_disable);
  }

  public IVariableDecoder getSubDecoder() {
    // There is no nested decoder; with null, the chain walk in isUrlEncoding stops.
    return null;
  }

  @Deprecated
  public
  boolean encodingRequiredForContent(byte[] chars) {
    // A space always requires encoding, and '%' is skipped even if it is not in the set.
    for (int i = 0; i < chars.length; i++) {
      byte byte1 = chars[i];
      switch (byte1) {
      case (byte) ' ':
        return true;
      case (byte) '%':
      continue;
      default:
        if (!dontNeedEncoding.get(chars[i] & 0xff))
        { return true; }
      }
    }
    return false;
  }

  private
  URLEncoder setNormalChars(boolean normal_chars, byte[] characters_to_disable) {
    // Returning this when the set is unchanged keeps the override name and identity; a changed
    // copy has neither.
    URLEncoder copy = new URLEncoder(this, null);
    for (byte character : characters_to_disable) {
      copy.dontNeedEncoding.set(character & 0xff, normal_chars);
    }
    if (copy.dontNeedEncoding.equals(dontNeedEncoding))
      return this;
    else
      return copy;
  }

  private
  URLEncoder setNormalChars(boolean normal_chars, CharSequence characters_to_disable) {
    URLEncoder copy = new URLEncoder(this, null);
    for (int i = characters_to_disable.length() - 1; i >= 0; i--) {
      char character = characters_to_disable.charAt(i);
      copy.dontNeedEncoding.set(character, normal_chars);
    }
    if (copy.dontNeedEncoding.equals(dontNeedEncoding))
      return this;
    else
      return copy;
  }

  /**
   * Always a new copy, without an override name, whose literal set is the union of both sets.
   */
  public URLEncoder withExclusionsFrom(URLEncoder that) {
    URLEncoder new_encoder = new URLEncoder(this, null);
    new_encoder.dontNeedEncoding.or(that.dontNeedEncoding);
    return new_encoder;
  }

  public boolean doesPercentEncodeAllFrom(URLEncoder that) {

    return Utils.containsSetBits(that.dontNeedEncoding, dontNeedEncoding);

  }

  @SuppressWarnings({"UnusedDeclaration", "deprecation"})
  @Deprecated
  public static
  boolean isUrlEncoding(IVariableDecoder decoder) {
    // Walks the sub-decoder chain until a URLEncoder is found or a decoder that is not chained
    // ends the walk.
    while (true) {
      if (decoder instanceof URLEncoder)
        return true;
      if (decoder instanceof IChainedDecoder)
        decoder = ((IChainedDecoder) decoder).getSubDecoder();
      else
        return false;
    }
  }


  /**
   * Only the literal sets are compared, so case, the space flag and the override name are ignored,
   * and hashCode agrees with this.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof URLEncoder))
      return false;
    URLEncoder other = (URLEncoder) o;
    return dontNeedEncoding.equals(other.dontNeedEncoding);
  }

  @Override
  public int hashCode() {
    return URLEncoder.class.hashCode() ^ dontNeedEncoding.hashCode();
  }

  /**
   * Changes this instance in place: if the named property is set, its characters become the entire
   * literal set, e.g. "abc" leaves only a, b and c unescaped.
   */
  private void checkForOverride() {

    if (_property_override_name != null) {
      SystemProperties system_properties = SystemProperties.getInstance();
      String reserved_characters = system_properties.getProperty(_property_override_name);
      if (reserved_characters != null) {
        dontNeedEncoding.clear();
        disableEncodingInternal(reserved_characters);
      }
    }
  }


  private void disableEncodingInternal(CharSequence aCharacterSequence) {
    for (int i = aCharacterSequence.length() - 1; i >= 0 ; i--) {
      char character = aCharacterSequence.charAt(i);
      dontNeedEncoding.set(character);
    }
  }

  public URLEncoder setOverrideName(String property_override_name) {
    // The override is applied to a copy, so the source encoder keeps its set.
    URLEncoder copy = new URLEncoder(this, property_override_name);
    copy.checkForOverride();
    return copy;
  }

  @SuppressWarnings({"UnusedDeclaration"})
  private Object readResolve() throws ObjectStreamException {
    // During repository deserialization, the shared global with the same override name replaces
    // the read instance. Otherwise the property override is applied again to the deserialized
    // instance.
    if (WptRepository.isInRepositoryDeserialization()) {
      for (URLEncoder URLEncoder1 : GLOBAL_ENCODERS)
        if (Utils.equal(URLEncoder1._property_override_name, _property_override_name))
          return URLEncoder1;
    } else
      checkForOverride();
    return this;
  }

  private static
  String getValidBracesAround(BitSet bitSet) {
    // Returns the first pair neither of whose brackets is in the set, or null if every pair
    // clashes.
    for (String s : BRACE_PAIRS) {
      assert s.length() == 2;
      if (!bitSet.get(s.charAt(0)) && !bitSet.get(s.charAt(1)))
        return s;
    }
    return null;
  }

  @SuppressWarnings({"AutoUnboxing"})
  private void writeChars(String qualifier, URLEncoder encoder, URLEncoder other_encoder, StringBuilder buffer) {
    // Lists the characters that encoder writes literally but other_encoder does not.
    BitSet reserved = (BitSet) encoder.dontNeedEncoding.clone();
    reserved.andNot(other_encoder.dontNeedEncoding);
    if (reserved.isEmpty())
      return;
    buffer.append(' ');
    String braces = getValidBracesAround(reserved);
    if (braces != null)
      buffer.append(braces.charAt(0));
    buffer.append(TextFactory.getText(qualifier));
    buffer.append(": ");
    // Control, whitespace and undefined characters are shown as "0x" and two hex digits in this
    // encoder's case, e.g. a space becomes "0x20".
    for (int i = -1; (i = reserved.nextSetBit(i + 1)) >= 0; )
    { if (Character.isISOControl(i) || Character.isWhitespace(i) || !Character.isDefined(i))
    { buffer.append('0').append('x').append((char) nibbleToDigit(i >> 4)).append((char) nibbleToDigit(i)); }
    else
      buffer.append((char) i); }
    if (braces != null)
      buffer.append(braces.charAt(1));
  }

  public String toString() {
    // A named encoder is described by the localized text for "URLEncoder." plus its name.
    if (_property_override_name != null) {
      String override_description = "URLEncoder." + _property_override_name;
      return TextFactory.getText(override_description);
    }
    URLEncoder reference;
    // The reference is chosen by whether space is allowed. The description then lists extra
    // allowed characters, characters the reference allows but this encodes, and a case note when
    // the case differs.
    if (dontNeedEncoding.get(' '))
      reference = FORM_URL_ENCODER;
    else
      reference = URI_QUERY_PARAMETER_COMPONENT;
    StringBuilder buffer = new StringBuilder(32);
    writeChars("allow", this, reference, buffer);
    writeChars("encode", reference, this, buffer);
    if (_lower_case ^ reference._lower_case)
      buffer.append(' ').append(TextFactory.getText(_lower_case ? "Lowercase" : "Uppercase"));
    return TextFactory.getText("URLEncoder.Custom", new Object[] {reference, buffer});
  }

  public String getName() {
    return toString();
  }

  public static URLEncoder[] getGlobalEncoders() {
    // A clone, so callers cannot replace entries of the shared array.
    return GLOBAL_ENCODERS.clone();
  }
}
