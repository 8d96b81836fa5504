package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableText;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.JavascriptDecoder;
import com.dalvinia.net.encoding.NullDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.fields.asm2.FieldNameEquivalencyContext;
import com.dalvinia.util.StringUtils;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Searches a response with one regular expression and stores chosen groups into user variables,
 * once per row of _parameters. A row is one repetition: repetition i uses the i-th find() of the
 * pattern, and entry j of a row captures group j. Null rows fall back to the last row.
 */
public class RegExExtractor extends BaseExtractor implements EditableHttpExtractor, DecodingExtractor {

  /**
   * Creates a RegExExtractor that will search for information in the part of the message selected
   * by the filter ({@link HttpMessageFilters#CONTENT} if the filter is null).
   * 
   * @param pattern
   *          Pattern to search for
   * @param parameters
   *          List of {@link CaptureParameter} values. This is a 2D list which indicates which
   *          groups to capture when the pattern repeats. The first dimension is the repeat
   *          number, and the second dimension is the group. If a repeat entry is null then the
   *          last entry of the list is used in its place.
   * @param decoder
   *          the decodes to perform
   * @param description
   *          custom description text, or null to use the default description
   * 
   * @throws NullPointerException
   *           if pattern, parameters or decoder is null
   * @throws IllegalArgumentException
   *           if no variable to capture is given
   */
  public RegExExtractor(Pattern pattern, List<? extends List<CaptureParameter>> parameters, IVariableDecoder decoder, HttpMessageFilter filter,
      TranslatableText description) {

    this(pattern, toArray(parameters), decoder, filter, description);
  }

  /**
   * Checks run before getUserVariableNames() because that method walks _parameters; at least one
   * non-null parameter must exist or construction fails.
   */
  private RegExExtractor(Pattern pattern, CaptureParameter[][] parameters, IVariableDecoder decoder, HttpMessageFilter filter,
      TranslatableText description) {

    if(pattern == null) {
      throw new NullPointerException("pattern");
    }
    _pattern = pattern;

    if(parameters == null) {
      throw new NullPointerException("parameters");
    }
    _parameters = parameters;

    if(decoder == null) {
      throw new NullPointerException("decoder");
    }
    _decoder = decoder;

    final Set<String> variable_names = getUserVariableNames();
    if(variable_names.isEmpty())
      throw new IllegalArgumentException("Must specify at least one variable to capture");
    _variable_count = variable_names.size();

    _extraction_source = filter;
    _custom_name = description;
  }

  @Override
  public HttpMessageFilter getHttpMessageFilter() {
    // Filled in lazily so that a null filter, including one from deserialized state, always
    // resolves to CONTENT.
    if(_extraction_source == null) {
      _extraction_source = HttpMessageFilters.CONTENT;
    }
    return _extraction_source;
  }

  /**
   * Keeps row positions, so a null inner list stays a null row and later resolves to the last row.
   * For example [[a], null] becomes a 2-row array whose second row is null.
   */
  private static CaptureParameter[][] toArray(List<? extends List<CaptureParameter>> parameters) {
    final CaptureParameter[][] rows = new CaptureParameter[parameters.size()][];
    final ListIterator<? extends List<CaptureParameter>> iterator = parameters.listIterator();
    while(iterator.hasNext()) {
      final List<CaptureParameter> next = iterator.next();
      if(next != null)
        rows[iterator.previousIndex()] = next.toArray(new CaptureParameter[next.size()]);
    }
    return rows;
  }

  /**
   * Extracts data
   */
  @Override
  public void extractData(HttpRequest request, HttpResponse response, UserState user_state, DataSourceAssembler assembler) throws ExtractorSourceNotFoundException,
      OutOfDataError {
    // A filter that yields no text is searched as an empty string, which normally ends in
    // ExtractorSourceNotFoundException rather than a NullPointerException.
    final String target = getHttpMessageFilter().captureText(response);
    extractData(response, user_state, assembler, null, _decoder, target == null ? "" : target);
  }

  /**
   * Each loop pass consumes the next match of the pattern. When a required group value is missing
   * or differs, the index is stepped back so the same repetition is retried on the next match.
   * Variables captured from the rejected match stay stored, and namecollector is cleared on each
   * pass so it keeps only the last match's entries.
   */
  public void extractData(HttpResponse response, UserState user_state, DataSourceAssembler assembler, final Collection<? super RegExExtractorMatch> namecollector, IVariableDecoder decoder,
      CharSequence target) throws ExtractorSourceNotFoundException, OutOfDataError {

    Matcher matcher = _pattern.matcher(target);
    // REPORT makes an unencodable captured value raise CharacterCodingException, which becomes
    // ExtractorSourceNotFoundException below, instead of being silently replaced.
    final CharsetEncoder encoder = response.getContentTextCharset().newEncoder().onUnmappableCharacter(CodingErrorAction.REPORT).onMalformedInput(CodingErrorAction.REPORT);
    ByteBuffer scratch_pad = null;
    CharBuffer subseq = CharBuffer.wrap(target);

    // resolve the values that qualified groups are required to match
    String[][] must_equal = buildRequiredMatches(user_state, assembler);

    // The loop ends when every repetition has an accepted match. Running out of matches throws, so
    // retries cannot loop forever.
    for(int i = 0; i < getNormalizedRepetitions(); ++i) {
      if(namecollector != null)
        namecollector.clear();
      if(!matcher.find())
        throw new ExtractorSourceNotFoundException("Unable to find match for " + getDescription());

      /*
       * There should never be a situation where there are no capture groups since you need at least
       * a user variable to capture a name, but it doesn't hurt to check anyway.
       */
      if(getNormalizedCaptureParameters(i) == null)
        continue;

      // only allocate a scratch buffer when more than two variables are captured, sized to the whole match
      if(scratch_pad == null && _variable_count > 2)
        scratch_pad = ByteBuffer.allocate(1 + (int) encoder.averageBytesPerChar() * (matcher.end(0) - matcher.start(0)));

      for(int j = 0; j < getNormalizedCaptureParameters(i).length; ++j) {
        CaptureParameter parameter = getNormalizedCaptureParameters(i)[j];
        if(parameter == null)
          continue;
        int start, end;
        try {
          start = matcher.start(j);
          end = matcher.end(j);
          // Matcher returns -1 for both start and end of a group that did not take part in the
          // match, so OR-ing them is negative exactly then.
          if((start | end) < 0) {
            // The group did not take part in the match but a value is required for it,
            // so this match is wrong. Retry this repetition with the next match.
            if(must_equal != null && must_equal[i][j] != null){
              // Stepping i back and breaking out makes the outer ++i retry this repetition against
              // the next find().
              i--;
              break;
            }
            continue;
          }
        } catch(IndexOutOfBoundsException ex) {
          // Thrown when a row has more entries than the pattern has groups; entry 0 refers to the
          // whole match.
          throw new ExtractorSourceNotFoundException("Unable to find group " + j + " for expression " + _pattern);
        }
        if(must_equal != null && must_equal[i][j] != null && !equalsIgnoreEncoding(must_equal[i][j], matcher.group(j))) {
          i--;
          break;
        }

        if(namecollector != null)
          namecollector.add(new RegExExtractorMatch(start, end - start, parameter.getUserVariableName()));

        // Narrows the shared buffer to this group without copying. The limit is set first so that
        // position never exceeds the old limit.
        subseq.limit(end).position(start);

        try {
          parameter.capture(user_state, subseq, encoder, scratch_pad, decoder);
        } catch(CharacterCodingException ex) {
          throw new ExtractorSourceNotFoundException("Unable to re-encode decoded result", ex);
        }
      }
    }
  }

  /**
   * Returns null when no parameter has a required value, which skips data source lookups.
   * Otherwise returns a grid shaped like the normalized rows, holding the resolved value for each
   * qualified entry and null elsewhere.
   */
  private String[][] buildRequiredMatches(UserState user_state, DataSourceAssembler assembler) throws OutOfDataError, ExtractorSourceNotFoundException {
    int len = 0;
    final int repetitions = _parameters.length;
    for(int i = 0; i < repetitions; ++i) {
      if(getNormalizedCaptureParameters(i) == null)
        continue;
      for(int j = 0; j < getNormalizedCaptureParameters(i).length; ++j) {
        CaptureParameter parameter = getNormalizedCaptureParameters(i)[j];
        if(parameter == null)
          continue;
        // Works as a boolean flag: it becomes 1 once any parameter is qualified.
        len |= parameter._must_match != null ? 1 : 0;
      }
    }
    if(len == 0) {
      // If we aren't running the qualified search,
      // we don't need the expensive datasource engine
      // processed, so return null.
      return (String[][]) null;
    }

    // Qualified matching needs an assembler to resolve the required values; the single-argument
    // extractData path passes one in.
    if(assembler == null) {
      throw new ExtractorSourceNotFoundException("Tried to use a qualified RegExExtractor without a DataSourceAssembler.");
    }
    String[][] must_equal = new String[_parameters.length][];
    for(int i = 0; i < repetitions; ++i) {
      if(getNormalizedCaptureParameters(i) == null)
        continue;
      must_equal[i] = new String[getNormalizedCaptureParameters(i).length];

      for(int j = 0; j < getNormalizedCaptureParameters(i).length; ++j) {
        if(getNormalizedCaptureParameters(i)[j] == null || getNormalizedCaptureParameters(i)[j]._must_match == null)
          continue;
        must_equal[i][j] = DataSourceAssembler.getValueAsString(assembler, getNormalizedCaptureParameters(i)[j]._must_match);
      }
    }
    return must_equal;
  }

  @Override
  public CharSequence getDescription() {
    final List<Object> descriptions = new ArrayList<Object>(_parameters.length);
    final List<Object> additional_args = new ArrayList<Object>();

    // Repetition numbers shown to users count from 1. Null rows are skipped here rather than
    // replaced by the last row.
    for(int i = 1; i <= _parameters.length; ++i) {
      final CaptureParameter[] parameter_set = _parameters[i - 1];
      if(parameter_set == null)
        continue;

      // additional_args collects, for each row, the pattern, the 1-based row number, then each
      // entry's variable name or required value. _custom_name is filled from these in that order.
      additional_args.add(_pattern.pattern());
      additional_args.add(new Integer(i));

      for(int j = 0; j < parameter_set.length; ++j) {
        final CaptureParameter parameter = parameter_set[j];
        if(parameter == null)
          continue;
        if(parameter._must_match == null) {
          descriptions.add(TextFactory.getText("RegExExtractor.parameterdescription", new Object[] {i, j, parameter.getUserVariableName()}));
          additional_args.add(parameter.getUserVariableName());
        } else {
          descriptions.add(TextFactory.getText("RegExExtractor.qualifieddescription",
                                               new Object[] {i, j, parameter._must_match.toString()}));
          if(parameter._must_match instanceof FixedValueSource)
            additional_args.add(((FixedValueSource) parameter._must_match).getContent());
          else
            additional_args.add(parameter._must_match.toString());
        }
      }
    }

    if(_custom_name != null)
      return _custom_name.params(additional_args).toString();
    return TextFactory.getText("RegExExtractor.description", new Object[] {_pattern, StringUtils.formatForHumans(descriptions)});
  }

  @Override
  public boolean requiresContent() {
    return true;
  }

  @Override
  public boolean isRequired() {
    return false;
  }

  @Override
  public String getVariableName() {
    // Throws NullPointerException if no parameter exists, which the constructor rules out.
    return getFirstParameter().getUserVariableName();
  }

  @Override
  public Set<String> getUserVariableNames() {
    final Set<String> names = new TreeSet<String>();
    for(final CaptureParameter[] row : _parameters) {
      if(row == null)
        continue;
      for(final CaptureParameter parameter : row)
        if(parameter != null)
          names.add(parameter.getUserVariableName());
    }
    return names;
  }

  @Override
  public Set<Object> getMatchComponents() {
    final Set<Object> names = new HashSet<Object>();
    for(final CaptureParameter[] row : _parameters) {
      if(row != null)
        for(final CaptureParameter parameter : row) {
          // Plain captures are identified by variable name; qualified entries are identified by
          // their data source.
          if(parameter != null && parameter._must_match == null)
            names.add(parameter.getUserVariableName());
          else if(parameter != null && parameter._must_match != null)
            names.add(parameter.getDataSourceMatch());

        }
    }
    return names;
  }

  private CaptureParameter getFirstParameter() {
    for(final CaptureParameter[] row : _parameters) {
      if(row == null)
        continue;
      for(final CaptureParameter parameter : row)
        if(parameter != null)
          return parameter;
    }
    return null;
  }

  /**
   * Returns the regular expression pattern
   */
  public Pattern getPattern() {
    return _pattern;
  }

  /**
   * Returns the list of capture groups
   */
  public List<List<CaptureParameter>> getParameters() {
    final ArrayList<List<CaptureParameter>> list = new ArrayList<List<CaptureParameter>>(_parameters.length);
    for(final CaptureParameter parameters[] : _parameters) {
      if(parameters != null)
        list.add(Collections.unmodifiableList(Arrays.asList(parameters)));
      else
        list.add(null);
    }
    return list;
  }

  /**
   * Returns the decoder applied to captured values
   */
  @Override
  public IVariableDecoder getDecoder() {
    return _decoder;
  }

  /**
   * Deserialized state without a decoder is rebuilt with the null decoder, so _decoder is never
   * null after loading.
   */
  private Object readResolve() throws ObjectStreamException {
    if(_decoder == null) {
      final NullDecoder decoder = IVariableDecoder.NULL_DECODER;
      return new RegExExtractor(_pattern, _parameters, decoder, getHttpMessageFilter(), _custom_name);
    }
    return this;
  }

  @Override
  public Actor replaceReferences(DataSourceReplacementContext context) {
    // Works on a clone so the rows of this instance, which clone() copies into new
    // CaptureParameter objects, are not changed.
    RegExExtractor cloned_version = (RegExExtractor) clone();

    // go through each parameter and see if it's a must-have requirement
    for(int i = 0; i < _parameters.length; ++i) {
      if(_parameters[i] == null)
        continue;
      for(int j = 0; j < _parameters[i].length; ++j) {
        if(_parameters[i][j] == null)
          continue;
        if(_parameters[i][j]._must_match != null) {
          cloned_version._parameters[i][j]._must_match = _parameters[i][j]._must_match.replaceReferences(context);
        }
      }
    }

    return cloned_version;
  }

  @Override
  public Object clone() {
    // Rows and parameters are copied but the _must_match sources are shared; replaceReferences
    // swaps them on the copy.
    final CaptureParameter[][] cloned_parameters = new CaptureParameter[_parameters.length][];
    for(int i = 0; i < _parameters.length; ++i) {
      if(_parameters[i] == null)
        continue;
      cloned_parameters[i] = new CaptureParameter[_parameters[i].length];
      for(int j = 0; j < _parameters[i].length; ++j) {
        if(_parameters[i][j] == null)
          continue;
        cloned_parameters[i][j] = new CaptureParameter(_parameters[i][j]._user_variable_name, _parameters[i][j]._must_match);
      }
    }
    return new RegExExtractor(_pattern, cloned_parameters, getDecoder(), getHttpMessageFilter(), _custom_name);
  }

  @Override
  public Set<DataSource<Http>> getDependencies() {
    Set<DataSource<Http>> all = new HashSet<DataSource<Http>>();

    all.addAll(super.getDependencies());
    all.addAll(getMatchQualifiers());

    return all;
  }

  public Set<DataSource<Http>> getMatchQualifiers() {
    final Set<DataSource<Http>> dependencies = new HashSet<DataSource<Http>>();
    for(final CaptureParameter parameters[] : _parameters) {
      if(parameters == null)
        continue;
      for(final CaptureParameter parameter : parameters) {
        if(parameter == null || parameter._must_match == null)
          continue;
        dependencies.add(parameter._must_match);
      }
    }
    return dependencies;
  }

  /**
   * See {@link #equivalentIgnoreEncoding(FieldNameEquivalencyContext.Equivalency, String, String)}
   * 
   * @return true, if the result is {@link EquivalencyResult#EQUAL}, false otherwise
   */
  public static boolean equalsIgnoreEncoding(String a, String b) {
    return equivalentIgnoreEncoding(null, a, b) == EquivalencyResult.EQUAL;
  }

  public enum EquivalencyResult {
    EQUAL, EQUIVALENT, DIFFERENT;
  }

  /**
   * Compares two strings, ignoring JavaScript escaping.
   * 
   * @return the level of logical equivalence. Either equal (identical, or one equals the other
   *         after JavaScript decoding), equivalent (the given equivalency accepts one against the
   *         decoded other), or different.
   */
  public static EquivalencyResult equivalentIgnoreEncoding(final FieldNameEquivalencyContext.Equivalency equivalency, String a, String b) {
    // Null on either side counts as different, even when both are null.
    if(a == null || b == null)
      return EquivalencyResult.DIFFERENT;
    if(a.equals(b))
      return EquivalencyResult.EQUAL;

    CharSequence a_decoded = JavascriptDecoder.JAVASCRIPT_ONLY_DECODER.toDecodedForm(CharBuffer.wrap(a));
    CharSequence b_decoded = JavascriptDecoder.JAVASCRIPT_ONLY_DECODER.toDecodedForm(CharBuffer.wrap(b));
    // Each raw string is compared with the other one after decoding, so escaping on either side
    // still matches. Two strings that are both escaped, but differently, do not match.
    if(StringUtils.sequenceEquals(a, b_decoded))
      return EquivalencyResult.EQUAL;
    if(StringUtils.sequenceEquals(b, a_decoded))
      return EquivalencyResult.EQUAL;

    // Equivalency results are weaker than equality and are only reported as EQUIVALENT.
    if(equivalency != null) {
      if(equivalency.equivalent(a, b_decoded.toString()))
        return EquivalencyResult.EQUIVALENT;
      if(equivalency.equivalent(a_decoded.toString(), b))
        return EquivalencyResult.EQUIVALENT;
    }

    return EquivalencyResult.DIFFERENT;
  }

  /**
   * Returns the number of repetitions to perform, one per row of the parameters list.
   */
  private int getNormalizedRepetitions() {
    return _parameters.length;
  }

  /**
   * Gets the <tt>repetition_number</tt>th parameters. If that row is null, the last row is used
   * instead.
   */
  private CaptureParameter[] getNormalizedCaptureParameters(int repetition_number) {
    // Requires _parameters to be non-empty, which the constructor ensures because at least one
    // variable exists.
    if(_parameters[repetition_number] != null)
      return _parameters[repetition_number];
    return _parameters[_parameters.length - 1];
  }

  /**
   * This describes a value we wish to extract from the HTTP message. The value will be placed into
   * the {@link UserState} with name {@link #_user_variable_name}.
   */
  public static class CaptureParameter implements Serializable {

    private final String _user_variable_name;
    /**
     * Always false; it is kept so the serialized form stays the same.
     */
    @Deprecated private final boolean _require_url_encoding = false;

    private DataSource _must_match = null;

    /**
     * Constructs a new parameter
     * 
     * @param user_variable_name
     *          the variable to capture to
     * 
     * @throws NullPointerException
     *           if user_variable_name is null
     */
    public CaptureParameter(String user_variable_name) {
      if(user_variable_name == null)
        throw new NullPointerException();
      _user_variable_name = user_variable_name;
    }

    public CaptureParameter(String user_variable_name, DataSource _must_match) {
      this(user_variable_name);
      this._must_match = _must_match;
    }

    /**
     * Returns the user variable name for this parameter
     */
    public String getUserVariableName() {
      return _user_variable_name;
    }

    public DataSource getDataSourceMatch() {
      return _must_match;
    }

    /**
     * Returns whatever captureVariable returns; the caller ignores it and keeps passing its own
     * scratch_pad.
     */
    ByteBuffer capture(UserState user_state, CharBuffer subseq, CharsetEncoder encoder, ByteBuffer scratch_pad, IVariableDecoder decoder) throws CharacterCodingException {
      return user_state.captureVariable(_user_variable_name, subseq, encoder, scratch_pad, decoder);
    }

    /**
     * Returns human readable version of this parameter
     */
    @Override
    public String toString() {
      return _user_variable_name;
    }

    private static final long serialVersionUID = -6822007607364864028L;

  }

  private final Pattern _pattern;
  private final CaptureParameter _parameters[][];
  private final IVariableDecoder _decoder;

  private HttpMessageFilter _extraction_source;
  private final TranslatableText _custom_name;
  private final int _variable_count;

  private static final long serialVersionUID = -5606319891110703053L;
}
