package com.dalvinia.report.builder;

import java.util.HashMap;

/**
 * Maintains a map from key to report section
 */
public class ReportIndex
{
  /**
   * Replaces any section already stored under an equal key.
   */
  public void addEntry(Object key, ReportSection section)
  {
    _map.put(key, section);
  }
  
  public ReportSection getSection(Object key)
  {
    // Returns null for an unknown key.
    return _map.get(key);
  }
  
  private HashMap<Object, ReportSection> _map = 
    new HashMap<Object, ReportSection>();
}
