package com.dalvinia.report.builder;

import java.io.File;
import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Base class for classes that render reports
 */
public class ReportExporter
{
  /**
   * Remember the configuration and the resource manager of the report
   * to be exported.
   * 
   * @param config - export configuration
   */
  public ReportExporter(ReportExportConfig config)
  {
    // The resource manager is fetched once here. Resources registered later still count, because
    // its live key set is read.
    _config = config;
    _manager = _config._report.getResourceManager();
  }

  /**
   * Is there any more work to do?
   */
  public boolean hasMoreWork()
  {
    // Done when the number of written keys reaches the manager's current count. Registering more
    // resources during the export reopens the work.
    if (_rendered_resources.size() >= _manager.getNumberResources())
      return false;

    return true;
  }

  /**
   * Export the next resource that has not been written yet.
   * @return The key of the exported resource, or null if none was exported
   * @throws Exception if the export fails
   */
  public String doWork() throws Exception
  {
    // Preparation is deferred to the first doWork call.
    if (!_destination_prepped)
      prepareDestination();

    String url = null;
    try
    {
      // The iterator is reused across calls, so each call continues where the last one stopped.
      if (_key_iterator == null)
        _key_iterator = _manager.getResourceNames().iterator();
  
      while (_key_iterator.hasNext())
      {
        try
        {
          String key = _key_iterator.next();  
          // Keys already written are skipped, which matters after the iterator has been restarted.
          if (_rendered_resources.get(key) != null) continue;
          ReportResource resource = _manager.getResource(key);
          // Writing a resource can register new ones, which changes the key set and makes the next
          // iterator step throw ConcurrentModificationException.
          writeResource(resource, key);
          _rendered_resources.put(key, key);
          _work_done++;
          url = key;
          break;
        }
        catch(ConcurrentModificationException cme)
        {
          // Restarts from the beginning after a concurrent change. Keys already written are
          // skipped by the map check.
          _key_iterator = _manager.getResourceNames().iterator();
        }      
      }
  
      if (!_key_iterator.hasNext())
      {
        // Clearing the iterator lets the next call start a fresh pass that picks up newly added
        // resources.
        _key_iterator = null;
      }
    }
    catch(ConcurrentModificationException cme) {}
    // Returns null when the pass found nothing left to write.
    return url;
  }

  /**
   * Set up the destination before the first resource is written.
   */
  protected void prepareDestination() throws IOException
  {
    // Subclasses that override this must call super, or the destination is prepared again on every
    // doWork.
    _destination_prepped = true;
  }

  /**
   * Write the resource to a file in the destination directory. Subclasses
   * may override this.
   * @throws Exception if the write fails
   */
  protected void writeResource(ReportResource resource, String file_loc) 
      throws Exception
  {
    // The key is used as the file name inside the destination directory.
    resource.writeContent(new File(_config._destination, file_loc));
  }

  /**
   * How much work is there to do?
   */
  public int workToDo()
  {
    // Counts all currently registered resources, so the total can grow while the export runs.
    return _manager.getNumberResources();
  }

  /**
   * How much work has been completed?
   */
  public int workDone()
  {
    return _work_done;
  }

  /**
   * Finish up
   */
  public void close() throws IOException
  {
    _key_iterator = null;
  }
  
  private boolean _destination_prepped = false;
  
  protected ReportExportConfig _config;
  
  private HashMap<String, String> _rendered_resources = 
      new HashMap<String, String>();
  
  private ReportResourceManager _manager;
  
  private Iterator<String> _key_iterator;
  
  private int _work_done = 0;
}
