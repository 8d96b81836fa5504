package com.dalvinia.process;

import java.io.File;

/**
 * To be used with {@link ProcessKiller#kill(ProcessKillerTarget)} and
 * {@link ProcessKiller#backgroundKill(ProcessKillerTarget)}. This is the object which 
 * instructs the ProcessKiller which process to kill (discriminated by its PID or executable)
 * and how to terminate the process (forcefully should the process resist initial efforts to terminate its execution)
 */
public class ProcessKillerTarget implements Cloneable
{
  /**
   *  Construct the target based on the PID of the process
   *  @param force_terminate should this kill attempt forcefully if graceful kill fails
   */
  public ProcessKillerTarget(int pid, boolean force_terminate)
  {
    // Only the pid is set; the executable stays null.
    _pid = pid;
    _force = force_terminate;
  }
  
  /**
   * Construct the target based on the executable path. This executable
   * can be in command line form and the ProcessKiller
   * will attempt to kill all processes corresponding to this executable.
   * @param executable_path the absolute path to the executable of the process to be killed.
   * @param force_terminate should this kill attempt forcefully if graceful kill fails
   */
  public ProcessKillerTarget(File executable_path, boolean force_terminate)
  {
    // Only the executable is set; the pid stays null.
    _image = executable_path;
    _force = force_terminate;
  }
  
  public boolean getForeceful()
  {
    return _force;
  }
  
  public void setForceful(boolean is_forcefully_terminate)
  {
    _force = is_forcefully_terminate;
  }
  
  /**
   * Returns null when the target was built from an executable.
   */
  public Integer getPid()
  {
    return _pid;
  }
  
  public void setPid(Integer pid)
  {
    _pid = pid;
  }
  
  public void setExecutable(File image)
  {
    _image = image;
  }
  
  public File getExecutable()
  {
    return _image;
  }
  
  public ProcessKillerTarget clone()
  {
    try
    {
      // A shallow copy: the clone shares the same File object.
      return (ProcessKillerTarget)super.clone();
    }
    catch(CloneNotSupportedException e)
    {
      // Cannot happen, because the class implements Cloneable.
      throw new RuntimeException(e);
    }
  }
  
  Integer _pid;
  File _image;
  boolean _force = false;
}
