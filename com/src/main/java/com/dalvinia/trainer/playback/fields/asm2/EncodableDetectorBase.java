/*
 * Builds, from the settings, a fixed list of decoders that pair an escape-removal stage (none,
 * HTML entities or JavaScript) with a URL-decoding or URL-encoding base stage. It then tests
 * captured data against a field's current value through each of those decoders. The constructor
 * reads "encoding.required" to pick the base stages, and getDecoderSequence reads
 * "unescape.source" or "decode.html.entities" to order the escape stages; the two are crossed into
 * _decoders. Both getMatchOptions overloads walk _decoders in order and compare the decoded data
 * with the field value, either directly or after charset encoding and the field's sanitizing
 * transform from lookupSanitizer. They return one EncodingMatch per decoder that fits, flagged to
 * override field encoding when only the field's encoded form matched.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.aldelix.util.URLDecoder;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IMultiPassVariableDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.JavascriptDecoder;
import com.dalvinia.net.encoding.MultiStageBufferedVariableDecoder;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BaseEncodedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.EncodedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.FieldData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.ParsedCompositeFieldData;
import com.dalvinia.trainer.playback.fields.UrlFieldFacade;
import com.dalvinia.util.StringUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class EncodableDetectorBase extends CustomDetectorBase {

  /**
   * Each constant wraps a multi-pass decoder with one kind of escape removal; NONE also overrides
   * createDecoder to hand back the base decoder untouched, so it adds no stage at all.
   */
  public static enum EscapeDecoder {

    NONE {
      @Override
      public IVariableDecoder wrapDecoder(IMultiPassVariableDecoder encoded) {
        return encoded;
      }

      @Override
      public IVariableDecoder createDecoder(IVariableDecoder baseDecoder) {
        return baseDecoder;
      }
    },
    HTML {
      @Override
      public IVariableDecoder wrapDecoder(IMultiPassVariableDecoder encoded) throws IOException {
        return EntityDecoder.getHtmlEntityDecoder(encoded);
      }
    },
    JAVASCRIPT {
      @Override
      public IVariableDecoder wrapDecoder(IMultiPassVariableDecoder encoded) {
        return new JavascriptDecoder(encoded);
      }

    };

    public abstract IVariableDecoder wrapDecoder(IMultiPassVariableDecoder encoded)
        throws IOException;

    /**
     * A multi-pass base is wrapped directly; any other base is chained behind an escape stage
     * built over NULL_DECODER inside a MultiStageBufferedVariableDecoder.
     */
    public IVariableDecoder createDecoder(IVariableDecoder baseDecoder) throws IOException {
      if (baseDecoder instanceof IMultiPassVariableDecoder) {
        return wrapDecoder((IMultiPassVariableDecoder) baseDecoder);
      }
      return new MultiStageBufferedVariableDecoder(
          wrapDecoder(IVariableDecoder.NULL_DECODER), baseDecoder);
    }

    /**
     * Keys are the upper-cased values of decode.html.entities, and each array gives the escape
     * stages in trial order; IF_NECESSARY tries plain text before HTML decoding, while
     * UNLESS_INCOMPATIBLE tries HTML first.
     */
    public static final java.util.Map<String, EscapeDecoder[]> HTML_ENTITY_CONVERSION_TABLE;

    static {
      HTML_ENTITY_CONVERSION_TABLE = new HashMap<>(5);
      HTML_ENTITY_CONVERSION_TABLE.put("IF_NECESSARY", new EscapeDecoder[] {NONE, HTML});
      HTML_ENTITY_CONVERSION_TABLE.put("UNLESS_INCOMPATIBLE", new EscapeDecoder[] {HTML, NONE});
      HTML_ENTITY_CONVERSION_TABLE.put("ALWAYS", new EscapeDecoder[] {HTML});
      HTML_ENTITY_CONVERSION_TABLE.put("NEVER", new EscapeDecoder[] {NONE});
    }
  }

  /**
   * Records a decoder that reproduced the field value; _override_field_encoding is true when only
   * the field's stored encoded value matched, not its decoded value.
   */
  public static class EncodingMatch {

    public final IVariableDecoder _decoder;
    public final boolean _override_field_encoding;

    protected EncodingMatch(IVariableDecoder decoder, boolean override) {
      if (decoder == null)
        throw new NullPointerException("decoder");
      _decoder = decoder;
      _override_field_encoding = override;
    }

    @Override
    public int hashCode() {
      // Because + binds tighter than ^, the class-name hash is XORed with the sum of the decoder
      // and flag hashes; both fields also take part in equals, so equal matches hash alike.
      return EncodingMatch.class.getName().hashCode()
          ^ _decoder.hashCode() + Boolean.valueOf(_override_field_encoding).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this)
        return true;
      if (!(obj instanceof EncodingMatch))
        return false;
      EncodingMatch that = (EncodingMatch) obj;
      return this._override_field_encoding == that._override_field_encoding
          && this._decoder.equals(that._decoder);
    }
  }

  /**
   * Ordered escape-major: for each escape stage in sequence order, one decoder per base stage in
   * raw_decoders order.
   */
  protected final List<? extends IVariableDecoder> _decoders;

  public EncodableDetectorBase(Properties settings) {
    super(settings);
    URLEncoder encoder = null;
    Boolean decoded_first = null;
    String encoding_config = settings.getProperty("encoding.required");
    // A missing value or "false" tries both a URL-decoded base and a raw base; "true" tries only
    // the raw one; FORM, URL or a "!" prefix use a single URLEncoder base, with the text after "!"
    // passed to its constructor.
    if (encoding_config == null || "false".equalsIgnoreCase(encoding_config)) {
      decoded_first = Boolean.TRUE;
    } else if ("true".equalsIgnoreCase(encoding_config)) {
      decoded_first = Boolean.FALSE;
    } else if ("FORM".equalsIgnoreCase(encoding_config)) {
      encoder = URLEncoder.FORM_URL_ENCODER;
    } else if ("URL".equalsIgnoreCase(encoding_config)) {
      encoder = URLEncoder.URI_QUERY_PARAMETER_COMPONENT;
    } else if (encoding_config.startsWith("!")) {
      encoder = new URLEncoder(encoding_config.substring(1));
    } else {
      throw new IllegalArgumentException("Invalid encoding requirement: " + encoding_config);
    }

    EscapeDecoder[] unescapers = getDecoderSequence(settings);
    Collection<IVariableDecoder> raw_decoders = new ArrayList<>(4);
    if (encoder == null) {
      if (Boolean.TRUE.equals(decoded_first)) {
        raw_decoders.add(URLDecoder.INSTANCE);
      }
      raw_decoders.add(IVariableDecoder.NULL_DECODER);
    } else {
      raw_decoders.add(encoder);
    }
    // With no unescape keys set, the three escape stages times two bases give six decoders: NONE,
    // HTML and JAVASCRIPT, each first over URL-decoded data and then over raw data.
    List<IVariableDecoder> constructed_decoders =
        new ArrayList<>(unescapers.length * raw_decoders.size());
    for (EscapeDecoder unescaper : unescapers) {
      for (IVariableDecoder base : raw_decoders) {
        try {
          constructed_decoders.add(unescaper.createDecoder(base));
        } catch (IOException ex) {
          Debug.log.out("DelimitedDetectorBase - unable to initialize escape decoder strategy "
              + unescaper, ex);
          // discard this decoder path (try the rest)
          continue;
        }
      }
    }
    _decoders = Collections.unmodifiableList(constructed_decoders);
  }

  /**
   * Sources are checked in order: a sanitizing encoding on an encoded binary field, then a
   * non-null whole-field encoding on a composite field, then the whole-URL encoder for URL fields;
   * a null result means values are compared unsanitized.
   */
  @SuppressWarnings("null")
  private static SanitizingTransform lookupSanitizer(FieldFacade field) {
    FieldData field_data = field.getField();
    if (field_data instanceof EncodedBinaryFieldData) {
      InvertableTransform transform = ((EncodedBinaryFieldData) field_data).getEncoding();
      if (transform instanceof SanitizingTransform) {
        return (SanitizingTransform) transform;
      }
    }
    if (field_data instanceof ParsedCompositeFieldData) {
      SanitizingTransform whole_field_encoding =
          ((ParsedCompositeFieldData) field_data).getWholeFieldEncoding();
      if (whole_field_encoding != null) {
        return whole_field_encoding;
      }
    }
    if (field instanceof UrlFieldFacade) {
      return HttpUrl.WHOLE_URL_ENCODER;
    }
    return null;
  }

  /**
   * Each decoder captures the whole array, so a decoder adds at most one match; results follow
   * _decoders order.
   */
  protected Collection<EncodingMatch> getMatchOptions(byte[] data, BaseBinaryFieldFacade field) {
    try {
      List<EncodingMatch> matches = new LinkedList<>();
      final SanitizingTransform sanitizer = lookupSanitizer(field);

      final BinaryValueFieldData field_data = field.getField();

      for (IVariableDecoder decoder : _decoders) {
        ByteBuffer cursor = ByteBuffer.wrap(decoder.capture(data, 0, data.length));

        ByteBuffer sanitized = cursor;
        if (sanitizer != null) {
          sanitized = sanitizer.transform(cursor);
        }

        // The sanitized capture is tried first; only if that fails is the unsanitized capture
        // compared with the stored encoded value, which yields an override match.
        if (field_data.getValue().equals(sanitized)) {
          matches.add(new EncodingMatch(decoder, false));
        } else if (field_data instanceof BaseEncodedBinaryFieldData) {
          BaseEncodedBinaryFieldData encoded = (BaseEncodedBinaryFieldData) field_data;
          if (encoded.getEncodedValue().equals(cursor)) {
            matches.add(new EncodingMatch(decoder, true));
          }
        }
      }
      return matches;
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }

  /**
  * Get the list of potential decoding strategies for the specified
  * {@link CharSequence} and assignment home.  Each item in the
  * list will be a decoding strategy necessary to perform an accurate
  * search for the field assignment target.  At least one of the
  * assignment sources in each decoding strategy must exist in the
  * home in order for the assignment search to be successful.<p>
  *
  * @param data the string in which a variable value will be sought.
  * @param home the assignment home for this experiment.
  * @return the potential decoding strategies required to search for
  *    assignments, assuming an assignment source exists for the sequence
  *    given the source's prior results.
  */
  protected Collection<EncodingMatch> getMatchOptions(final CharSequence data,
      final FieldFacade field, AssignmentSource home) {
    try {
      List<EncodingMatch> matches = new LinkedList<>();

      final SanitizingTransform sanitizer = lookupSanitizer(field);

      final FieldData field_data = field.getField();

      String current_value = field.getStringValue();
      // Up to four checks run per decoder, and the first that succeeds adds a match and moves on:
      // decoded text equals the current string value; charset-encoded and sanitized bytes equal
      // the binary value; the encoded bytes equal the stored encoded value (override); the
      // sanitized bytes, decoded back to text, equal the current value.
      for (IVariableDecoder decoder : _decoders) {
        CharSequence source_data = decoder.toDecodedForm(CharBuffer.wrap(data));
        if (StringUtils.sequenceEquals(current_value, source_data)) {
          matches.add(new EncodingMatch(decoder, false));
          continue;
        }
        {
          // see if there is a textual match given character set translation
          // and whole-field non-character transformations (such as
          //   URL parsing (http://))
          Charset text_encoding = home.getResponse().getContentTextCharset();
          // The charset comes from the home's response, so home and its response must be present
          // whenever the direct text comparison fails.
          ByteBuffer encoded_data = text_encoding.encode(CharBuffer.wrap(source_data));

          ByteBuffer sanitized = encoded_data;
          if (sanitizer != null) {
            sanitized = sanitizer.transform(sanitized);
          }
          if (field_data instanceof BinaryValueFieldData) {
            if (sanitized.equals(((BinaryValueFieldData) field_data).getValue())) {
              matches.add(new EncodingMatch(decoder, false));
              continue;
            } else if (field_data instanceof BaseEncodedBinaryFieldData) {
              BaseEncodedBinaryFieldData encoded = (BaseEncodedBinaryFieldData) field_data;
              if (encoded.getEncodedValue().equals(encoded_data)) {
                matches.add(new EncodingMatch(decoder, true));
                continue;
              }
            }
          }
          // Without a sanitizer this check would only round-trip the source text that the first
          // check already compared.
          if (sanitizer != null) {
            CharSequence sanitized_value = text_encoding.decode(sanitized);
            if (StringUtils.sequenceEquals(current_value, sanitized_value)) {
              matches.add(new EncodingMatch(decoder, false));
              continue;
            }
          }
        }
      }

      return matches;
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }


  /**
   * Each comma-separated token is "name" or "qualifier name"; for example "probably html, maybe
   * javascript" yields HTML at PROBABLY and JAVASCRIPT at MAYBE, plus an implicit NONE at
   * Unspecified, sorted to HTML, NONE, JAVASCRIPT.
   */
  private static EscapeDecoder[] getDecoderSequence(Properties settings) {
    final Map<EscapeDecoder,Qualifier> decoder_prefs = new EnumMap<>(EscapeDecoder.class);

    String unescape_spec = settings.getProperty("unescape.source");
    if (unescape_spec == null) {
      String entity_decoder = settings.getProperty("decode.html.entities");
      if (entity_decoder != null) {
        EscapeDecoder[] decoders = EscapeDecoder.HTML_ENTITY_CONVERSION_TABLE.get(
            entity_decoder.toUpperCase());
        if (decoders == null) {
          throw new IllegalArgumentException("Invalid HTML entity decoding: "+entity_decoder);
        }
        return decoders;
      }
      // With neither key set, every escape stage is tried in declaration order.
      return EscapeDecoder.values();
    }
    for (StringTokenizer decoder_tokens = new StringTokenizer(unescape_spec, ",");
        decoder_tokens.hasMoreTokens();) {
      String decoder_info = decoder_tokens.nextToken().trim();
      Qualifier sequence_control = Qualifier.ONLY;
      {
        int space_index = decoder_info.indexOf(' ');
        if (space_index >= 0) {
          // Enum.valueOf rejects unknown names with IllegalArgumentException; since tokens are
          // upper-cased, only ONLY, PROBABLY, MAYBE and NEVER can be named as qualifiers.
          sequence_control = Enum.valueOf(Qualifier.class,
              decoder_info.substring(0, space_index).toUpperCase());
          decoder_info = decoder_info.substring(space_index + 1).trim();
        }
      }
      EscapeDecoder unescaper = Enum.valueOf(EscapeDecoder.class,
          decoder_info.toUpperCase());
      // Repeating a stage with the same qualifier is accepted, but a different qualifier for the
      // same stage is rejected.
      Qualifier previous = decoder_prefs.put(unescaper, sequence_control);
      if (previous != null && previous != sequence_control) {
        throw new IllegalArgumentException("Duplicate entry for " + unescaper);
      }
    }

    // NONE is added implicitly unless it is already listed or some stage is marked ONLY.
    if (!decoder_prefs.containsKey(EscapeDecoder.NONE) && !decoder_prefs.containsValue(Qualifier.ONLY)) {
      decoder_prefs.put(EscapeDecoder.NONE, Qualifier.Unspecified);
    }
    // NEVER entries are removed after the implicit insertion, so "never none" keeps NONE out
    // entirely.
    decoder_prefs.values().removeAll(Collections.singleton(Qualifier.NEVER));
    // An ONLY stage must be the sole survivor once NEVER entries are gone; "only html, never none"
    // is therefore accepted.
    if(decoder_prefs.containsValue(Qualifier.ONLY) && decoder_prefs.size() != 1){
      throw new IllegalArgumentException("Multiple decoders specified with only one allowed");
    }

    EscapeDecoder[] unescapers =
        decoder_prefs.keySet().toArray(new EscapeDecoder[decoder_prefs.size()]);
    // Arrays.sort on objects is stable, so stages with equal qualifiers keep the EnumMap's
    // declaration order.
    Arrays.sort(unescapers,new Comparator<EscapeDecoder>() {
      @Override public int compare(EscapeDecoder o1, EscapeDecoder o2) {
        return decoder_prefs.get(o1).compareTo(decoder_prefs.get(o2));
      }});
    return unescapers;
  }

  /** Rethrows any throwable, checked or not, without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Declaration order is the priority used when sorting escape stages; NEVER removes a stage from
   * the sequence.
   */
  enum Qualifier {
    ONLY, PROBABLY, Unspecified, MAYBE, NEVER
  }

}
