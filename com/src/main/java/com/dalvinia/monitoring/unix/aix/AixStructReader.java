package com.dalvinia.monitoring.unix.aix;

import com.aldelix.util.Debug;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.unix.CounterBehavior;
import com.dalvinia.monitoring.unix.CounterParserNode;
import com.dalvinia.monitoring.unix.LinuxStatSource;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Base class for all AixPerformanceMonitor-based CounterParser objects -- basically the classes go around the 
 * library function calls to retrieve counter values, format them correctly for the WPI model, and order them
 * such that UnixPerformanceMonitor can write them all to a LongBuffer.
 * 
 */
abstract class AixStructReader extends CounterParserNode<CounterBehavior> implements LinuxStatSource
{
  /**
   * Each reader owns its struct; cloned readers get their own struct, so reloads never disturb
   * another reader's buffer.
   */
  private final AixStruct _struct;
  protected static final int BYTES_PER_LONG = 8;
  protected static final int BYTES_PER_INT = 4;
  /**
   * Bytes of the name field at the start of each perfstat struct; offsets into a struct are
   * computed past it.
   */
  protected static final int IDENTIFIER_LENGTH = 64;

  public AixStructReader(AixStruct struct, CounterBehavior... values)
  {
    this(struct, Arrays.asList(values));
  }

  public AixStructReader(AixStruct struct, List<CounterBehavior> values)
  {
    super(values);
    _struct = struct;
  }

  protected AixStructReader(AixStructReader that)
  {
    super(that);
    // The struct is cloned, not shared, so the copy can reload independently.
    _struct = that._struct.cloneState();
  }

  /**
   * Subclasses return a copy of themselves that reads from a clone of this reader's struct.
   */
  @Override
  public abstract AixStructReader cloneState();

  /**
   * Returns true when the struct cannot be loaded, telling the caller to drop this reader's
   * counters instead of failing the whole monitor.
   */
  public boolean pruneMissingCounters() throws PerformanceMonitorException
  {
    try
    {
      _struct.reload();
      return false;
    }
    catch(IOException e)
    {
      Debug.log.out("AixStructReader - error loading struct, affected counters will be omitted", e);
      return true;
    }
  }

  /**
   * Copy the counter values provided by the member AIX struct to the given LongBuffer.  The counter values
   * stored in the output LongBuffer are expected to correspond to the CounterBehavior objects provided to this
   * object's constructor.
   * <P>
   * Note that subclasses are allowed to return different values than the ones provided by AIX for simple counters
   * -- e.g, PerfCpuReader computes the total amount of CPU cycles used from the AIX values for idle, system, user,
   * and waiting.
   * 
   * @param output  the buffer to store counter values in, starting at the current buffer's position and increasing.
   */
  public void storeCounterValues(LongBuffer output) throws PerformanceMonitorException
  {
    // An inactive reader writes nothing, so the output position is left unchanged for it.
    if(_active)
    {
      try
      {
        // Every sample reloads before reading, so values are always from this call.
        _struct.reload();
        try
        {
          copyValuesFromStruct(_struct.getBuffer(), output);      
        }
        catch(BufferUnderflowException e)
        {
          // An underflow means the struct is shorter than the offsets expect, which is reported as
          // a layout mismatch rather than an IO failure.
          throw new PerformanceMonitorException("Unexpected structure type", e);
        }
      }
      catch(IOException e)
      {
        throw new PerformanceMonitorException(e);
      }
    }
  }

  /**
   * Must put exactly one long per CounterBehavior given to the constructor, in the same order.
   */
  protected abstract void copyValuesFromStruct(ByteBuffer source, LongBuffer output) throws PerformanceMonitorException, IOException;
}
