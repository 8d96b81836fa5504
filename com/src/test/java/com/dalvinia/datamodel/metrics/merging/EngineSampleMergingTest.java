package com.dalvinia.datamodel.metrics.merging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.DurationDetailMetric;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * How the samples of several engines become the result's samples (parallel merging, per metric
 * rule of PredefinedMetricDefinition), and how the samples of a sample period range are folded
 * into one (serial merging, as UserLevelMergedMetricSetFactory does for the report's user levels).
 */
public class EngineSampleMergingTest {

    /**
     * This order fixes the indices that sample() and get() use.
     */
    private static final PredefinedMetricDefinition[] METRICS = { PredefinedMetricDefinition.ELAPSED_TIME,
            PredefinedMetricDefinition.USERS, PredefinedMetricDefinition.PAGES_PER_SEC,
            PredefinedMetricDefinition.COMPLETIONS, PredefinedMetricDefinition.TOTAL_COMPLETIONS,
            PredefinedMetricDefinition.SUCCESSES, PredefinedMetricDefinition.FAILURES,
            PredefinedMetricDefinition.FAILURE_RATE, PredefinedMetricDefinition.MIN_DUR,
            PredefinedMetricDefinition.AVG_DUR, PredefinedMetricDefinition.MAX_DUR,
            PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION, PredefinedMetricDefinition.ERROR_LIST,
            PredefinedMetricDefinition.PAGE_DURATION_DETAIL };

    private static MetricSetDefinition definition(int id) {
        MetricSetDefinition def = new MetricSetDefinition(id);
        for (PredefinedMetricDefinition m : METRICS)
            def.addDefinition(m);
        return def;
    }

    /** values in the order of METRICS */
    private static ISample sample(Object... values) {
        Sample s = new Sample(METRICS.length);
        for (int i = 0; i < values.length; i++)
            s.setMetric(i, values[i]);
        return s;
    }

    private static Object get(ISample s, PredefinedMetricDefinition m) {
        return s.getMetric(Arrays.asList(METRICS).indexOf(m));
    }

    private static long num(ISample s, PredefinedMetricDefinition m) {
        return ((Number) get(s, m)).longValue();
    }

    @Test
    public void enginesSamplesOfTheSameTimeAreMergedIntoTheResult() {
        MetricSetDefinition result_def = definition(1);
        MetricSetDefinition engine1_def = definition(2);
        MetricSetDefinition engine2_def = definition(3);
        MetricSetMap map = new MetricSetMap();
        IMetricSet result = new MetricSet(result_def);
        IMetricSet engine1 = new MetricSet(engine1_def);
        IMetricSet engine2 = new MetricSet(engine2_def);
        // Each set is stored under the id of its definition; the merger finds the sets by those
        // ids.
        map.putSet(1, result);
        map.putSet(2, engine1);
        map.putSet(3, engine2);

        Error e1 = new Error(1, "first");
        Error e2 = new Error(2, "second");
        // engine 1: pages of 100 and 300 ms; engine 2: one page of 50 ms and one failure
        engine1.addSample(sample(5000L, 4, 1.5f, 2L, 10L, 2L, 0L, 0f, 100L, 200L, 300L, 100.0, Collections.singletonList(e1),
                new DurationDetailMetric(new int[] { 1000, 2000 }, new int[] { 100, 300 })));
        // This 10 s sample has no partner on engine 2 yet, so it has to wait in engine1.
        engine1.addSample(sample(10000L, 4, 1.0f, 1L, 11L, 1L, 0L, 0f, 80L, 80L, 80L, 0.0, null));
        // engine 2's page finished at the same offset as one of engine 1's
        engine2.addSample(sample(5000L, 3, 0.5f, 1L, 5L, 1L, 1L, 0.5f, 50L, 50L, 50L, 0.0, Collections.singletonList(e2),
                new DurationDetailMetric(new int[] { 1000 }, new int[] { 50 })));

        MetricSetMerger merger = MetricSetMerger.createMetricSetMerger(result_def,
                new MetricSetDefinition[] { engine1_def, engine2_def }, map);
        // only the 5 s samples exist on both engines
        assertEquals(1, merger.mergeSamples());
        assertEquals(1, result.getNumberSamples());
        assertEquals(1, engine1.getNumberSamples());
        assertEquals(0, engine2.getNumberSamples());

        ISample m = result.getSample(0);
        assertEquals(5000L, get(m, PredefinedMetricDefinition.ELAPSED_TIME));
        // Users and pages per second are summed: 4 + 3 and 1.5 + 0.5.
        assertEquals(7, num(m, PredefinedMetricDefinition.USERS));
        assertEquals(2.0f, ((Number) get(m, PredefinedMetricDefinition.PAGES_PER_SEC)).floatValue(), 1e-6f);
        assertEquals(3, num(m, PredefinedMetricDefinition.COMPLETIONS));
        // Running totals are summed across engines: 10 + 5.
        assertEquals(15, num(m, PredefinedMetricDefinition.TOTAL_COMPLETIONS));
        assertEquals(3, num(m, PredefinedMetricDefinition.SUCCESSES));
        assertEquals(1, num(m, PredefinedMetricDefinition.FAILURES));
        // recomputed from the summed counts, not an average of the engines' rates (0.25)
        assertEquals(0.25f, ((Number) get(m, PredefinedMetricDefinition.FAILURE_RATE)).floatValue(), 1e-6f);
        assertEquals(50, num(m, PredefinedMetricDefinition.MIN_DUR));
        assertEquals(300, num(m, PredefinedMetricDefinition.MAX_DUR));
        // weighted by completions: (2*200 + 1*50) / 3
        assertEquals(150, num(m, PredefinedMetricDefinition.AVG_DUR));
        // pooled deviation of 100, 300 and 50 ms is 108.0 (the merge rebuilds totals from
        // rounded averages, so allow a little)
        assertEquals(108.0, ((Number) get(m, PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION)).doubleValue(), 0.5);
        assertEquals(Arrays.asList(e1, e2), get(m, PredefinedMetricDefinition.ERROR_LIST));
        // every page's duration is kept, in time order (the report's "% of pages" goal counts them)
        DurationDetailMetric detail = (DurationDetailMetric) get(m, PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
        assertEquals(3, detail.getNumberDetails());
        // When timestamps tie at 1000, engine 1's entry comes before engine 2's.
        assertEquals(Arrays.asList(1000, 1000, 2000),
                Arrays.asList(detail.getTimestamp(0), detail.getTimestamp(1), detail.getTimestamp(2)));
        assertEquals(Arrays.asList(100, 50, 300),
                Arrays.asList(detail.getDuration(0), detail.getDuration(1), detail.getDuration(2)));

        // engine 2's late sample arrives; the waiting one is merged now
        engine2.addSample(sample(10000L, 3, 0.25f, 0L, 5L, 0L, 2L, 1f, null, null, null, null, null));
        assertEquals(1, merger.mergeSamples());
        assertEquals(2, result.getNumberSamples());
        assertEquals(0, engine1.getNumberSamples());
        ISample m2 = result.getSample(1);
        assertEquals(10000L, get(m2, PredefinedMetricDefinition.ELAPSED_TIME));
        assertEquals(1, num(m2, PredefinedMetricDefinition.COMPLETIONS));
        assertEquals(80, num(m2, PredefinedMetricDefinition.AVG_DUR));
        assertEquals(80, num(m2, PredefinedMetricDefinition.MIN_DUR));
        // 2 failures / (1 success + 2 failures).
        assertEquals(2f / 3f, ((Number) get(m2, PredefinedMetricDefinition.FAILURE_RATE)).floatValue(), 1e-6f);
    }

    @Test
    public void samplesOfSeveralPeriodsAreFoldedSerially() {
        MetricSetDefinition def = definition(1);
        // MERGE_SERIAL folds the periods of one set in time order, unlike the parallel merge of
        // engines above.
        SampleMerger merger = new SampleMerger(def,
                MetricMergerFactory.createMergers(def, MetricMergerFactory.MergeType.MERGE_SERIAL));
        List<Error> errors = Collections.singletonList(new Error(1, "e"));

        ISample m = merger.mergeSamples(new ISample[] {
                sample(5000L, 2, 1.5f, 2L, 2L, 2L, 0L, 0f, 100L, 200L, 300L, 100.0, errors),
                sample(10000L, 4, 0.5f, 0L, 2L, 0L, 1L, 1f, null, null, null, null, null),
                sample(15000L, 5, 1.0f, 2L, 4L, 1L, 1L, 0.5f, 60L, 80L, 100L, 20.0, null) });

        // time, user count and running totals take the last period
        assertEquals(15000L, get(m, PredefinedMetricDefinition.ELAPSED_TIME));
        assertEquals(5, num(m, PredefinedMetricDefinition.USERS));
        assertEquals(4, num(m, PredefinedMetricDefinition.TOTAL_COMPLETIONS));
        // a rate per second is averaged over the periods, counts are summed
        assertEquals(1.0f, ((Number) get(m, PredefinedMetricDefinition.PAGES_PER_SEC)).floatValue(), 1e-6f);
        assertEquals(4, num(m, PredefinedMetricDefinition.COMPLETIONS));
        assertEquals(3, num(m, PredefinedMetricDefinition.SUCCESSES));
        assertEquals(2, num(m, PredefinedMetricDefinition.FAILURES));
        // 2 failures / (3 successes + 2 failures).
        assertEquals(0.4f, ((Number) get(m, PredefinedMetricDefinition.FAILURE_RATE)).floatValue(), 1e-6f);
        // durations skip the period without completed pages
        assertEquals(60, num(m, PredefinedMetricDefinition.MIN_DUR));
        assertEquals(300, num(m, PredefinedMetricDefinition.MAX_DUR));
        // (2*200 + 2*80) / 4 = 140: weighted by completions, and the period with 0 completions is
        // skipped.
        assertEquals(140, num(m, PredefinedMetricDefinition.AVG_DUR));
        // values 100, 300 | 60..100 with mean 80, sd 20: population sd over the four
        double sd = ((Number) get(m, PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION)).doubleValue();
        // For each period, n*(sd² + mean²) is summed, divided by the total count, and the square
        // of the overall mean is taken off. Here (100000 + 13600) / 4 - 19600 = 8800, so the
        // deviation is about 93.8.
        double expected = Math.sqrt((2 * (100.0 * 100 + 200 * 200) + 2 * (20.0 * 20 + 80 * 80)) / 4 - 140.0 * 140);
        assertEquals(expected, sd, 0.5);
        // Null error lists are skipped, so only the first period's list remains.
        assertEquals(errors, get(m, PredefinedMetricDefinition.ERROR_LIST));

        // with nothing measured at all, the duration metrics stay empty
        ISample none = merger.mergeSamples(new ISample[] {
                sample(5000L, 2, 0f, 0L, 0L, 0L, 0L, null, null, null, null, null, null) });
        assertNull(get(none, PredefinedMetricDefinition.AVG_DUR));
        // With no successes or failures the failure rate stays null rather than 0.
        assertNull(get(none, PredefinedMetricDefinition.FAILURE_RATE));
        assertTrue(get(none, PredefinedMetricDefinition.MIN_DUR) == null);
    }
}
