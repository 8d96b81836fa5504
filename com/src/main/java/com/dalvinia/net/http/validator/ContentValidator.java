package com.dalvinia.net.http.validator;

import com.aldelix.param.OutOfDataError;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Validate content in a response.  Basically, go search for some content in the 
 * content.  The content to match is retrieved from a DataSource, and may be treated
 * either as plain bytes or as a regular expression.
 * <p>
 * This validator causes content (just a request for content) to be asked for, and so
 * it will probably be considered a heavyweight validaotr.
 */
public class ContentValidator extends TaggableValidator implements HttpValidator,Serializable
{
  /**
   * Always true because the search runs over the captured response text or bytes, so streaming
   * callers must buffer the whole body first.
   */
  public boolean requiresContent()
  {
    return true;
  }

  
  /**
   * Searches the captured response content for the value supplied by our content source
   * (or for the regular expression it supplies), and reports a failure according to
   * whether a match is required or forbidden.
   * 
   * @return String null if validation passed, else a message describing the failure
   */
  public String validate(HttpTransaction requested,UserState state,HttpResponse actual)
  {
    String err = null;
    String pattern = null;
    try {
      DataSourceAssembler assembler = new DataSourceAssembler(state,requested);
      // In regex mode an empty capture is still searched, so "must not match" passes and a pattern
      // that can match empty text, such as ".*", still finds a match; only byte mode rejects empty
      // content up front.
      if (_regular_expression) {
        String site_text = this.getHttpMessageFilter().captureText(actual);
        pattern = DataSourceAssembler.getValueAsString(assembler,_content_source);
        // The pattern is compiled on every call because its text can change per user or per
        // iteration through the data source; a syntax error is reported via the
        // PatternSyntaxException handler below.
        Pattern re = Pattern.compile(pattern);
        Matcher matcher = re.matcher(site_text);
        if (_match_is_error) {
          if (matcher.find()) {  // found contents and we shouldn't
            err = MESSAGE_START + new String(pattern) + MESSAGE_FOUND;
          }
        } else {
          if (!matcher.find()) { // did not find contents, require contents
            err = MESSAGE_START + new String(pattern) + MESSAGE_NOT_FOUND;
          }
        }
      } else {
        ByteArrayBuffer contents = this.getHttpMessageFilter().capture(actual);
        // Byte mode fails on empty or absent content before reading the source, so "must not
        // contain" also fails here rather than passing.
        if (contents == null || contents.getDataLength() == 0) {
          return MESSAGE_NO_CONTENT;
        }
        byte[] pattern_bytes = DataSourceAssembler.getValueAsByteArray(assembler,_content_source);
        // Only the first getDataLength() bytes are searched, since the peeked array may be longer
        // than the valid data.
        int offset = ByteArrayUtils.findSubarray(contents.peekByteArray(),0,contents.getDataLength(),pattern_bytes);
        if (_match_is_error) {
          if (offset >= 0) { // found contents and we shouldn't
            err = MESSAGE_START + new String(pattern_bytes) + MESSAGE_FOUND;
          }
        } else {
          if (offset == -1) { // did not find contents, require contents
            err = MESSAGE_START + new String(pattern_bytes) + MESSAGE_NOT_FOUND;
          }
        }
      }
    } catch (NullPointerException ex) {
      // A null source surfaces as a NullPointerException from the assembler; only that case
      // becomes a message, and any other NPE is rethrown unchanged.
      if (_content_source != null) {
        // not caused by a missing content source
        throw ex;
      } else {
        err = TextFactory.getText("ContentValidator.message.source_unspecified");
      }
    } catch (OutOfDataError x) {
      err = TextFactory.getText("ContentValidator.message.no_source",
                                new Object[] { x.getLocalizedMessage() });
    } catch (PatternSyntaxException x) {
      err = TextFactory.getText("ContentValidator.bad_pattern_syntax",
                                new Object[] { pattern });
    }
    if (_debug_result && err != null)
    {
      Debug.log.out("ContentValidator.validate(): " + err);
    }
    return err;
  }
  
  /**
   * Gets our user-specific provider of value for content matching.
   * 
   * @return DataSource the provider (maybe null )
   * 
   * @see   #setContentSource
   */
  public DataSource getContentSource()
  {
    return _content_source;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public Set<DataSource<Http>> getDependencies()
  {
    DataSource<Http> src = this.getContentSource();
    // With a source, only that source is reported; otherwise the superclass's dependencies are
    // returned.
    return (src != null ? Collections.singleton(src) : super.getDependencies());
  }

  /**
   * Gets our description, important for user interface to summarize the
   * match that we search for and report upon.  The description will
   * be one of >>Must Contain "abc"<<  or >>Must Not Contain "defg"<< .
   * 
   * @return String the description
   * @see #isMatchIsError
   */
  public CharSequence getDescription()
  {
    String key = (_match_is_error ? "must_not_match_description" : "must_match_description");
    return TextFactory.getText("ContentValidator." + key, new Object[] { _content_source });
  }
  
  
  /**
   * Sets our user-specific provider of value for content matching.
   * 
   * @param src  the new provider
   * 
   * @see   #getContentSource
   */
  public void setContentSource(DataSource src)
  {
    _content_source = src;
  } 
  
  
  /**
   * Determines if our match condition is actually an error or a success.  That is,
   * value match means a success or a failure.  When this is true, a value match
   * becomes a failure.
   * 
   * @see  #setMatchIsError
   */
  public boolean isMatchIsError()
    { return _match_is_error; }
  
  
  /** 
   * Sets that the opposite of our match condition,
   * the match becoming an error 
   * 
   * @param b  the new value of match_is_error 
   */
  public void setMatchIsError(boolean b)
    { _match_is_error = b; }

  
  public boolean getTreatAsRegularExpression()
    { return _regular_expression; }
  

  public void setTreatAsRegularExpression(boolean b)
    { _regular_expression = b; }
  
  
  /** Generates an English-like summary of this object, for presentation in the UI */
  public String toString()
  {
    StringBuilder buf = new StringBuilder(300);
    buf.append("Validate Content ");
    if (_match_is_error) {
      buf.append("does not contain ");
    } else {
      buf.append("contains ");
    }
    buf.append(_content_source);
    return buf.toString();
  }
  
  /** 
   * {@inheritDoc}
   * 
   * Returns this validator if the content source is unchanged, null if the replaced
   * source is null, else a clone holding the replaced DataSource.
   */
  public Actor replaceReferences(DataSourceReplacementContext replacementCtxt)
  {
    // With no source there is nothing to replace, so the same instance is returned.
    if (_content_source == null)
      return this;
    DataSource<?> replSource = _content_source.replaceReferences(replacementCtxt);
    if (replSource == _content_source)
      return this;
    if (replSource == null)
      return null;
    // A shallow clone is changed, so this instance stays valid for anyone still holding it.
    ContentValidator result = (ContentValidator)this.clone();
    result._content_source = replSource;
    return result;
  }
  
  
  // Serialization
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    ObjectInputStream.GetField currentFields = in.readFields();
    _match_is_error = currentFields.get(MATCH_ERROR_FIELD,false);
    // Streams written before the source field existed carry only raw bytes under the old field
    // name; they are wrapped as a fixed value so later code sees one shape.
    if (currentFields.defaulted(CONTENT_SOURCE_FIELD)) {
      byte[] legacyContent = (byte[])currentFields.get(LEGACY_CONTENT_MATCH_FIELD,null);
      FixedValueSource<?> fvs = new FixedValueSource(legacyContent);
      _content_source = fvs;
    } else {
      _content_source = (DataSource<?>)currentFields.get(CONTENT_SOURCE_FIELD,null);
    }
    _regular_expression = currentFields.get(REGULAR_EXPRESSION,false);
    // A null filter from older streams is filled lazily with the content filter by
    // getHttpMessageFilter.
    _filter = (HttpMessageFilter) currentFields.get(HTTP_MESSAGE_FILTER,null);
  }
  
  private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException
  {
    // The legacy _content_to_match field is only written when legacy file
    // attributes are to be preserved.
    ObjectOutputStream.PutField fields = out.putFields();
    fields.put(MATCH_ERROR_FIELD,_match_is_error);
    fields.put(CONTENT_SOURCE_FIELD,_content_source);
    fields.put(REGULAR_EXPRESSION,_regular_expression);
    fields.put(HTTP_MESSAGE_FILTER, _filter);
    
    Object legacy_content = null;
    // The old byte-array field is filled only for a fixed source and only when that property is
    // on; otherwise it is left unset, and readObject ignores it because the source field is
    // present.
    if (_content_source instanceof FixedValueSource<?> && SystemProperties.getInstance().willPreserveLegacyFileAttributes()) {
      legacy_content = ((FixedValueSource<?>)_content_source).getDecodedValue(null);
      fields.put(LEGACY_CONTENT_MATCH_FIELD,legacy_content);
    }
    
    out.writeFields();
  }
  
  public HttpMessageFilter getHttpMessageFilter() {
    // A null filter, from the default or older streams, falls back to the content filter; callers
    // should use this getter, not the field.
    if (_filter == null)
      _filter = HttpMessageFilters.CONTENT;
    return _filter;
  }
  
  public HttpMessageFilter setHttpMessageFilter(HttpMessageFilter filter) {
    return _filter = filter;
  }

  
  private HttpMessageFilter _filter = null;
  
  
  
  /** Contains (datasource or bytes of) content to match, not any longer guaranteed to be non-null */
  private DataSource _content_source = null;

  /** True if the contents matching is considered an error.  */
  private boolean _match_is_error = false;

  private boolean _regular_expression = false;
  
  // ================ Translated text
 
  private static final String MESSAGE_START = TextFactory.getText("ContentValidator.message.start");
  private static final String MESSAGE_FOUND = TextFactory.getText("ContentValidator.message.found");
  private static final String MESSAGE_NOT_FOUND = TextFactory.getText("ContentValidator.message.not_found");
  private static final String MESSAGE_NO_CONTENT = TextFactory.getText("ContentValidator.message.no_content");
  
  // ================ Debugging options
  
  /**
   * If set, we'll print results at appropriate opportunity; shown only for failures tho...
   */
  public static boolean _debug_result = DebugProperties.getDebugState("HttpValidator.showResult");
  
  // ================ Serialization
  
  private static final String LEGACY_CONTENT_MATCH_FIELD = "_content_to_match";
  private static final String MATCH_ERROR_FIELD = "_match_is_error";
  private static final String CONTENT_SOURCE_FIELD = "_content_source";
  private static final String REGULAR_EXPRESSION = "_regular_expression";
  private static final String HTTP_MESSAGE_FILTER = "_filter";
  private static final long serialVersionUID = -2457823855461010528L;
  /**
   * These names must match the GetField and PutField keys in readObject and writeObject, and the
   * legacy field is kept so older streams still read.
   */
  private static final ObjectStreamField[] serialPersistentFields = { 
    new ObjectStreamField(LEGACY_CONTENT_MATCH_FIELD,byte[].class),
    new ObjectStreamField(CONTENT_SOURCE_FIELD,DataSource.class),
    new ObjectStreamField(MATCH_ERROR_FIELD,boolean.class),
    new ObjectStreamField(REGULAR_EXPRESSION,boolean.class),
    new ObjectStreamField(HTTP_MESSAGE_FILTER, HttpMessageFilter.class) };
}
