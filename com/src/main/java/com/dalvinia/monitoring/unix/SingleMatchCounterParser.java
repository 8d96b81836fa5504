/*
 * Parses counters that must appear once in the input: a single regex match supplies one value per
 * behavior, then sub-patterns add more.
 */
package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.LongBuffer;
import java.util.Properties;
import java.util.regex.Matcher;

final class SingleMatchCounterParser extends PatternizedCounterParser {
	public SingleMatchCounterParser(final String pattern, final Properties sub_patterns) {
		super(pattern, sub_patterns);
	}
	
	protected SingleMatchCounterParser(final SingleMatchCounterParser source) {
		super(source);
	}
	
	public SingleMatchCounterParser cloneState() {
		return new SingleMatchCounterParser(this);
	}
		
	protected void process(final CharSequence line, final Matcher m, final LongBuffer storeBuffer) throws PerformanceMonitorException {
		// A missing match is an error here rather than a skipped line.
		if (!m.find())
			throw new PerformanceMonitorException("Input did not contain pattern " + _pattern);
		// Capture group i feeds the i-th behavior. For example, with three behaviors, groups 1, 2
		// and 3 are written in order and the buffer advances three places before the sub-patterns
		// run.
		for (int i = 1, l = _behaviors._elements.size(); i <= l; ++i)
			storeBuffer.put(extractValue(m, i));
		processSubPatterns(line, m, storeBuffer);
	}
}
