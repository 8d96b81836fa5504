package com.dalvinia.process;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.StringTokenizer;

/**
 * Similar to {@link ProcessListParser} but
 * specific to the Windows output of <code>tasklist</code>
 */
class WindowsProcessListParser extends ProcessListParser
{ 
  /**
   * Sets up the offsets of id and process name columns
   */
  @Override
  void readHeader(LineNumberReader reader) throws IOException
  {
    _name_start = 0;
    String line = reader.readLine();
    // Lines are skipped up to the "====" separator under the column titles. If no separator
    // exists, readLine returns null and this line throws a NullPointerException.
    while(!line.startsWith("=="))
      line = reader.readLine();
    
    StringTokenizer st = new StringTokenizer(line, " ");
    // The column widths come from the lengths of the runs of "=". The name column starts at 0 and
    // the pid column starts one space after it.
    _name_length = st.nextToken().length();
    _id_start = _name_length + 1;
    _id_length = st.nextToken().length();
  }
}
