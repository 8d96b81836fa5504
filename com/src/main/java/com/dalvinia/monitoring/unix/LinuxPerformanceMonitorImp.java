package com.dalvinia.monitoring.unix;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.monitoring.CounterUpdateEvent;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;

import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The actual counter data collection working class for the UNIX performance
 * monitor class.
 * <p>
 * Raw counter values are fed by a tree of source nodes; only the sources
 * required by the registered counters are activated.
 * </p>
 */
public final class LinuxPerformanceMonitorImp
      extends SystemPerformanceMonitorImp {

   private static final AtomicInteger COUNTERS = new AtomicInteger();

   private LongBuffer _fresh_values = null;
   private LongBuffer _previous_values = null;
   private List<CounterBehavior> _behavior_list = null;
   private int _nanotime_index = -1;
   /**
    * Asking for data again within this delay, 20 ms by default, reuses the previous scan.
    */
   private long _stale_value_delay_ns = 20 * TimeUnit.MILLISECONDS.toNanos(1); //XXX: Consider carefully
   CounterUpdateEvent _event = null;
   private boolean _test_mode = false;

   private boolean collectRawData() {
      if (_fresh_values == null) {
         _fresh_values = LongBuffer.allocate(_sources.numberOfActiveCounters());
      } else {
         //Simple check to see if update is too soon
         if (!_test_mode && _nanotime_index >= 0 && _fresh_values.limit() > _nanotime_index
               && (System.nanoTime() - _fresh_values.get(_nanotime_index) < _stale_value_delay_ns)) {
            return false;
         }
         //Clear values from last scan
         _fresh_values.clear();
      }
      //Wipe buffer content...
      while (_fresh_values.hasRemaining()) {
         _fresh_values.put(0L);
      }
      _fresh_values.rewind();

      //Tabulate the values first...
      for (LinuxStatSource sourcer : _sources._elements) {
         try {
            sourcer.storeCounterValues(_fresh_values);
         } catch (PerformanceMonitorException ex) {
            submitCounterFailureEvent(ex);
            //Disable all processing...
            _fresh_values.limit(0);
            return false;
         }
      }
      // The flip makes the written values readable from position zero.
      _fresh_values.flip();
      if (DEBUG_RAW_COUNTER_COLLECT) {
         Debug.log.out("LinuxPerformanceMonitor: raw counter values=" + _fresh_values);
      }
      return true;
   }
   public static boolean DEBUG_RAW_COUNTER_COLLECT
         = DebugProperties.getDebugState("LinuxPerformanceMonitor.collectRawCounters");
   /**
    * Tree based definition of upcoming performance monitor counters.
    */
   final CounterParserNode<LinuxStatSource> _sources;
   private final IoDecoderCache _io_cache;

   LinuxPerformanceMonitorImp(CounterParserNode<LinuxStatSource> sources,
         ThreadGroup group, IoDecoderCache cache) {
      super("Linux Performance Data Collector ", COUNTERS, group);
      if (sources == null | cache == null) {
         throw new NullPointerException();
      }
      _sources = sources;
      _io_cache = cache;
   }

   //***************CounterUpdateEvent handling from superclass *********************
   @Override
   protected boolean requiresBackgroundOperation() {
      return super.requiresBackgroundOperation() & !_test_mode;
   }

   @Override
   protected void submitPerformanceDataEvent(CounterUpdateEvent event) {
      _event = event;
   }

   @Override
   protected void prepareCounter(DataCounter counter)
         throws PerformanceMonitorException {
      if (counter instanceof LinuxDataCounterConverter) {
         LinuxDataCounterConverter cntr = (LinuxDataCounterConverter) counter;
         final Set<LinuxRawCounter> required_counters
               = EnumSet.noneOf(LinuxRawCounter.class);
         cntr.addRequiredCounters(required_counters);
         // Every counter that gets supplied is taken out of the set, so anything still left in it
         // has no source.
         _sources.activateCounters(required_counters);
         //inactive -> add failure member -> drop and relay exception
         if (!required_counters.isEmpty()) {
            //update the counter list now,to show that were not acting upon counter...Then throw the exception...
            handleCounterListUpdate();
            throw new PerformanceMonitorException("Counter "
                  + counter._counterid + " requires unactivated types "
                  + required_counters);
         }
      }
      super.prepareCounter(counter);
   }

   @Override
   public void collectDataIntoBuffer() {
      synchronized (_io_cache) {
         //Sub Method manage acquisition minimum time delay timing issue
         //Returns false if exception occurs or last scan is still fresh, and won't allow method to continue
         if (!collectRawData()) {
            return; //Failed to collect data
         }
         // Differenced counters need an earlier sample, so the first scan only records a baseline
         // and publishes nothing.
         if (_previous_values != null) {
            //Only push typed data out if previous data exists...
            super.collectDataIntoBuffer();
         } else {
            //Blank buffer for first comparison against fresh data...
            _previous_values = LongBuffer.allocate(_fresh_values.remaining());
         }
         saveCurrentFreshValues();
      }
   }

   @Override
   protected void close() throws PerformanceMonitorException {
      _data_collector.stop();
      super.close();
   }

   @Override
   public final void performUpdate() {
      CounterUpdateEvent event;
      synchronized (getCounterLock()) {
         collectDataIntoBuffer();
         event = _event;
         _event = null;
      }
      if (event != null) {
         event.fire();
      }
   }

   private void saveCurrentFreshValues() {
      //Make previous buffer compatible
      _previous_values.put(_fresh_values).flip();
      _fresh_values.flip(); //reset fresh data buffer...
   }

   public Long getLastValueFromRawCounter(LinuxRawCounter counter) {
      synchronized (getCounterLock()) {
         if (_previous_values == null) {
            return null;
         }
         int index = _sources.activeIndexOfCounter(counter);
         if (index < 0) {
            return null;
         }
         return _previous_values.get(index);
      }
   }

   /**
    * Index comes from activeIndexOfCounter and matches both buffers and _behavior_list.
    */
   long getValueFromCounter(int index) {
      long value = _fresh_values.get(index);
      final CounterBehavior behavior = _behavior_list.get(index);
      if (behavior.useDifference()) {
         value -= _previous_values.get(index);
         // A negative difference means the counter wrapped, and masking to its bit width gives the
         // forward distance. For a 32-bit counter, 5 minus 0xFFFFFFFE gives 7.
         if (value < 0) {
            value &= behavior.getMaxValueMask();
         }
      }
      return value;
   }

   public void setTestMode(boolean test_mode) {
      synchronized (getCounterLock()) {
         if (test_mode == _test_mode) {
            return;
         }
         _test_mode = test_mode;
         handleCounterListUpdate(); //TODO: does this break anything?
      }
   }

   private void activateRequiredParsers() {
      /* Add nanotime which is always required */
      final Set<LinuxRawCounter> required_counters
            = EnumSet.of(LinuxRawCounter.NanoTime);
      /*
       * If a data counter requires raw counter parsers to run to function,
       * make sure to append them to the list to be activated by the next step
       */
      for (DataCounter counter : this._counters) {
         if (counter instanceof LinuxDataCounterConverter) {
            LinuxDataCounterConverter cntr = (LinuxDataCounterConverter) counter;
            cntr.addRequiredCounters(required_counters);
         }
      }
      _sources.activateCounters(required_counters);
   }

   @Override
   protected int refreshDependantCounterConfiguration() {
      activateRequiredParsers();
      return super.refreshDependantCounterConfiguration();
   }

   /**
    * <P>
    * Handles an update to the list of counters
    */
   @Override
   protected void handleCounterListUpdate() {
      // Buffers are dropped because the set and layout of active counters may have changed, so the
      // next scan reallocates and records a new baseline.
      _fresh_values = null;
      _previous_values = null;
      super.handleCounterListUpdate();
      _nanotime_index = _sources.activeIndexOfCounter(LinuxRawCounter.NanoTime);
      _behavior_list = new ArrayList<>(_sources.numberOfActiveCounters());
      _sources.flattenActiveBehaviorsInto(_behavior_list);
   }

   IoDecoderCache getIoDecoderCache() {
      return _io_cache;
   }

   ThreadGroup getThreadGroup() {
      return _data_collector.getThreadFactory().getThreadGroup();
   }

   void copyStateParametersFrom(LinuxPerformanceMonitorImp source) {
      setTestMode(source._test_mode);
      _stale_value_delay_ns = source._stale_value_delay_ns;
      _fresh_values = source._fresh_values;
   }

   public void setCounterStaleAfter(long duration, TimeUnit unit) {
      synchronized(getCounterLock()) {
         _stale_value_delay_ns = unit.toNanos(duration);
      }
   }

   boolean isMissingCounters(EnumSet<LinuxRawCounter> exclusions, Set<LinuxRawCounter> activation_set) {
      // Every counter outside the exclusions is offered for activation, and activateCounters
      // removes the ones that can be supplied.
      final EnumSet<LinuxRawCounter> counters =
            EnumSet.complementOf(exclusions);
      //Assist parsers to complete operation...
      _sources.activateCounters(counters);
      boolean no_counters = !activation_set.containsAll(counters);
      if (no_counters) {
         Debug.log.out(TextFactory.getText(
               "LinuxPerformanceMonitor.no_counters", new Object[]{counters}
         ));
      }
      return no_counters;
   }
}
