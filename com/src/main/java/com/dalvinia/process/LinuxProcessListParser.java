package com.dalvinia.process;

import java.io.IOException;
import java.io.LineNumberReader;

/**
 * Similar to {@link ProcessListParser} but for the output of the <code>ps</code> command
 */
class LinuxProcessListParser extends ProcessListParser
{
  LinuxProcessListParser(String name_column_header)
  {
    _name_column_header = name_column_header;
  }
  
  @Override
  void readHeader(LineNumberReader reader) throws IOException
  {
    String header = reader.readLine();
    // The id column runs from the start of the line up to the end of "PID", so right-aligned pids
    // fit.
    _id_start = 0; // hard code assumption that 'PID' header is in the first column
    _id_length = header.indexOf("PID") + "PID".length();
    _name_start = header.indexOf(_name_column_header);
    // A length of -1 means the name runs to the end of the line, which keeps command names
    // containing spaces whole.
    _name_length = -1;
  }
  
  public String _name_column_header;
}
