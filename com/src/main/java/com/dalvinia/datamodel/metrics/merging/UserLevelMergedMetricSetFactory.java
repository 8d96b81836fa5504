package com.dalvinia.datamodel.metrics.merging;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisContext;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisFilter;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.renderers.ElapsedTimeRenderer;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;

import java.util.ArrayList;
import java.util.List;

/**
 * NOT thread safe.
 */
public class UserLevelMergedMetricSetFactory
{
	public UserLevelMergedMetricSetFactory(final List<UserLevel> user_levels)
	{
		super();
		_user_levels = user_levels;
	}

	public IMetricSet createMergedMetricSet(final MetricSetDefinition definition, final IMetricSet samples_to_merge, final LoadtestResult test)
	{
		final IMetricSet user_level_samples = new MetricSet(definition);
		// Merged samples follow user-level order, not elapsed time, so ordering checks are turned
		// off.
		user_level_samples.setSampleOrderingEnforced(false);
		final SampleMerger user_level_merger = new SampleMerger(definition,
			MetricMergerFactory.createMergers(definition, MetricMergerFactory.MergeType.MERGE_SERIAL));

		//First try to build samples, only accepting samples that are within the filter used for load test summaries
		List<UserLevel> levels = buildSamples(definition, samples_to_merge, test, user_level_samples, user_level_merger, test.getAnalysisFilter());
		//If no samples have been added, try again without applying a filter in case the filter is too restrictive
		if (user_level_samples.getNumberSamples() == 0)
		{
			// The same set and merger are reused; the second pass runs only when the first added
			// nothing.
			levels = buildSamples(definition, samples_to_merge, test, user_level_samples, user_level_merger, new LoadtestAnalysisFilter());
		}
		// add a separate field for the UserLevel, holding only the levels that got a sample
		definition.addMetric(PredefinedMetricDefinition.USER_LEVEL, user_level_samples, levels);

		return user_level_samples;
	}

	private List<UserLevel> buildSamples(final MetricSetDefinition definition, final IMetricSet samples_to_merge, final LoadtestResult test,
		final IMetricSet user_level_samples, final SampleMerger user_level_merger, final LoadtestAnalysisFilter filter)
	{
		final List<UserLevel> levels = new ArrayList<UserLevel>();
			for (final UserLevel user_level : _user_levels)
			{
				final ISample sample = buildSample(user_level, definition, samples_to_merge, test, user_level_merger, filter);
				if (sample != null)
				{
					user_level_samples.addSample(sample);
					levels.add(user_level);
				}
			}
		return levels;
	}

	/**
	 * Iterate over the original samples for the total user samples set and
	 * use the elapsed time metric found in it to find the matching samples
	 * on the samples to merge metrics set, then merge those into one sample.
	 * Returns null when no samples match the user level.
	 */
	private ISample buildSample(final UserLevel user_level, final MetricSetDefinition definition, final IMetricSet samples_to_merge,
		final LoadtestResult test, final SampleMerger user_level_merger, final LoadtestAnalysisFilter filter)
	{
		final List<ISample> merging_samples = new ArrayList<ISample>();
		
		final MetricSetDefinition test_definition = test.getDefinition().getTestSummaryDefinition();
		final int user_definition_index = test_definition.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
		final int elapsed_time_index = test_definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		final IMetricSet test_user_samples = test.getMetricSetMap().getSet(test_definition.getSetId());

		// find the samples in the samples to merge collection matching the elapsed time of the TOTAL USERS samples
		final int sample_count = test_user_samples.getNumberSamples();
		for (int i = 0; i < sample_count; i++)
		{
			try
			{
				final ISample total_users_sample = test_user_samples.getSample(i);
				// A sample is chosen when its TOTAL_USERS count falls in this level and the filter
				// accepts it.
				if (user_level.contains((Number) total_users_sample.getMetric(user_definition_index))
						&& filter.acceptSample(definition, samples_to_merge, total_users_sample, LoadtestAnalysisContext.USER_LEVEL))
				{
					final Object elapsed_time = total_users_sample.getMetric(elapsed_time_index);
					final ISample to_merge;
					// When merging the test summary set itself, the sample is used directly, with
					// no lookup by time.
					if (test_user_samples == samples_to_merge)
						to_merge = total_users_sample;
					else
					{
						// the elapsed time index of the set being merged comes from its own definition
						final int synthesized_elapsed_time_index = definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
						// Samples are matched across sets by equal elapsed time; a set with no
						// sample at that time yields null and the time is skipped.
						to_merge = samples_to_merge.findSample(synthesized_elapsed_time_index, elapsed_time);
					}
					if (to_merge == null)
					{
						if (_debug_missing_samples)
							Debug.log.out("UserLevelMergedMetricSetFactory.buildSample() - Could not find sample with time "
									+ ElapsedTimeRenderer.INSTANCE.render(elapsed_time, PlainContext.INSTANCE)
									+ " in metric set " + definition);
					}
					else
					{
						merging_samples.add(to_merge);
					}
				}
			}
			catch(final Exception e)
			{
				// Any failure on one sample, such as a bad cast or a missing index, skips only
				// that sample.
				Debug.log.out("UserLevelMergedMetricSetFactory.buildSample() - missing sample ");
			}
		}
		if (merging_samples.size() > 0)
			return user_level_merger.mergeSamples(merging_samples.toArray(new ISample[merging_samples.size()]));
		return null;
	}

	private List<UserLevel> _user_levels;
	protected static boolean _debug_missing_samples = DebugProperties.getDebugState("UserLevelMergedMetricSetFactory.missing_samples");
}
