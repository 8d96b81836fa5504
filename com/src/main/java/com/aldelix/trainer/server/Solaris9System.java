/*
 * Gathers host load and memory figures on Solaris by running system commands and parsing their
 * text output. init first runs the superclass setup, then reads total memory from prtconf, while
 * updateValue samples vmstat and stores CPU load and free memory. Memory usage combines both
 * figures under a shared lock and falls back to the superclass result until both are known.
 */
package com.aldelix.trainer.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.StringTokenizer;

public class Solaris9System extends SolarisSystem
{

  protected void updateValue() throws java.io.IOException
  {
    Process process = Runtime.getRuntime().exec("/usr/bin/vmstat 10 2");
    InputStream in = process.getInputStream();
    // Only the first four lines of vmstat output are kept, and both parsers work on that text.
    String out = readSystemCommand(new InputStreamReader(in));
    in.close();

    setLoad(parseCPULoad(out));
    parseMemoryLoad(out);
  }

  protected  void init() throws Exception
  {
    super.init();

    Process process = Runtime.getRuntime().exec("/usr/sbin/prtconf");
    InputStream in = process.getInputStream();
    parseTotalMemory(new InputStreamReader(in));
    process.waitFor();
  }

  public String readSystemCommand(InputStreamReader in) throws IOException
  {
    LineNumberReader reader = new LineNumberReader(in);
    StringBuffer buf = new StringBuffer();

    buf.append(reader.readLine ());
    buf.append("\n");
    buf.append(reader.readLine ());
    buf.append("\n");
    buf.append(reader.readLine ());
    buf.append("\n");
    buf.append(reader.readLine ());
    buf.append("\n");

    reader.close ();
    in.close ();

    return buf.toString ();
  }

  public void parseTotalMemory(Reader in) throws IOException
  {
    synchronized(_sync)
    {
      BufferedReader reader;

      if(in instanceof BufferedReader)
        reader = (BufferedReader) in;
      else
        reader = new BufferedReader(in);

      // Scans for a line starting "Memory size:" followed by a number and an optional unit:
      // "Memory size: 2048 Megabytes" gives 2048 × 1048576 = 2147483648 bytes. An unknown or
      // missing unit leaves the multiplier at 1, and if no line matches, _system_ram stays -1.
      for(;;)
      {
        String line = reader.readLine();
        if(line == null)
          return;

        StringTokenizer st = new StringTokenizer(line);
        if(!st.hasMoreTokens())
          continue;
        String token = st.nextToken();
        if(!token.equals("Memory"))
          continue;
        if(!st.hasMoreTokens())
          continue;
        token = st.nextToken();
        if(!token.equals("size:"))
          continue;
        if(!st.hasMoreTokens())
          continue;

        String memory = st.nextToken();
        long total_mem = Long.parseLong(memory);
        long multiplier = 1;
        String units = null;

        if(st.hasMoreTokens())
          units = st.nextToken().toLowerCase();

        if("kilobytes".equals(units))
          multiplier = 1024L;
        else if("megabytes".equals(units))
          multiplier = 1024L * 1024L;
        else if("gigabytes".equals(units))
          multiplier = 1024L * 1024L * 1024L;

        _system_ram = total_mem * multiplier;
        break;
      }

      reader.close ();
    }
  }

  public int parseCPULoad(String line)
  {
    StringTokenizer st = new StringTokenizer(line);
    String token = "";

    // Keeps the last token of the whole text, read as the idle percentage, so a final token of 87
    // yields a load of 13.
    while(st.hasMoreElements())
      token = (String) st.nextElement();

    return 100 - Integer.parseInt(token);
  }

  public void parseMemoryLoad(String line)
  {
    // Trims first so a trailing newline does not leave an empty last line, then keeps only the
    // last line, the newest sample.
    int index = line.trim().lastIndexOf('\n');
    if(index >= 0)
      line = line.substring(index+1);

    StringTokenizer st = new StringTokenizer(line);
    // Skips the first MEM_COLUMN-1 tokens so the next is the fifth column, read in kilobytes:
    // 204800 becomes 209715200 bytes.
    for(int i=1; i < MEM_COLUMN; i++)
      st.nextToken();

    synchronized(_sync)
    {
      _free_mem = Long.parseLong(st.nextToken()) * 1024L;
    }
  }

  public int getHostMemoryUsage() throws Exception
  {
    synchronized(_sync)
    {
      // The OR is negative when either value is still -1. Otherwise 2147483648 total and 536870912
      // free give (1610612736*100)/2147483648 = 75.
      if((_system_ram | _free_mem) < 0)
        return super.getHostMemoryUsage();
      else
        return (int)((_system_ram - _free_mem) * 100/_system_ram);
    }
  }

  private long _system_ram = -1;
  private long _free_mem   = -1;
  private static int MEM_COLUMN = 5;
}
