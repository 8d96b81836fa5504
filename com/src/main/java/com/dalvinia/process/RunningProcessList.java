package com.dalvinia.process;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An iterable list of running processes, as parsed by
 * {@link ProcessListParser#parseProcessList(String)}.
 */
public class RunningProcessList
{
  public RunningProcessList(List<RunningProcess> running_processes)
  {
    // The list is kept, not copied, so later changes to it show through this object.
    _processes = running_processes;
  }
  
  /**
   * Whether or not the list contains any processes whose
   * name is exactly the same as the given string. This includes the 
   * the operating system-specific extension (e.g. "myprocess" would
   * not be equivalent to "myprocess.exe" when running on a Windows system).
   * @param process_name the name of the process to search for.
   * @return true if the list contains process with the given name.
   */
  public boolean containsProcessName(String process_name)
  {
    RunningProcessList processes = getProcessesWithName(process_name);
    return processes.iterator().hasNext();
  }
  
  /**
   * Whether or not the list contains any processes whose
   * name contains the given string.
   * 
   * @param process_name the string to search for in process names.
   * @return true if the list contains a process whose name contains the given string.
   */
  public boolean containsProcessNameContaining(String process_name)
  {
    RunningProcessList processes = getProcessesWithNameContaining(process_name);
    return processes.iterator().hasNext();
  }
  
  /**
   * Get the processes contained in the list.
   */
  public Iterator<RunningProcess> iterator()
  {
    return _processes.iterator();
  }
  
  /**
   * Return true if the list contains a process with the given id.
   */
  public boolean containsProcess(int pid)
  {
    // A linear scan. ProcessMonitor calls this once per entry, so a check costs the product of the
    // two list sizes.
    for(RunningProcess p : _processes)
    {
      if(p.getId() == pid)
        return true;
    }
    
    return false;
  }
  
  /**
   * Returns a new <code>RunningProcessList</code> containing all the
   * processes in this list whose name is exactly as given. This includes the 
   * the operating system-specific extension (e.g. "myprocess" would
   * not be equivalent to "myprocess.exe" when running on a Windows system).
   * 
   * @return the list of processes whose name matches exactly the given string.
   * The list will be empty (use {@link #iterator()} to verify) if the process
   * name was not found.
   */
  public RunningProcessList getProcessesWithName(String name)
  {
    List<RunningProcess> list = new ArrayList<RunningProcess>();
    
    for(RunningProcess p : _processes)
    {
      if(p.getName().equals(name))
        list.add(p);
    }
    
    return new RunningProcessList(list);
  }
  
  /**
   * Returns a new <code>RunningProcessList</code> containing all the
   * processes in this list whose name contains the given string.
   *
   * @return the list of processes whose name contains the given string.
   * The list will be empty (use {@link #iterator()} to verify) if no
   * matching process was found.
   */
  public RunningProcessList getProcessesWithNameContaining(String substring)
  {
    List<RunningProcess> running_processes = new ArrayList<RunningProcess>();
    
    for(RunningProcess p : _processes)
    {
      // The match is case-sensitive; an empty substring matches every process.
      if(p.getName().contains(substring))
        running_processes.add(p);
    }
    
    return new RunningProcessList(running_processes);
  }
  
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    for(RunningProcess p : _processes)
    {
      builder.append(p.toString());
      builder.append("\n");
    }
    
    return builder.toString();
  }
  
  private List<RunningProcess> _processes;
}
