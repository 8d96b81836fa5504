/*
 * Finds the first Location header in a response and parses its value as an HttpUrl. It then stores
 * one query parameter of that URL in the user state under the configured variable name. The
 * value-only flag chooses whether only the parameter's value or its whole name-value pair is
 * stored, and the constructor sets it to value-only. If the response has no Location header,
 * extraction throws ExtractorSourceNotFoundException. The parameter index is zero-based in
 * extraction, the error message and toString, but the description shows it plus one.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

public class RedirectQueryParameterExtractor extends BaseExtractor implements Serializable {

  private static final long serialVersionUID = -1801268851382865409L;

  private String _var_name;
  /**
   * Passed unchanged to HttpUrl's query-parameter accessors; for example, 0 selects the first
   * parameter.
   */
  private int _param_index;
  private boolean _value_only;

  public RedirectQueryParameterExtractor(int parmIndex, String variableName) {
    _param_index = parmIndex;
    _var_name = variableName;
    _value_only = true;
  }

  public boolean requiresContent() {
    return(false);
  }

  public String getVariableName() {
    return(_var_name);
  }

  public void setVariableName(String v) {
    _var_name = v;
  }

  public int getParameterIndex() {
    return(_param_index);
  }

  public void setParameterIndex(int i) {
    _param_index = i;
  }

  public boolean isExtractValueOnly() {
    return(_value_only);
  }

  public void setExtractValueOnly(boolean b) {
    _value_only = b;
  }

  public void extractData(HttpRequest request, HttpResponse response,
                          UserState userState, DataSourceAssembler assembler)
      throws ExtractorSourceNotFoundException {
    HeaderSet headers = response.getHeaders();
    int numHeaders = headers.getNumberHeaders();
    boolean found = false;
    // The found check in the loop condition ends the scan after the first Location header.
    for (int i = 0; !found && i<numHeaders; i++) {
      if (headers.getHeaderType(i) == HeaderID.LOCATION) {
        found = true;
        // The URL is parsed over the header's value range inside the header buffer. Its parameter
        // offsets are then applied to that same peekBytes buffer, so they are positions within the
        // whole buffer.
        HttpUrl url = new HttpUrl(headers.peekBytes(),
                                  headers.getHeaderValueStart(i),
                                  headers.getHeaderValueLength(i));
        byte[] data = null;
        // With value-only set, only the parameter's value range is stored; otherwise the full
        // parameter range is stored, which toString calls the name value pair.
        if (_value_only) {
          data = ByteArrayUtils.copy(headers.peekBytes(),
                                     url.getQueryParameterValueStart(_param_index),
                                     url.getQueryParameterValueLength(_param_index));
        } else {
          data = ByteArrayUtils.copy(headers.peekBytes(),
                                     url.getQueryParameterStart(_param_index),
                                     url.getQueryParameterLength(_param_index));
        }
        // The debug output decodes the bytes with the platform default charset and appends the
        // parsed URL for context.
        if (_debug_show_extraction) {
          Debug.log.out("RedirectQueryParameterExtractor.extractData(): " +
                        new String(data) +
                        "\n  from: " +
                        url);
        }
        userState.setUrlSegment(_var_name, data);
      }
    }
    if (!found) {
      // The message reports the zero-based index, unlike the description.
      throw new ExtractorSourceNotFoundException("Could not find Location header assigning query parameter #" + _param_index);
    }
  }

  public CharSequence getDescription() {
    String key = "RedirectQueryParameterExtractor.";
    // The key suffix selects the localized wording for value-only or full extraction.
    key += _value_only ? "value" : "full";
    // Adds one so a zero-based index of 2 is described as parameter 3.
    return(TextFactory.getText("RedirectQueryParameterExtractor.description",
                               new Object[]{HeaderID.LOCATION, TextFactory.getText(key), _param_index+1, _var_name}));
  }

  public String toString() {
    StringBuilder t = new StringBuilder(super.toString());
    t.append(" extracting parameter #");
    // Prints the raw zero-based index.
    t.append(_param_index);
    t.append(" as ");
    if (_value_only) {
      t.append("value");
    } else {
      t.append("name value pair");
    }
    t.append(" into user variable ");
    t.append(_var_name);
    return(t.toString());
  }

  public Actor replaceReferences(DataSourceReplacementContext context) {
    // Returns the same instance because its fields are plain values that do not reference data
    // sources.
    return(this); // no replacments needed for this actor
  }

}
