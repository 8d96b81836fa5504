package com.dalvinia.process;

import com.aldelix.net.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Utility class methods for command-line function execution.
 */
public abstract class CommandLineFunction 
{ 
  /**
   * Executes the command-line function defined as the arguments in the passed in list of strings,
   * where the first entry is the executable name and any extra entries are
   * interpreted as arguments to be passed to the executable. The raw text output of the
   * command is output to System.out.
   * 
   * @param arguments - list of arguments (starting with the executable) 
   * @return the result of the command line execution, including exit code and error output.
   * @throws IOException if an error occured before the command was run or it was interrupted.
   */
  public static CommandLineResult runCommand(List<String> arguments) throws IOException
  {
    return runCommand(arguments, System.out);
  }
  
  /**
   * Executes the command-line function defined as the arguments in the passed in list of strings,
   * where the first entry is the executable name and any extra entries are
   * interpreted as arguments to be passed to the executable.
   * 
   * @param arguments - list of arguments (starting with the executable) 
   * @param redir - place to redirect standard output.
   * @return the result of the command line execution, including exit code and error output.
   * @throws IOException if an error occured before the command was run or it was interrupted.
   */
  public static CommandLineResult runCommand(List<String> arguments, OutputStream redir) throws IOException
  {
    try { return startCommand(arguments, redir).finish();  }
    catch(InterruptedException e) { throw new IOException(e); }
  }
  
  /**
   * Start executing in the background a command-line function defined as the arguments in the 
   * passed in list of strings, where the first entry is the executable name and any extra 
   * entries are interpreted as arguments to be passed to the executable. The process' output
   * is written to the given stream.
   * 
   * @param arguments the list of arguments to pass in in order to call the program.
   * @param redir Stream to redirect the raw text output of the command to.
   * @return a pending result that can be queried for the status of the process or waited upon.
   * @throws IOException if an error occured before the command could be started.
   */
  public static PendingCommandLineResult startCommand(List<String> arguments,
      OutputStream redir) throws IOException
  {
    Process command_process = new ProcessBuilder(arguments).start();
    
    // Drain the output and error streams (so they don't block the process);
    // output goes to the given stream, error output is captured
    StreamUtils.asyncTransfer(command_process.getInputStream(), redir, 256, redir != System.out);
    
    ByteArrayOutputStream error_output =  new ByteArrayOutputStream(256);
    // The reader thread is kept so finish() can wait until all error text has been captured.
    Thread error_stream_reader = StreamUtils.asyncTransfer(command_process.getErrorStream(), error_output, 256, true);
    
    return new PendingCommandLineResult(command_process, error_stream_reader, error_output);
  }
  
  /**
   * Start executing in the background a command-line function defined as the arguments in the 
   * passed in list of strings, where the first entry is the executable name and any extra 
   * entries are interpreted as arguments to be passed to the executable. Immediately returns
   * a {@link PendingCommandLineResult} object which can be queried for the status of the process.
   * 
   * @param arguments the list of arguments to pass in in order to call the program.
   * @return a pending result that can be queried for the status of the process or waited upon.
   * @throws IOException if an error occured before the command could be started.
   */
  public static PendingCommandLineResult startCommand(List<String> arguments) throws IOException
  {
    return startCommand(arguments, System.out);
  }
  
  /**
   * Represents the CommandLineResult of a running command. Can be waited upon.
   */
  public static class PendingCommandLineResult
  {
    PendingCommandLineResult(Process process, Thread error_stream_reader, ByteArrayOutputStream error_stream)
    {
      _process = process;
      _error_stream_reader = error_stream_reader;
      _error_capture = error_stream;
    }
    
    // finish the call and report the CommandLineResult
    public CommandLineResult finish() throws InterruptedException
    {
      // Waiting only for the process is not enough; join makes sure the error reader has copied
      // all stderr before it is read.
      int ret = _process.waitFor();
      // The stdout transfer thread is not joined, so redirected output may still be arriving when
      // finish() returns.
      _error_stream_reader.join();
      // The text is decoded with the platform default charset.
      String error_text = _error_capture.toString();
      
      return new CommandLineResult(ret, error_text);
    } 
    
    private final Process _process;
    private final Thread _error_stream_reader;
    private final ByteArrayOutputStream _error_capture;
  }
  
  /**
   * The result of running an external program.
   */
  public static class CommandLineResult
  {
    CommandLineResult(int result, String error_text)
    {
      _result = result;
      _error_text = error_text;
    }
    
    /**
     * Builds an exception for the caller to throw. It uses the captured stderr text, or the exit
     * code in hex when stderr was empty.
     */
    public IOException toFailure()
    {
      String msg = _error_text;
      if(msg.length() == 0)
        msg = "Process returned error code: 0x" + Integer.toHexString(_result);
      
      return new IOException(msg);
    }
    
    /**
     * The exit code returned by the command
     */
    public int getExitCode()
    {
      return _result;
    }
    
    private final int _result;
    private final String _error_text;
  }
}
