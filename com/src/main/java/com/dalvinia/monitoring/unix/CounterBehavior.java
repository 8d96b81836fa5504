/*
 * Describes how one raw counter is read: whether its value is reported as the difference from the
 * previous sample, and the bit width whose mask wraps a negative difference. As a leaf of the
 * parser tree it always reports exactly one active counter at index 0, adds itself to flattened
 * behavior lists, and on activation removes its counter from the candidate set.
 */
package com.dalvinia.monitoring.unix;

import java.util.List;
import java.util.Properties;
import java.util.Set;

public class CounterBehavior implements CounterParserElement {

   public static final int UNSIGNED_LONG_BIT_COUNT = Long.SIZE;
   public static final int UNSIGNED_INT_BIT_COUNT = Integer.SIZE;
   public static final int DEFAULT_BIT_COUNT = UNSIGNED_INT_BIT_COUNT;

   
   private final boolean _use_diff;
   private final long _mask;
   protected final LinuxRawCounter _counter;

   public CounterBehavior(LinuxRawCounter counter, boolean useDiff, int size) {
      if (counter == null) {
         throw new IllegalArgumentException();
      }
      _counter = counter;
      _use_diff = useDiff;

      long mask = 1L;
      // Builds a mask of the low size bits; a size of 32 gives 0xFFFFFFFF. Java shifts a long by
      // size mod 64, so a size of 64 takes all bits set directly.
      _mask = (size == UNSIGNED_LONG_BIT_COUNT) ? -1L : (mask << size) - 1L;
   }
   public static final String COUNTER_NAME_PREFIX_KEY = "Counter";
   public static final String USE_DIFFERENCE_KEY = "UseDifference";
   public static final String SIZE_BITS_KEY = "SizeBits";

   static CounterBehavior createBehavior(LinuxRawCounter counter, String prefix,
         Properties props) {
      if (counter == null) {
         throw new IllegalArgumentException();
      }
      // Keys are nested under the counter's enum name, e.g. prefix "P." and counter NanoTime give
      // "P.Counter.NanoTime.UseDifference".
      prefix = prefix + COUNTER_NAME_PREFIX_KEY + '.' + counter.name() + '.';
      String str = props.getProperty(prefix + USE_DIFFERENCE_KEY);
      // A missing UseDifference property means difference mode; a present value enables it only if
      // it parses as true.
      boolean useDiff = ((str == null) || Boolean.parseBoolean(str));
      int size = DEFAULT_BIT_COUNT;
      str = props.getProperty(prefix + SIZE_BITS_KEY);
      if (str != null) {
         // Without SizeBits the width stays 32 bits; a non-numeric value throws
         // NumberFormatException.
         size = Integer.parseInt(str);
      }
      return new CounterBehavior(counter, useDiff, size);
   }

   public boolean useDifference() {
      return _use_diff;
   }

   public long getMaxValueMask() {
      return _mask;
   }

   public boolean isSupportAvailableFor(LinuxRawCounter counter) {
      return counter == _counter;
   }

   @Override
   public int numberOfActiveCounters() {
      return 1;
   }

   @Override
   public int activeIndexOfCounter(LinuxRawCounter counter) {
      return (counter == _counter) ? 0 : -1;
   }

   @Override
   public boolean activateCounters(Set<LinuxRawCounter> activating) {
      // True only if the counter was still a candidate; removing it lets callers see which
      // requested counters stayed unsatisfied.
      return activating.remove(_counter);
   }

   @Override
   public CounterBehavior cloneState() {
      // All fields are final, so the instance itself is returned and the node copy constructor
      // treats it as unchanged.
      return this;
   }

   @Override
   public String toString() {
      return _counter.toString();
   }

   @Override
   public void flattenActiveBehaviorsInto(List<CounterBehavior> list) {
      list.add(this);
   }
}
