package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//	This class represents a source string from which numbers are extracted
//	according to a subset of regular expressions
abstract class PatternizedCounterParser
extends ContentCounterParser
{
	/**
	 * A missing Pattern property makes compile throw; an unknown counter name makes valueOf throw
	 * IllegalArgumentException.
	 */
	protected PatternizedCounterParser(String keyPrefix, Properties properties)
	{
		super(keyPrefix,properties);
		// MULTILINE lets ^ and $ match at each line, and UNIX_LINES treats only '\n' as a line
		// end.
		_pattern = Pattern.compile(properties.getProperty(keyPrefix + PATTERN_KEY),
			Pattern.MULTILINE | Pattern.UNIX_LINES);

		//	Counter names are separated by commas or spaces
		StringTokenizer counters = new StringTokenizer(properties.getProperty(keyPrefix + COUNTERS_KEY,""), ", ");
		_behaviors = new CounterParserNode<CounterBehavior>(new ArrayList<CounterBehavior>(counters.countTokens()));
		while (counters.hasMoreTokens())
		{
			_behaviors._elements.add(CounterBehavior.createBehavior(
				LinuxRawCounter.valueOf(counters.nextToken()),keyPrefix,properties));
		}
	}
	
	
	protected PatternizedCounterParser(PatternizedCounterParser rhsParser)
	{
		super(rhsParser);
		this._pattern = rhsParser._pattern;
		// The behaviors node is copied rather than shared, so each clone keeps its own activation
		// state.
		this._behaviors = new CounterParserNode<CounterBehavior>(rhsParser._behaviors);
	}


	public void process(CharSequence readBuffer, LongBuffer outOfBand)
		throws PerformanceMonitorException
	{
		if (!isActive())
			return;

		//	Set up the pattern for processing
		process(readBuffer,_pattern.matcher(readBuffer),outOfBand);
	}


	protected void processSubPatterns(CharSequence readBuffer, Matcher currentMatch, LongBuffer outOfBand)
		throws PerformanceMonitorException
	{
		//	Children only see the text of the current match
		super.process(readBuffer.subSequence(currentMatch.start(),currentMatch.end()),outOfBand);
	}
	

	/**
	 * Group numbers start at 1 and follow the order of the Counters property, so group n belongs
	 * to behavior n-1.
	 */
	protected long extractValue(Matcher nestedMatch, int currentValue)
		throws PerformanceMonitorException
	{
		try
		{
			return Long.parseLong(nestedMatch.group(currentValue));
			}
		catch (NumberFormatException nfe)
		{
			throw new PerformanceMonitorException("Could not extract value for counter " +
				_behaviors._elements.get(currentValue - 1),nfe);
		}
	}

	
	/**
	 * Returns true when the pattern was not found, meaning this parser should be pruned.
	 */
	public boolean pruneMissingPatterns(CharSequence readBuffer)
	{
		//	If the pattern matches, the children prune against the matched
		//	text; if it doesn't match, this parser is reported as missing.
		Matcher singleMatcher = _pattern.matcher(readBuffer);
		boolean result = singleMatcher.find();
		if (result)
			super.pruneMissingPatterns(singleMatcher.group());
		return !result;
	}


	public int numberOfActiveCounters()
	{
		//	The behaviors apply only to the values in this instance
		return _behaviors.numberOfActiveCounters() +
			super.numberOfActiveCounters();	//	The delegates handle their own
	}


	/**
	 * Indexes count this parser's active behaviors first, then the delegates; with 2 active
	 * behaviors, a delegate's index 0 becomes 2.
	 */
	public int activeIndexOfCounter(LinuxRawCounter seekCounter)
	{
		//	The delegates take care of themselves, as each delegate collection
		//	manages only its own delegates.  Indexes of the delegates follow
		//	the active behaviors of this instance.
		int result = _behaviors.activeIndexOfCounter(seekCounter);
		if (result < 0)
		{
			result = super.activeIndexOfCounter(seekCounter);
			if (result >= 0)
				result += _behaviors.numberOfActiveCounters();
		}
		return result;
	}


	public void flattenActiveBehaviorsInto(List<CounterBehavior> activeCounters)
	{
		if (_behaviors.isActive())
			activeCounters.addAll(_behaviors._elements);
		super.flattenActiveBehaviorsInto(activeCounters);
	}


	public boolean isActive()
	{
		return super.isActive() || _behaviors.isActive();
	}


	public boolean activateCounters(Set<LinuxRawCounter> activeCounters)
	{
		// The non-short-circuit OR makes sure both the delegates and the behaviors get activated.
		return super.activateCounters(activeCounters) |
			_behaviors.activateCounters(activeCounters);
	}


	abstract protected void process(CharSequence readBuffer, Matcher pattern, LongBuffer outOfBand)
		throws PerformanceMonitorException;


	protected final Pattern _pattern;
	protected final CounterParserNode<CounterBehavior> _behaviors;
	
	public static final String PATTERN_KEY = "Pattern";
	public static final String COUNTERS_KEY = "Counters";
}
