package com.dalvinia.process;

import com.aldelix.io.NullInputStream;
import com.aldelix.io.NullOutputStream;
import com.dalvinia.windows.security.AccessToken;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

/**
 * A Windows process.
 * 
 * {@link Process} partial implementation that allows for access to Windows only APIs.
 */
public final class WindowsProcess extends Process implements Closeable
{
  @Deprecated
  private WindowsProcess(long handle)
  {
    this(handle, PID_MISSING);
  }
  
  /**
   * Constructs a new WindowsProcess.
   * 
   * @param handle The handle associated with this process
   * @param process_id The PID associated with this process if available.
   *                   If not available, a value of PID_MISSING will be passed.
   */
  private WindowsProcess(long handle, int process_id)
  {
    // Handle 0 is refused at construction, so a live instance always holds a nonzero handle.
    if(handle == 0)
      throw new NullPointerException("Invalid Handle");
    _handle = handle;
    _process_id = process_id;
  }
  
  /**
   * Releases the native resources held for this process.
   */

  public native void close() throws IOException;
  
  /**
   * Causes the current thread to wait until the process
   * represented by this instance has terminated.
   * 
   * If the process has already terminated immediately returns.
   * Note that this instance can only be used to wait on a process
   * until it has terminated once. If supplying a handle
   * to a process that will exit multiple times, it is necessary
   * to create a new WindowsProcess instance for each termination
   * that is intended to be waited on.
   * 
   */
  @Override
  public native int waitFor() throws InterruptedException;
  
  /**
   * Forcefully terminates this process. 
   */
  @Override
  public native void destroy();
  
  /**
   * Clean up the process associated with {@code _handle} if 
   * it has not already been closed.
   */
  protected void finalize() throws Throwable
  { 
    // Closes the native handle even if the caller forgot to; close() must therefore allow being
    // called more than once.
    close();
    super.finalize();
  }
  
  /**
   * Retrieves the process id associated with the current process.
   * 
   * @return The PID of the process.
   * @throws NoSuchElementException if the native library did not supply a PID.
   */
  public int getProcessId()
  {
    // getProcessId fails instead of returning -1 when the pid is missing.
    if(_process_id == PID_MISSING)
      throw new NoSuchElementException("PID not supplied by native library");
    return _process_id;
  }
  
  /**
   * Retrieves the exit value of the subprocess represented by this instance.
   * 
   * If the subprocess has not terminated, throws an {@code
   * IllegalThreadStateException}.
   * 
   * @return the exit value of the process represented by this instance.
   * @throws IllegalThreadStateException
   *             if the subprocess represented by this instance has not yet
   *             terminated.
   */
  public native int exitValue();
  
  /**
   * Retrieves the amount of time the Windows process has used the CPU.
   * 
   * @return CPU time in 100 nanosecond resolution.
   */
  public native long getCpuTime() throws IOException;
  
  /**
   * Returns the CPU time which the process has used, in the given unit.
   * 
   * @param time_measurement_unit what unit of time to provide the return value in.
   * This uses the {@link java.util.concurrent.TimeUnit#convert} to perform the
   * type conversion.
   */
  public long getCpuTime(TimeUnit time_measurement_unit) throws IOException
  {
    long cpu_time = getCpuTime();
    long value;
    TimeUnit unit;
    // Units of a microsecond or coarser divide first, so the long cannot overflow. For example, 25
    // ticks give 2 µs.
    if(time_measurement_unit.compareTo(TimeUnit.MICROSECONDS) >= 0) 
    {
      value = cpu_time / 10; // account for 100 ns resolution of case
      unit = TimeUnit.MICROSECONDS;
    }
    else
    {
      // Units finer than a microsecond multiply ticks by 100; for example, 25 ticks give 2500 ns.
      value = cpu_time * 100;
      unit = TimeUnit.NANOSECONDS;
    }
    
    return time_measurement_unit.convert(value, unit);
  }
  
  /**
   * Sets the priority class of this process, which is represented by a priority class ID. 
   * 
   * @see PriorityClass
   */
  public void setPriorityClass(PriorityClass prior) throws IOException { setPriorityClassId(prior._windows_priority_class); };
  private native void setPriorityClassId(int id) throws IOException;
  
  /**
   * Retrieves the current priority class of this process, which is represented by a priority class ID. 
   * 
   * @see PriorityClass
   */
  public PriorityClass getPriorityClass() throws IOException 
  { 
     int id = getPriorityClassId();
     // Returns a new instance; compare it with equals, not ==.
     return new PriorityClass(id);
  };
  private native int getPriorityClassId() throws IOException;
  
  /**
   * An input stream that provides no data.
   */
  public InputStream getInputStream()
  { 
    // No pipes are attached, so every stream call returns an empty or discarding stream.
    return new NullInputStream();
  }
  
  /**
   * An output stream that discards all input.
   */
  public OutputStream getOutputStream()
  {
    return new NullOutputStream();
  }
  
  /**
   * @param token_type 
   * @return access token for this process.
   * @throws IOException if the process is already closed, an access token into the process could not be acquired,
   * or the argument passed was not a Token access constant (in {@link AccessToken}) 
   */
  public native AccessToken getAccessToken(int token_type) throws IOException;

  /**
   * An input stream that provides no data.
   */
  public InputStream getErrorStream() { return new NullInputStream(); }
  
  public static final int PROCESS_TERMINATE =         0x0001;
  public static final int PROCESS_CREATE_THREAD =     0x0002;
  public static final int SYNCHRONIZE =               0x00100000;
  public static final int PROCESS_VM_OPERATION =      0x0008;
  public static final int PROCESS_VM_READ =           0x0010;
  public static final int PROCESS_VM_WRITE =          0x0020;
  public static final int PROCESS_DUP_HANDLE =        0x0040;
  public static final int PROCESS_CREATE_PROCESS =    0x0080;
  public static final int PROCESS_SET_QUOTA =         0x0100;
  public static final int PROCESS_SET_INFORMATION =   0x0200;
  public static final int PROCESS_QUERY_INFORMATION = 0x0400;
  public static final int PROCESS_QUERY_LIMITED_INFORMATION = 0x1000;
  public static final int PROCESS_SUSPEND_RESUME =    0x0800;
  public static final int PROCESS_ALL_ACCESS =        0x001F0FFF;

  private final int _process_id;
  private long _handle;
  private static final int PID_MISSING = -1;

}
