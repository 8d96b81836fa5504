package com.dalvinia.monitoring.windows;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.DataSampleType;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.ByteBuffer;
import java.util.List;

public class WindowsPerformanceCounter
extends DataCounter
{
  public static final int PDH_DEFAULT_FMT_FLAGS = 0;
  public static final int PDH_FMT_RAW = 0x00000010; // Returns the raw counter value in the CounterValue member.
  public static final int PDH_FMT_ANSI = 0x00000020; // Returns a null-terminated string in the CStatusValue member. Use for counter types that return a string value.
  public static final int PDH_FMT_UNICODE = 0x00000040; // Returns a null-terminated string in the WStatusValue member. Use for counter types that return a string value.
  public static final int PDH_FMT_LONG = 0x00000100; // Returns a long value in the LongValue member.
  public static final int PDH_FMT_DOUBLE = 0x00000200; //  Returns a double value in the DoubleValue member.
  public static final int PDH_FMT_LARGE = 0x00000400; // Returns a 64-bit integer value in the LargeValue member. 
  public static final int PDH_FMT_NOSCALE = 0x00001000; // Disables scaling of a formatted value.
  public static final int PDH_FMT_1000 = 0x00002000; // Returns the value multipled by 1000
  public static final int PDH_FMT_NODATA = 0x00004000; //  Returns a new sample without calculating the formatted value. 
  public static final int PDH_FMT_NOCAP100 = 0x00008000; // Disables the capping of the counter value at 100 for counters of the Fraction type whose values ordinarily range from 0.0 to 1.0.
  
  public static boolean DEBUG_COUNTER_CREATION 
    = DebugProperties.getDebugState("WindowsPerformanceCounter.create" );
  
  final String _counter_path;
  private int _format_flags = PDH_DEFAULT_FMT_FLAGS;
  private long _handle = 0;
  
  public WindowsPerformanceCounter( 
      WindowsMonitorImp monitor
     ,CounterDescriptor descriptor
     ,String counter_path )
  throws PdhException
  {
    super( monitor, descriptor );
    
    _counter_path = counter_path;
      
    // Zero means the pool's query is not open; a counter cannot be created without it.
    long query = monitor.getQueryHandle();
          
    if ( query == 0 )
      throw new IllegalArgumentException("Invalid query handle");
      
    // Allocates a native handle; it must be freed by close(), which finalize does only as a
    // fallback.
    this.createHandle( query );

    if ( DEBUG_COUNTER_CREATION )
      Debug.log.out( "WindowsPerformanceCounter - created counter to: " + counter_path );
  }
     
  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return _counter_path;
  }

  /**
   * For windows counters, override is also used to update the PDH format flags
   * to match the projected data type.
   * 
   * @see com.dalvinia.monitoring.DataCounter#setSampleType(com.dalvinia.monitoring.DataSampleType)
   */
  @Override
  public void setSampleType( DataSampleType override )
  {
    synchronized( _monitor.getCounterLock() )
    {
      super.setSampleType( override );
      // Reapplies the stored flags so the type bits follow the new sample type.
      this.setPdhFormatFlags( _format_flags );
    }
  }

  public void setPdhFormatFlags( int flags )
  {
    synchronized( _monitor.getCounterLock() )
    {
      // zero out anything which could be a type flag, then set the retrieved type
      _format_flags = flags & ~(0xFF << 4) | _type.getWindowsFormatFlags();
    }
  }
  
  /**
   * Returns true if this counter measures the given descriptor.
   *
   * @param path_to_match the data name to match
   *
   * @return boolean true if this path is being measured, currently false otherwise
   */
  @Override
  public boolean isMeasuring( CounterDescriptor path_to_match )
  {
    boolean measured = super.isMeasuring(path_to_match);
    
    // A windows counter might be measuring more than one path, so if the
    // super class returned false, then try to detect by the descriptor's windows paths
    if ( !measured && path_to_match != null )
    {
      try
      {
        List<String> windows_paths = path_to_match.getWindowsPaths(_monitor);
        
        // A failed path lookup counts as not measuring and is not thrown.
        measured = windows_paths != null && windows_paths.contains(_counter_path);
      }
      catch ( PerformanceMonitorException ignore )
      {
        measured = false;
      }
    }
    
    return measured;
  }

  @Override
  protected void finalize()
  throws Throwable
  {
    // A zero handle means none was created or it is already closed.
    if ( _handle != 0 )
      this.close();
    
    super.finalize();
  }
  
  @Override
  protected native void close()
  throws PdhException;
  
  /**
   * Stores the current value of this counter in the buffer at its position and
   * advances the position by the size of the sample type.
   * 
   * @param buffer
   */
  @Override
  protected void storeValueInBuffer( ByteBuffer buffer )
  throws PdhException
  {
    int pos = buffer.position();

    // The native code writes at the absolute offset and does not move the position, so it is
    // advanced here by the sample type's size.
    this.storeValueInBuffer( _handle, _format_flags, pos, buffer );
      
    buffer.position( pos + this.getType()._data_size );
  }
  
  private native static void storeValueInBuffer( long handle, int format_flags, int offset, ByteBuffer buffer )
  throws PdhException;

  public PerformanceCounterInfo getInfo( boolean include_explain_text )
  throws PerformanceMonitorException
  {
    return new PerformanceCounterInfo( this, include_explain_text );
  } 
  
  /**
   * Takes a power of ten exponent for PDH scaling.
   */
  public native void setScaleFactor( int scale_exponent )
  throws PdhException;
  
  private native void createHandle( long query )
  throws PdhException;
}
