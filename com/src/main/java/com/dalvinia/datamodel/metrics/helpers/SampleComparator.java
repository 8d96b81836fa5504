package com.dalvinia.datamodel.metrics.helpers;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

import java.util.Comparator;

/**
 * Compares samples by the value of the metric at a given definition index.
 * When used with a {@link SelectiveSampleProcessor}, the <i>last</i> processed
 * sample is the one with the largest value of the metric being sorted by.
 */
public class SampleComparator
	implements Comparator<ISample>
{
	/**
	 * Constructor
	 * 
	 * @param definitionIndex the <i>valid, non-negative</i> index of the
	 * 							definition being compared.
	 */
	private SampleComparator(int definitionIndex)
	{
		super();
		if (definitionIndex < 0) {
			throw new IllegalArgumentException(String.valueOf(definitionIndex));
		}

		this._definition_index = definitionIndex;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compare(ISample o1, ISample o2)
	{
		// The metric value must implement Comparable; if it does not, a ClassCastException is
		// thrown here. A null value on the left side throws a NullPointerException.
		Comparable<Object> o1_obj = (Comparable<Object>)o1.getMetric(this._definition_index);
		Object o2_obj = o2.getMetric(this._definition_index);
		// A null o2 metric is passed to compareTo, and the result depends on that value's own
		// compareTo.
		return o1_obj.compareTo(o2_obj);
	}

	/**
	 * Returns a {@link SampleComparator} for the given
	 * index of the {@link MetricSetDefinition} whose value
	 * will be compared.
	 * 
	 * @param definitionIndex the <i>valid, non-negative</i> index of the
	 * 							definition being compared.
	 * @return a {@link SampleComparator} for the given
	 * index of the {@link MetricSetDefinition} whose value
	 * will be compared.
	 * 
	 * @throws IllegalArgumentException if the specified definition index is negative.
	 */
	public static SampleComparator getComparator(int definitionIndex)
	{
		SampleComparator	retval;
		// Index 0 reuses the shared stateless instance instead of allocating a new one; any other
		// index creates a new comparator.
		if (definitionIndex == 0) {
			retval = ZERO_COMPARATOR;
		} else {
			// A negative index, including -1 from a failed definition lookup, reaches the private
			// constructor and throws IllegalArgumentException there.
			retval = new SampleComparator(definitionIndex);
		}
		
		return retval;
	}
	
	/**
	 * Returns a {@link SampleComparator} for the given
	 * {@link MetricDefinition} in the specified {@link MetricSetDefinition}
	 * whose value will be compared.
	 * 
	 * @param definition required, the {@link MetricSetDefinition}
	 * @param metricDefinition required, the definition whose value will be compared on.
	 * @return the comparator
	 * @throws IllegalArgumentException if the metric definition is not found in the definition
	 */
	public static SampleComparator getComparator(MetricSetDefinition definition,
												 MetricDefinition metricDefinition)
	{
		// findDefinitionIndex is expected to return a negative value when the metric is absent,
		// which makes this method throw.
		return getComparator(definition.findDefinitionIndex(metricDefinition));
	}
		
	/**
	 * Returns a comparator that compares {@link PredefinedMetricDefinition#ELAPSED_TIME} values in the
	 * specified {@link MetricSetDefinition}
	 * 
	 * @param definition required, the {@link MetricSetDefinition}
	 * @return a comparator that compares {@link PredefinedMetricDefinition#ELAPSED_TIME} values in the
	 * specified {@link MetricSetDefinition}
	 * @throws IllegalArgumentException if the definition does not contain an elapsed time definition
	 */
	public static SampleComparator getElapsedTimeComparator(MetricSetDefinition definition)
	{
		return getComparator(definition, PredefinedMetricDefinition.ELAPSED_TIME);
	}
	
	private final int		_definition_index;
	
	/**
	 * This instance is built during class initialization, so index 0 is always valid for it.
	 */
	private static final SampleComparator ZERO_COMPARATOR = new SampleComparator(0);
}
