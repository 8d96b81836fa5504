package com.dalvinia.net.http.extractor;

/**
 * Describes where a regex match was found in the searched source and which variable the matched
 * data went into.
 */
public class RegExExtractorMatch {
  /**
   * start and length are character offsets into the searched text, which is the message text
   * chosen by the filter.
   */
  public RegExExtractorMatch(int start, int length, String name) {
    _start = start;
    _length = length;
    _variable_name = name;
  }

  public final int _start, _length;
  public final String _variable_name;
}
