package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.javascript.ExtractorScript;
import com.dalvinia.javascript.JavaScriptConversions;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Context;

public class ScriptedExtractor extends BaseExtractor implements EditableHttpExtractor {

  /**
   * Construct an extractor from the script. When you call {@link #extractData} the script's extract
   * function will be run with the response and the user state. A non-null result is placed into
   * the {@link UserState} with the name <tt>extracted_variable_name</tt>; a map result stores each
   * of its entries as a variable instead.
   * 
   * @param script
   *          The script object from which to get data
   * @param extracted_variable_name
   *          The name of the variable to store the found data into
   * @param requires_body
   *          if true, then this extractors {@link #requiresContent()} will be true
   */
  public ScriptedExtractor(ExtractorScript script, String extracted_variable_name, boolean requires_body) {
    _script = script;
    _variable_name = extracted_variable_name;
    _requires_body = requires_body;
  }

  @Override
  public boolean requiresContent() {
    return _requires_body;
  }

  @Override
  public HttpMessageFilter getHttpMessageFilter() {
    // Without body content the script sees only the parts of the message outside the content.
    return _requires_body ? HttpMessageFilters.EVERYTHING : HttpMessageFilters.NOT_CONTENT;
  }

  /**
   * This is where we run the <tt>_script</tt> and process the results.
   */
  @Override
  public void extractData(HttpRequest request, HttpResponse response, UserState state, DataSourceAssembler assembler) throws ExtractorSourceNotFoundException,
      OutOfDataError {
    // A null converted result is treated as not found.
    Object retval = JavaScriptConversions.convertToJava(_script.extract(response, state));
    if(retval == null)
      throw new ExtractorSourceNotFoundException("Script (" + _script.getName() + ") did not find value for variable " + _variable_name);

    // Only a HashMap result is spread into separate variables. Other Map types are stored whole as
    // one string under _variable_name.
    if(retval instanceof HashMap<?, ?>) {
      for(Map.Entry<?, ?> entry : ((HashMap<?, ?>) retval).entrySet()) {
        saveValue(entry.getKey(), entry.getValue(), state);
      }
    } else {
      saveValue(_variable_name, retval, state);
    }
  }

  private void saveValue(Object var_name, Object value, UserState state) {
    String name, retval_str;
    if(var_name instanceof String)
      name = (String) var_name;
    else
      name = Context.toString(var_name);

    if(value instanceof String)
      retval_str = (String) value;
    else
      retval_str = Context.toString(value);

    // Uses the platform default charset for getBytes().
    state.setVariable(name, retval_str.getBytes());
  }

  @Override
  public CharSequence getDescription() {
    return "Run extractor script: " + _script.getName();
  }

  /**
   * See {@link #ScriptedExtractor(ExtractorScript, String, boolean)}
   */
  public ExtractorScript getScript() {
    return _script;
  }

  @Override
  public String getVariableName() {
    return _variable_name;
  }

  @Override
  public Actor replaceReferences(DataSourceReplacementContext context) {
    // replacing references is not supported for scripts, so fail if any dependency would be replaced
    for(DataSource dependency : getDependencies()) {
      // Scripts cannot be rewritten, so any reference that would need replacing throws instead of
      // being ignored.
      if(context.hasReplacementFor(dependency)) {
        throw new DataSourceReplacementException("not implemented for ScriptedExtractor");
      }
    }

    return this;
  }

  @Override
  public Set<DataSource<Http>> getDependencies() {
    // Computed once and cached. The field is transient, so it is rebuilt after deserialization.
    if(_sources == null) {
      // let the script register the user variables it uses
      UserState state = new UserState();
      _script.initUserState(state);

      _sources = new HashSet<DataSource<Http>>();
      for(String name : state.getUserVariableNames()) {
        _sources.add(new UserStateSource<Http>(DataSourceInitializer.createAutomaticContext(), name));
      }
    }
    return _sources;
  }

  private ExtractorScript _script;
  private String _variable_name;
  private boolean _requires_body;
  private transient Set<DataSource<Http>> _sources;

  private static final long serialVersionUID = -8411400074931164278L;
}
