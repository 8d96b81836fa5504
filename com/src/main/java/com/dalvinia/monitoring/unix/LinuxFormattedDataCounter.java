package com.dalvinia.monitoring.unix;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class LinuxFormattedDataCounter extends LinuxDataCounterConverter {

   //Dual nature. Values before the divider are dividied from values after it...
   private final int[] _indicies;
   private final int _division_cursor;
   private final List<LinuxRawCounter> _values;
   private final double _scalar;
   private final double _base;

   /**
    * Creates a new <code>DataCounter</code> from raw counters. This takes the
    * form <code>BaseConstant + ScalarConstant * ( Values / Divisor)</code>
    * where the first list <code>Values</code> in parameter form are summed
    * against each other and the resultant <code>Sum</code> is divided by the
    * the second list <code>Divisor</code>, named <code>D</code> to produce the
    * expression: <code>BaseConstant + ScalarConstant * (Sum(Values) / Sum(D)
    * )</code>
    * <p>
    * @param monitor Monitor that owns the new counter
    * @param type Descriptor of the new counter
    * @param value Linux raw counter to place before the divider
    * <p>
    * @param divisor Linux raw counters to summate into a divisor
    * @param constant Scalar to multiple quotient by
    * @param base Base value to add to adjusted quotient result
    */
   public LinuxFormattedDataCounter(LinuxPerformanceMonitorImp monitor,
         CounterDescriptor type, LinuxRawCounter value,
         LinuxRawCounter[] divisor, double constant, double base) {
      super(monitor, type);
      _values = new ArrayList<>(divisor.length + 1);
      _values.add(value);
      // Index 0 holds the single value, and indexes from this point onward hold the divisor
      // counters.
      _division_cursor = _values.size();
      Collections.addAll(_values, divisor);
      if (_values.contains(null)) {
         throw new IllegalArgumentException(
               "Can not supply null counter"
         );
      }
      // Slots start at -1 until resetDependencies maps each counter to its buffer index.
      _indicies = new int[_values.size()];
      Arrays.fill(_indicies, -1);
      _scalar = constant;
      _base = base;
   }

   @Override
   void addRequiredCounters(Set<LinuxRawCounter> requirements) {
      requirements.addAll(_values);
   }
   public static boolean DEBUG_ARITHMETIC =
         DebugProperties.getDebugState("LinuxFormattedDataCounter.debugArithmetic");
   public static final double NsPerS = TimeUnit.SECONDS.toNanos(1L);
   public static final double NsPerMs = TimeUnit.MILLISECONDS.toNanos(1L);

   @Override
   protected void resetDependencies() throws PerformanceMonitorException {
      final CounterParserNode<?> nds = ((LinuxPerformanceMonitorImp) _monitor)._sources;
      for (ListIterator<LinuxRawCounter> iterator = _values.listIterator(); iterator.hasNext();) {
         final int index = nds.activeIndexOfCounter(iterator.next());
         if (index < 0) {
            //Dependency missing so this counter can not be computed
            throw new PerformanceMonitorException(
                  "Required counter " + iterator.previous() + " has not been activated");
         }
         // previousIndex points at the element next() just returned.
         _indicies[iterator.previousIndex()] = index;
      }
   }

   @Override
   protected void storeValueInBuffer(final ByteBuffer buffer)
         throws PerformanceMonitorException {

      LinuxPerformanceMonitorImp implementation = (LinuxPerformanceMonitorImp) _monitor;

      int i = 0;
      long numerator = 0;
      // The numerator is the sum of the values before the cursor. For example, base 0, scalar
      // 100, value 5 and divisor 20 give 25.
      while (i < _division_cursor) {
         numerator += implementation.getValueFromCounter(_indicies[i++]);
      }

      long divisor = 0;
      while (i < _indicies.length) {
         divisor += implementation.getValueFromCounter(_indicies[i++]);
      }
      // A divisor sum of zero gives infinity or NaN under double division, not an exception.
      double result = _base + (numerator * _scalar / divisor);

      if (DEBUG_ARITHMETIC) {
         Debug.log.out("LinuxFormattedDataCounter: " + _base + " + " + numerator + " * "
               + _scalar + " / " + divisor + " = " + result
               + "\n\tderived from " + _values.subList(0, _division_cursor) + " / "
               + _values.subList(_division_cursor, _values.size())
         );
      }
      _type.store(result, buffer);
   }
}
