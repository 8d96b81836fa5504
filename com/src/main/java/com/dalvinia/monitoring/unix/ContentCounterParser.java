package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * A combinatory node synthesized from zero or more PatternizedCounterParser
 * instances. Authored in the properties file in the following format:
 * ```<tt>
 * <code class="code">
 * <pre>
 * <i>&lt;prefix&gt;</i>Content.Patterns=<i>&lt;pattern_count&gt;</i>
 * <i>&lt;prefix&gt;</i>Content.Pattern1.Pattern=<i>&lt;pattern&gt;</i>
 * <i>&lt;prefix&gt;</i>Content.Pattern1.Data=<i>&lt;data&gt;</i>
 * ...
 * <i>&lt;prefix&gt;</i>Content.Pattern<i>&lt;pattern_count&gt;</i>.Pattern=<i>&lt;pattern&gt;</i>
 * <i>&lt;prefix&gt;</i>Content.Pattern<i>&lt;pattern_count&gt;</i>.Data=<i>&lt;data&gt;</i>
 * </pre>
 * </code>
 *</tt>```
 * Where the properties following the <code class="code"><i>&lt;pattern_count&gt;</i></code>
 * parameter set are optional (and are repeated for the number of patterns)
 * set by the <code class="code">Patterns</code> property. This definition
 * is consistent with the PatternizedCounterParser properties.
 */
public abstract class ContentCounterParser
      extends CounterParserNode<PatternizedCounterParser> {

   private static List<PatternizedCounterParser> configureParsers(
         String prefix, Properties props) {
      String prop = props.getProperty(prefix+PATTERNS_KEY);
      // A missing Patterns property gives zero patterns; a value that is not a number throws
      // NumberFormatException.
      int count = (prop != null) ? Integer.parseInt(prop) : 0;
      if (count <= 0) {
         // The immutable empty list cannot shrink in pruneMissingPatterns, which leaves it empty
         // and so reports the node as empty.
         return Collections.emptyList();
      }
      List<PatternizedCounterParser> list = new ArrayList<>(count);
      for (int i = 1; i <= count; ++i) {
         PatternizedCounterParser parser;
         // Patterns are numbered from 1, so a prefix of "X" with i=2 gives the sub-prefix
         // "XPattern2.".
         String pattern_prefix = prefix+PATTERN_NUM_KEY + i + '.';
         // Only a property that parses as true picks the accumulating parser; a missing or any
         // other value gives the single-match parser.
         if (Boolean.parseBoolean(props.getProperty(pattern_prefix+ACCUMULATE_KEY_PREFIX))) {
            parser = new AccumulatingCounterParser(pattern_prefix, props);
         } else {
            parser = new SingleMatchCounterParser(pattern_prefix, props);
         }
         list.add(parser);
      }
      return list;
   }


   /**
    * Property prefix identifier for the number of
    * PatternizedCounterParser elements contained in this node.
    */
   public static final String PATTERNS_KEY = "Patterns";

   /**
    * Property prefix identifier for a PatternizedCounterParser element.
    */
   public static final String PATTERN_NUM_KEY = "Pattern";

   /**
    * Property subproperty for PatternizedCounterParser elements which
    * determines if the specific parser accumulates values over all matches
    * (AccumulatingCounterParser) or stops at the first match
    * (SingleMatchCounterParser). Accumulation is used only if the key has a
    * value that can be parsed as a boolean value that is true.
    */
   public static final String ACCUMULATE_KEY_PREFIX = "Accumulating";

   ContentCounterParser(String prefix, Properties props) {
      super(configureParsers(prefix, props));
   }

   ContentCounterParser(ContentCounterParser source) {
      super(source);
   }

   @Override
   public abstract ContentCounterParser cloneState();

   /**
    * An inactive node writes nothing, which matches numberOfActiveCounters returning zero for it.
    */
   public void process(CharSequence content, LongBuffer buffer)
         throws PerformanceMonitorException {
      if (_active) {
         for (PatternizedCounterParser parser : _elements) {
            parser.process(content, buffer);
         }
      }
   }

   /**
    * Drops each parser whose patterns are missing from the content, and returns true once none are
    * left so the caller can deactivate this node.
    */
   public boolean pruneMissingPatterns(CharSequence content) {
      for (Iterator<PatternizedCounterParser> iterator = _elements.iterator();
           iterator.hasNext();) {
         if (iterator.next().pruneMissingPatterns(content)) {
            iterator.remove();
         }
      }
      return _elements.isEmpty(); //If this is now empty for deactivation...
   }
}
