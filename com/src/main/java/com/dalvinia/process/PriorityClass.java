package com.dalvinia.process;

/**
 * A class to represent the different process priority levels available inside the operating system. Instances of this class can
 * be passed to {@link WindowsProcess#setPriorityClass(PriorityClass)} to control the priority of Windows
 * processes.
 */
public class PriorityClass
{
  PriorityClass(int cls){ _windows_priority_class = cls; }
  final int _windows_priority_class;
  
  public boolean equals(Object o) 
  {
    if(o == this)
      return true;
    if(!(o instanceof PriorityClass))
      return false;
    // Equality depends only on the numeric class, so getPriorityClass() results equal the
    // constants.
    return ((PriorityClass)o)._windows_priority_class == this._windows_priority_class;
  }
  
  public int hashCode()
  {
    // Kept in line with equals: instances with the same numeric class give the same hash.
    return PriorityClass.class.hashCode() ^ _windows_priority_class;
  }
  
  public static final PriorityClass ABOVE_NORMAL_PRIORITY_CLASS           = new PriorityClass(0x00008000);
  public static final PriorityClass BELOW_NORMAL_PRIORITY_CLASS           = new PriorityClass(0x00004000);
  public static final PriorityClass HIGH_PRIORITY_CLASS                   = new PriorityClass(0x00000080);
  public static final PriorityClass IDLE_PRIORITY_CLASS                   = new PriorityClass(0x00000040);
  public static final PriorityClass NORMAL_PRIORITY_CLASS                 = new PriorityClass(0x00000020);
  /**
   * The background mode values are flags passed to the same priority setter, not ordinary priority
   * levels.
   */
  public static final PriorityClass PROCESS_MODE_BACKGROUND_BEGIN         = new PriorityClass(0x00100000);
  public static final PriorityClass PROCESS_MODE_BACKGROUND_END           = new PriorityClass(0x00200000);
  public static final PriorityClass REALTIME_PRIORITY_CLASS               = new PriorityClass(0x00000100);
}
