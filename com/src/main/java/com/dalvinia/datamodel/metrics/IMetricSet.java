package com.dalvinia.datamodel.metrics;

import java.io.Serializable;
import java.util.List;

/**
 * An IMetricSet maintains an ordered list of {@link ISample} objects.
 */
public interface IMetricSet extends Serializable
{
	/**
	 * Sets the number of sample to maintain on
	 * @param window
	 */
	public void setSampleWindowSize(
		Integer window );

	/**
	 * Gets the ID of the set definition pertaining to this metric set. 
	 * @return The ID of the set from which these metrics were captured.
	 */
	public int getSetId();

	/**
	 * Returns the number of samples originally found in the complete data set.
	 * @return
	 */
	public int getNumberSamples();
	/**
	 * Add the sample to the set. Enforces no duplicates and also preserves the ordering
	 * by sample's timestamp.
	 *
	 * Note - if the new sample already exists in the set, it will be dropped.
	 *
	 * @param sample the sample to add
	 * @return true if the sample was a new item added to the set, false if it was already a member.
	 */
	public boolean addSample(
		ISample sample );

	/**
	 * Returns whether the sample ordering is enforced.
	 * @return
	 */
	public boolean isSampleOrderingEnforced();

	/**
	 * Sets whether the sample ordering is enforced.
	 * @param enforce
	 */
	public void setSampleOrderingEnforced(
		boolean enforce );

	/**
	 * Returns the nth sample in the current dataset
	 *
	 * @param index the sample index
	 * @return the sample
	 */
	public ISample getSample(
		int index );

	/**
	 * Returns the last sample in the chart, or null if there are no samples.
	 *
	 * @return
	 */
	public ISample getLastSample();

	/**
	 * Return the most recent samples in the data set.
	 * @param max_samples	the maximum number of samples to return ( must be greater than 0 )
	 * @return The samples that are not older than the last sample
	 *         given the max_samples parameter. If
	 *			the recent sample set is empty, an empty list will be returned.
	 */
	public List<ISample> getRecentSamples(
		int max_samples );

	/**
	 * Locates a sample in the chart with the given value at the specified index.
	 * @param index			The index to find the metric at
	 * @param metric_value	The value to find
	 * @return the first sample with the specified value, or null if no such sample exists.
	 */
	public ISample findSample(
		int index,
		Object metric_value );

	/**
	 * Returns the index of a sample in the metric set, either due to an exact
	 * match of an instance, or due to a sample with the same time stamp.
	 * @param sample the sample ( or compatible sample ) to locate
	 * @return the sample index, or -1 if not found
	 */
	public int indexOf(
		ISample sample );


	/**
	 * Returns the insertion point for the given sample if found in the given sample set.
	 * @param sample the sample instance to find.
	 * @return the insertion point index.
	 */
	public int findIndexFor(
		ISample sample );


	/**
	 * This method finds the first sample in the set with a value of 'sample&#45;&gt;getValue(metric_index)'.
	 * The time-based sorting is preserved, so this index would be returned.
	 * @param metric_index	The index of the metric that is a simaple reference.
	 * @param sample		The sample to find
	 * @return The sample index, or -1 if the sample was not found.
	 */
	public int findSampleIndex(
		int metric_index,
		Object sample );

	/**
	 * Returns a copy of the entire recorded sample list to prevent concurrent modification issues
	 *
	 * @return a copy of the sample list.
	 */
	public List<ISample> getSampleList();

	/**
	 * Deletes all the samples from the chart.
	 */
	public void removeAllSamples();

	/**
	 * Deletes the sample from the set.
	 */
	public void removeSample(
		ISample sample );
	
	/**
	 * Registers a MetricSetListener with this set, if it
	 * isn't already.
	 * @param listener
	 */
	public void addMetricSetListener(
		MetricSetListener listener );
	
	/**
	 * Removes a MetricSetListener from the set.
	 * @param listener
	 */
	public void removeMetricSetListener(
		MetricSetListener listener );
	
	/**
	 * Returns the MetricSetListeners associated with this metric set, if any.
	 * @return A possible zero-length, but not null, array
	 */
	MetricSetListener[] getListeners();
	
	/**
	 * A metric set has listeners if one or more listeners have been 
	 * registered.
	 * @return true if there is a listener, false otherwise.
	 */
	public boolean hasListeners();

	/**
	 * Ensure that the metric set can contain this these values by adding as 
	 * needed.
	 * @param def	The MetricDefinition that identifies the column to exipand.
	 * @param values	The values to store in that column
	 */
	public void expand(
		MetricDefinition def,
		List<?> values );

	/**
	 * Trim the metric set so has the given size.
	 * @param size the new size. If the size is smaller than the set's current
	 * size, samples will be removed from the start of the set as needed.
	 */
	public void trim( 
		int size );
	
	
	/**
	 * The states a set's sample ordering can be in.
	 */
	public enum SortMode
	{
		UNSORTED,
		SORTED,
		SORT_REQUIRED
	}
}
