package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;

/**
 * Describes a single match of a single extractor as a start and end offset. This class is
 * intentionally lightweight.
 */
public class SearchResult {
  /**
   * end is exclusive, so length() is end minus start; a match from 3 to 7 covers 4 bytes.
   */
  public SearchResult(int start, int end) {
    _match_start = start;
    _match_end = end;
  }

  public final int _match_start, _match_end;

  public String getString(final byte[] bytes) {
    // Decodes with the platform default charset.
    return new String(bytes, _match_start, length());
  }

  public byte[] getBytes(final byte[] buffer) {
    return ByteArrayUtils.copy(buffer, _match_start, length());
  }

  public int length() {
    return _match_end - _match_start;
  }

  @Override
  public boolean equals(Object o) {
    if(!(o instanceof SearchResult))
      return false;
    SearchResult b = (SearchResult) o;
    return _match_start == b._match_start && _match_end == b._match_end;
  }

  @Override
  public int hashCode() {
    // Rotating the start keeps pairs such as (1,2) and (2,1) from hashing alike.
    return SearchResult.class.hashCode() ^ Integer.rotateLeft(_match_start, 16) ^ _match_end;
  }
}
