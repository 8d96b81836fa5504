/*
 * Copies the value of the first Location header in a response into the user state under the fixed
 * name "#redirect", and throws ExtractorSourceNotFoundException when the response has no Location
 * header. Only headers are read, so requiresContent returns false. Description, variable name and
 * replaceReferences all work from the same constant and need no per-instance state.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * Extractor that grabs the value of the Location header from the HTTP response.
 */
public class RedirectExtractor extends BaseExtractor implements Serializable {

  static final long serialVersionUID = 1123823503321303910L;

  /**
   * Key under which the redirect target is stored in the user state; it is also passed into the
   * description text.
   */
  public static final String REDIRECT_VARIABLE_NAME = "#redirect";

  public boolean requiresContent() {
    return(false);
  }

  public void extractData(HttpRequest request, HttpResponse response,
                          UserState userState, DataSourceAssembler assembler)
      throws ExtractorSourceNotFoundException {
    HeaderSet headers = response.getHeaders();
    int numHeaders = headers.getNumberHeaders();
    boolean found = false;
    int i=0;
    // The index advances only when a header does not match, so the loop stops at the first
    // Location header and ignores any later ones.
    while ((!found) && (i < numHeaders)) {
      if (headers.getHeaderType(i) == HeaderID.LOCATION) {
        found = true;
        // The value is taken as the byte range given by the header's value start and length within
        // the shared header buffer returned by peekBytes.
        userState.setUrlSegment(REDIRECT_VARIABLE_NAME,
                                ByteArrayUtils.copy(headers.peekBytes(),
                                                    headers.getHeaderValueStart(i),
                                                    headers.getHeaderValueLength(i)));
      } else {
        i++;
      }
    }
    if (!found) {
      throw new ExtractorSourceNotFoundException("Response did not contain redirect " +
                                                 "location header");
    }
  }

  public CharSequence getDescription() {
    return(TextFactory.getText("RedirectExtractor.description", new Object[]{HeaderID.LOCATION, REDIRECT_VARIABLE_NAME}));
  }

  public String getVariableName() {
    return(REDIRECT_VARIABLE_NAME);
  }

  public Actor replaceReferences(DataSourceReplacementContext context) {
    // Returns the same instance because the class holds no fields that could refer to data
    // sources.
    return(this); // no replacments needed for this actor
  }


}
