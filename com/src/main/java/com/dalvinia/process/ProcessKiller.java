/*
 * Contract for ending the process a ProcessKillerTarget names, immediately or in background.
 */
package com.dalvinia.process;

import java.io.IOException;

public interface ProcessKiller
{
  public void kill(ProcessKillerTarget kill_target) throws IOException;
  
  public void backgroundKill(ProcessKillerTarget kill_target) throws IOException;
  
  public ProcessKiller clone();
}
