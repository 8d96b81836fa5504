package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.LongBuffer;
import java.util.Properties;
import java.util.regex.Matcher;

/**
 *
 * A specialized PatternizedCounterParser which does not break out of command
 * processing after first match of the command pattern. This allows accumulation
 * of values from multiple occurrences of the data pattern for each occurrence
 * of the command pattern. This allows the caller to track system wide activity.
 */
final class AccumulatingCounterParser extends PatternizedCounterParser {

   public AccumulatingCounterParser(String prefix, Properties props) {
      super(prefix, props);
   }

   protected AccumulatingCounterParser(AccumulatingCounterParser source) {
      super(source);
   }

   @Override
   public AccumulatingCounterParser cloneState() {
      return new AccumulatingCounterParser(this);
   }

   @Override
   protected void process(CharSequence line, Matcher matcher, LongBuffer buffer)
         throws PerformanceMonitorException {
      final int value_count = _behaviors._elements.size();
      //Copy off number of active elements to ensure that this method
      //advances this number... This will allow consumer class to make
      //assumptions that all values from parsers write to buffer
      final int pos = buffer.position();
      if (matcher.find()) {
         do {
            // Each match moves the buffer position past this parser's slots first, so sub-patterns
            // write their values after them.
            buffer.position(pos + value_count);
            for (int i = 0; i < value_count; ++i) {
               //Add newly extracted value to previously extracted value
               final int idx = pos + i;
               // Matched values are added to what is already in the slot, so every occurrence of
               // the data pattern adds to one total per element.
               buffer.put(idx, buffer.get(idx) + extractValue(matcher,i+1));
            }
            processSubPatterns(line, matcher, buffer);
         } while (matcher.find());
         //TODO: No data checking for nested command pattern?
      } else {
         // With no match the position still moves by the active counter count, so later parsers
         // keep their fixed offsets in the buffer.
         buffer.position(pos + numberOfActiveCounters());
      }
   }
}
