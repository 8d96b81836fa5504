package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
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

/**
 * Grabs a specific path segment from the value of a Location header.  If the index of the
 * path segment is positive, then the index is taken with respect to the beginning of the path.
 * If the index is negative, then the index is taken with respect to the end so that segment -1
 * is the last segment, -2 is the second to last segment, etc.
 */
public class RedirectPathSegmentExtractor extends BaseExtractor implements Serializable {

  static final long serialVersionUID = -1801268851382865409L;

  private String _var_name = null;
  private int _segment;

  public RedirectPathSegmentExtractor(int pathSegmentIndex, String var_name) {
    _segment = pathSegmentIndex;
    _var_name = var_name;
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

  public int getPathSegmentIndex() { return(_segment); }

  public void setPathSegmentIndex(int i) { _segment = i; }

  public void extractData(HttpRequest request, HttpResponse response,
                          UserState userState, DataSourceAssembler assembler) {
    HeaderSet headers = response.getHeaders();
    int numHeaders = headers.getNumberHeaders();
    // Every Location header is processed, so when several are present the last one's segment is
    // the value left in the variable. No header at all leaves the variable untouched and throws
    // nothing.
    for (int i=0; i<numHeaders; i++) {
      if (headers.getHeaderType(i) == HeaderID.LOCATION) {
        HttpUrl url = new HttpUrl(headers.peekBytes(), headers.getHeaderValueStart(i), headers.getHeaderValueLength(i));
        int segmentNumber = _segment;
        if (segmentNumber < 0) {
          // A negative index counts from the end: with 4 path segments, -1 becomes 3 (the last)
          // and -2 becomes 2.
          segmentNumber = url.getNumberPathSegments() + segmentNumber;
        }
        // The URL was parsed straight from the header bytes, so its segment offsets index into the
        // same buffer returned by peekBytes().
        userState.setUrlSegment(_var_name, ByteArrayUtils.copy(headers.peekBytes(),
                                                               url.getPathSegmentStart(segmentNumber),
                                                               url.getPathSegmentLength(segmentNumber)));
      }
    }
  }


  public CharSequence getDescription() {
    String key = "RedirectPathSegementExtractor.";
    key += (_segment < 0) ? "from_end" : "from_beginning";
    String fromText = TextFactory.getText(key);
    // The shown position is one-based from either end: 0 displays as 1, while -1 displays as 2
    // even though it selects the last segment.
    int index = Math.abs(_segment);
    return(TextFactory.getText("RedirectPathSegementExtractor.description",
                               new Object[]{HeaderID.LOCATION, index + 1, fromText, _var_name}));
  }

  public Actor replaceReferences(DataSourceReplacementContext context) {
    return(this); // no replacments needed for this actor
  }


}
