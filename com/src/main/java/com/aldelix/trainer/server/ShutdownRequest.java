/*
 * Runs a shutdown command made of fixed command words followed by either the restart or the halt
 * argument, chosen by a flag that defaults to halt.
 */
package com.aldelix.trainer.server;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.process.CommandLineFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShutdownRequest extends CommandLineFunction
{

  /**
   * Rejects null command entries and null arguments up front, so submit never adds null to the
   * command line.
   */
  ShutdownRequest(final String[] cmds, final String halt_arg, final String restart_arg)
  {
    ArrayUtils.guardAgainstNullContents(cmds);
    _cmds = cmds;

    if(halt_arg==null)
      throw new NullPointerException("halt arg");
    _halt_arg = halt_arg;

    if(restart_arg==null)
      throw new NullPointerException("restart arg");
    _restart_arg = restart_arg;
  }

  public void setRestart(final boolean restart_option)
  {
    _restart = restart_option;
  }

  public CommandLineResult submit() throws IOException
  {
    // Sized for the command words plus one extra argument; commands {a, b} with restart set give
    // [a, b, restart_arg].
    final List<String> command_line = new ArrayList<String>(_cmds.length+1);
    Collections.addAll(command_line,_cmds);

    if(_restart)
      command_line.add(_restart_arg);
    else
      command_line.add(_halt_arg);

    return runCommand(command_line);
  }

  /**************************************************************************/

  private final String[] _cmds;
  private final String _halt_arg;
  private final String _restart_arg;
  private boolean _restart = false;
}
