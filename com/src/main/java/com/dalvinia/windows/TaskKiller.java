/*
 * Stops Windows processes by running taskkill.exe with switches built from a ProcessKillerTarget.
 * kill runs the command and throws the exception from toFailure() on any nonzero exit code, while
 * backgroundKill only starts it and checks nothing.
 */
package com.dalvinia.windows;

import com.dalvinia.process.CommandLineFunction;
import com.dalvinia.process.ProcessKiller;
import com.dalvinia.process.ProcessKillerTarget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TaskKiller
  extends CommandLineFunction
  implements ProcessKiller, Cloneable
{
    @Override
    public void kill(ProcessKillerTarget target) throws IOException
    {
      CommandLineFunction.CommandLineResult result = this.runCommand(createCommandLine(target));
      if (result.getExitCode() != 0)
      {
        throw result.toFailure();
      }
    }

    @Override
    public void backgroundKill(ProcessKillerTarget target) throws IOException {
        this.startCommand(createCommandLine(target));
    }
    
    /**
     * Each switch is optional: pid 42 with forceful set gives taskkill.exe /PID 42 /F, and a
     * target with nothing set gives taskkill.exe alone. The initial capacity of 6 fits every
     * possible argument.
     */
    private static List<String> createCommandLine(ProcessKillerTarget target)
    {
      List<String> args = new ArrayList<String>(6);
      args.add("taskkill.exe");
      if (target.getPid() != null)
      {
        args.add("/PID");
        args.add(target.getPid().toString());
      }
      if (target.getExecutable() != null)
      {
        args.add("/IM");
        args.add(target.getExecutable().getName());
      }
      if (target.getForeceful())
      {
        args.add("/F");
      }
      return args;
    }

    @Override
    public ProcessKiller clone() {
        try {
            // super.clone makes a shallow copy, so the copy shares any object fields inherited
            // from CommandLineFunction.
            return (ProcessKiller)super.clone();
        } catch(CloneNotSupportedException cnse) {
            //should not happen since we implement Cloneable, but just in case, rethrow:
            throw new RuntimeException(cnse);
        }
    }
}
