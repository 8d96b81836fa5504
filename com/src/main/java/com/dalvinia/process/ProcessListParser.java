package com.dalvinia.process;

import com.aldelix.trainer.server.LinuxSystem;
import com.aldelix.trainer.server.OSXSystem;
import com.aldelix.trainer.server.WindowsSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Used to parse the available process on the system from {@link iSystem#getRunningProcessList()}.
 */
public abstract class ProcessListParser
{
  /**
   * Returns the appropriate implementation of <code>ProcessListParser</code> to parse output from the
   * <code>ps</code> command appropriate for the given system.
   * @param system the system to get the parser for.
   * @return the appropriate <code>ProcessListParser</code> to be used with {@link #parseProcessList(String)},
   * or null if the system is unknown.
   */
  public static ProcessListParser getParser(iSystem system)
  {
    if(system instanceof WindowsSystem)
      return new WindowsProcessListParser();
    else if (system instanceof OSXSystem)
      return new LinuxProcessListParser(OSX_CMD_HEADER);
    else if (system instanceof LinuxSystem)
      return new LinuxProcessListParser(LINUX_CMD_HEADER);
    else
      return null;
  }
  
  /**
   * Reads through the header and sets up the start and length
   * fields of the columns to parse in {@link #parseProcessList(String)}
   * 
   * @param reader the reader positioned at the header of the process list
   * @throws IOException when the header cannot be parsed (e.g. it doesn't exist).
   */
  abstract void readHeader(LineNumberReader reader) throws IOException;
  
  /**
   * Parses the raw output returned by <code>ps</code> or equivalent command and generates
   * a {@link RunningProcessList}
   * 
   * @param raw_text the text to parse
   * @return a RunningProcessList representing the document
   * @throws IOException when the document was not formatted properly the parsing failed.
   */
  public RunningProcessList parseProcessList(String raw_text) throws IOException
  {
    // readHeader must use up every header line, so that the first readLine after it returns a data
    // row.
    LineNumberReader lnr = new LineNumberReader(new StringReader(raw_text));
    readHeader(lnr);
    String line = lnr.readLine();
    List<RunningProcess> running_processes = new ArrayList<RunningProcess>();
    while(line != null) 
    {    
      if(line.trim().length() > 0)
      {
        try
        {
          String process_name;
          // A length of 0 or less means the name runs from its start to the end of the line.
          if(_name_length > 0)
            process_name = line.substring(_name_start, _name_start + _name_length).trim(); 
          else
            process_name = line.substring(_name_start).trim();
          String id_string = line.substring(_id_start, _id_start + _id_length).trim();
          try
          {
            // Rows whose id text does not parse are logged and skipped; the rest of the list is
            // still read.
            int pid = Integer.parseInt(id_string);
            running_processes.add(new RunningProcess(process_name, pid));
          }
          catch(NumberFormatException e)
          {
            // This message names WindowsSystem even when the Linux or OSX parser is in use.
            Debug.log.out("WindowsSystem.getRunningProcessList() - Unable to parse pid (" + id_string +
              ") for process " + process_name);
          }
        }
        catch(StringIndexOutOfBoundsException e)
        {
          // lines too short for the column offsets are skipped
        }
      }
      
      line = lnr.readLine();
    }
    
    return new RunningProcessList(running_processes);
  }
  
  /**
   * Returns a {@link ProcessListParser} that is capable of parsing the "tasklist" command on Windows.
   */
  public static ProcessListParser getWindowsParser()
  {
    return new WindowsProcessListParser();
  }
  
  /**
   * Returns a {@link ProcessListParser} that is capable of parsing the "ps" command on OSX.
   */
  public static ProcessListParser getOsxParser()
  {
    return new LinuxProcessListParser(OSX_CMD_HEADER);
  }
  
  protected int _name_start;
  protected int _name_length;
  protected int _id_start;
  protected int _id_length;
  
  private static final String LINUX_CMD_HEADER = "COMMAND";
  private static final String OSX_CMD_HEADER = "CMD";
}
