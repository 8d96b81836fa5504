package com.dalvinia.process;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A utility that can be used to determine when a process 
 * which matches certain criteria has exited.
 */
public class ProcessMonitor implements Runnable
{
  /**
   * Creates and starts a new <code>ProcessMonitor</code> which will check the
   * running processes every two seconds for changes in processes
   * containing the given string.
   * 
   * @param name_match the string to search for inside active system processes. When all
   * processes containing this string that were not running when the
   * constructor was called have started and then exited, the 
   * {@link ProcessMonitorListener#processesClosed()} will fire.
   */
  public ProcessMonitor(String name_match)
  {
    try
    {
      // If this fails, _initial_processes stays null and run() fails with a NullPointerException
      // at the first comparison.
      _initial_processes = SystemFactory.getInstance().getSystem().getRunningProcessList().getProcessesWithNameContaining(name_match);
    }
    catch(IOException e)
    {
      Debug.log.out("ProcessMonitor.ProcessMonitor() - Unable to start " + 
        "process monitor", e);
    }
    _name_match = name_match;
    // The thread starts from the constructor, before callers have had a chance to add listeners.
    start();
  }
  
  /**
   * Get the running processes contained with the given process list
   * which were not in the original list when the monitor began.
   */
  private List<RunningProcess> getNewProcesses(RunningProcessList list)
  {
    List<RunningProcess> new_processes = null;
    for(Iterator<RunningProcess> itr = list.iterator(); itr.hasNext();)
    {
      RunningProcess p = itr.next();
      if(!_initial_processes.containsProcess(p.getId()))
      {
        if(new_processes == null)
          new_processes = new ArrayList<RunningProcess>();
        
        new_processes.add(p);
      }
    }
    
    // Returns null, not an empty list, when nothing new was found; run() uses null to keep
    // polling.
    return new_processes;
  }
  
  /**
   * Creates a new thread which asynchronously checks every
   * 2 seconds if all processes which match the search
   * string have exited. If so, the
   * {@link ProcessMonitorListener#processesClosed()} method
   * will be fired.
   * 
   * @see #closeMonitor
   */
  public void start()
  {
    _thread = new Thread(this);
    _thread.start();
  }
  
  /**
   * Stops the running asynchronous thread
   * which is monitoring for process closures which match
   * the provided string. The {@link ProcessMonitorListener#processesClosed()} 
   * will not be fired.
   */
  public void closeMonitor()
  {
    _thread.interrupt();
  }
  
  public void run()
  {
    iSystem system = SystemFactory.getInstance().getSystem();
    
    // Phase one: poll every 2 s until at least one new matching process appears.
    while(_processes_to_monitor == null)
    {
      try
      {
        RunningProcessList current_list = system.getRunningProcessList().getProcessesWithNameContaining(_name_match);
        _processes_to_monitor = getNewProcesses(current_list);
        if(_processes_to_monitor != null)
          break;
        Thread.sleep(2000);
      }
      catch(IOException e)
      {
        Debug.log.out("ProcessMonitor.run(1)", e);
        // On an I/O error the list stays null, so the second loop is skipped but the
        // listener is still notified.
        break;
      }
      catch(InterruptedException e){ return; }
    }
  
    // Phase two: every 2 s, drop the tracked processes that are gone, until none are left.
    while(_processes_to_monitor != null && _processes_to_monitor.size() > 0)
    {
      try
      {
        Thread.sleep(2000);
        RunningProcessList current_list = system.getRunningProcessList().getProcessesWithNameContaining(_name_match);
        
        List<RunningProcess> running_list_of_processes = null;
        for(RunningProcess p : _processes_to_monitor)
        {
          if(!current_list.containsProcess(p.getId()))
          {
            if(running_list_of_processes == null)
              running_list_of_processes = new ArrayList<RunningProcess>();
            running_list_of_processes.add(p);
          }
        }
        
        // Removals are collected first so the list is not changed while it is being iterated.
        if(running_list_of_processes != null)
        {
          for(RunningProcess p : running_list_of_processes)
            _processes_to_monitor.remove(p);
        }
      }
      catch(InterruptedException e){ return; }
      catch(IOException e)
      {
        Debug.log.out("ProcessMonitor.run(2)", e);
        return;
      }
    }
    
    // Called through the dispatcher proxy, which forwards the call to all registered listeners on
    // this thread.
    _listener.processesClosed();
  }
  
  /**
   * Adds a listener to be notified if and when the processes which matched
   * this monitor have exited.
   */
  public void addProcessMonitorListener(ProcessMonitorListener listener)
  {
    _listener_manger.addTarget(listener);
  }
  
  /**
   * Removes a listener from being notified when the monitored processes exit.
   */
  public void removeProcessMonitorListener(ProcessMonitorListener listener)
  {
    _listener_manger.removeTarget(listener);
  }
  
  private MethodDispatcher _listener_manger = new MethodDispatcher(ProcessMonitorListener.class);
  protected ProcessMonitorListener _listener = (ProcessMonitorListener) MethodDispatcher.getImplementation(_listener_manger);
  private RunningProcessList _initial_processes;
  private String _name_match;
  private Thread _thread;
  private List<RunningProcess> _processes_to_monitor;
}
