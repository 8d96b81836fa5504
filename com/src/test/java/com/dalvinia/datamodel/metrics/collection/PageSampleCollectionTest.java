/*
 * The test drives PageMetricAccumulator with made-up pages and checks the metrics of each
 * extracted sample. page() places a page at a millisecond offset from BASE by scaling it with MS,
 * and get and num read a metric through its index in the definition. Each extractSample call
 * closes a period: the per-period values start afresh, while TOTAL_COMPLETIONS carries over, as
 * the three periods check in turn.
 */
package com.dalvinia.datamodel.metrics.collection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalvinia.datamodel.metrics.DurationDetailMetric;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;

import org.junit.Test;

/**
 * How the engine turns the pages a virtual user finishes into one page sample per sample period
 * (PageMetricAccumulator, as VUMetricsAccumulator feeds it), with the page metrics that
 * LoadtestResultFactory gives a page set.
 */
public class PageSampleCollectionTest {

    /**
     * 1,000,000 units per millisecond, so page times are given to the accumulator in nanoseconds.
     */
    private static final long MS = 1_000_000L;
    /**
     * Page times start 5 s into the nanosecond scale, never at zero.
     */
    private static final long BASE = 5_000_000_000L;

    private static PageMetricSetDefinition pageDefinition() {
        PageMetricSetDefinition def = new PageMetricSetDefinition(3, null);
        PredefinedMetricDefinition[] metrics = { PredefinedMetricDefinition.ELAPSED_TIME,
                PredefinedMetricDefinition.COMPLETIONS, PredefinedMetricDefinition.TOTAL_COMPLETIONS,
                PredefinedMetricDefinition.SUCCESSES, PredefinedMetricDefinition.FAILURES,
                PredefinedMetricDefinition.FAILURE_RATE, PredefinedMetricDefinition.AVG_SPEED,
                PredefinedMetricDefinition.SIZE_AVG, PredefinedMetricDefinition.SIZE_TOTAL,
                PredefinedMetricDefinition.MIN_DUR, PredefinedMetricDefinition.AVG_DUR,
                PredefinedMetricDefinition.MAX_DUR, PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION,
                PredefinedMetricDefinition.BUSY_USERS, PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME,
                PredefinedMetricDefinition.PAGE_DURATION_DETAIL };
        // The order of adding sets each metric's index; the test looks up indexes by metric, so
        // the order does not matter to its asserts.
        for (PredefinedMetricDefinition m : metrics)
            def.addDefinition(m);
        return def;
    }

    private static void page(PageMetricAccumulator acc, long startMs, long durMs, long bytes, boolean ok, boolean completed) {
        long start = BASE + startMs * MS;
        // startPage comes before finishPage, as for a real page; for example page(acc, 10, 300,
        // ...) starts at BASE + 10,000,000 and ends 300,000,000 later.
        acc.startPage(start);
        acc.finishPage(start, start + durMs * MS, bytes, ok, completed);
    }

    private static Object get(PageMetricSetDefinition def, ISample s, PredefinedMetricDefinition m) {
        return s.getMetric(def.findDefinitionIndex(m));
    }

    private static long num(PageMetricSetDefinition def, ISample s, PredefinedMetricDefinition m) {
        return ((Number) get(def, s, m)).longValue();
    }

    @Test
    public void periodSamplesCountPagesAndMeasureOnlyCompletedOnes() {
        PageMetricSetDefinition def = pageDefinition();
        PageMetricAccumulator acc = new PageMetricAccumulator(def);
        // ELAPSED_TIME is not taken from this start time: each sample reports the value passed to
        // extractSample.
        acc.setTestStartTime(System.currentTimeMillis());

        // period 1: two completed pages (100 ms, 300 ms) and one that failed before completing
        page(acc, 0, 100, 1000, true, true);
        page(acc, 10, 300, 3000, true, true);
        // A failed page that did not complete counts as a failure but adds no duration, size or
        // completion.
        page(acc, 20, 50, 0, false, false);
        // Closes period 1 at 5000 ms into the test.
        ISample s1 = acc.extractSample(5000L).getSample();

        assertEquals(5000L, get(def, s1, PredefinedMetricDefinition.ELAPSED_TIME));
        assertEquals(2, num(def, s1, PredefinedMetricDefinition.COMPLETIONS));
        assertEquals(2, num(def, s1, PredefinedMetricDefinition.TOTAL_COMPLETIONS));
        assertEquals(2, num(def, s1, PredefinedMetricDefinition.SUCCESSES));
        assertEquals(1, num(def, s1, PredefinedMetricDefinition.FAILURES));
        // 1 failure out of 3 finished pages gives 1/3.
        assertEquals(1f / 3f, ((Number) get(def, s1, PredefinedMetricDefinition.FAILURE_RATE)).floatValue(), 1e-6f);
        // durations are Longs: the report's standard-deviation analyzer requires AVG_DUR to be a Long
        assertEquals(Long.valueOf(100), get(def, s1, PredefinedMetricDefinition.MIN_DUR));
        assertEquals(Long.valueOf(200), get(def, s1, PredefinedMetricDefinition.AVG_DUR));
        assertEquals(Long.valueOf(300), get(def, s1, PredefinedMetricDefinition.MAX_DUR));
        // Mean 200, both durations 100 away from it: sqrt((100² + 100²) / 2) = 100.
        assertEquals(100.0, ((Number) get(def, s1, PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION)).doubleValue(), 1e-9);
        assertEquals(4000, num(def, s1, PredefinedMetricDefinition.SIZE_TOTAL));
        // 4000 bytes over 2 completed pages gives 2000.
        assertEquals(2000, num(def, s1, PredefinedMetricDefinition.SIZE_AVG));
        // bytes per second over the time spent in completed pages: 4000 B in 400 ms
        assertEquals(10000, num(def, s1, PredefinedMetricDefinition.AVG_SPEED));
        // Every started page has finished, so no user is busy when the sample is taken.
        assertEquals(0, num(def, s1, PredefinedMetricDefinition.BUSY_USERS));
        DurationDetailMetric detail = (DurationDetailMetric) get(def, s1, PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
        assertEquals(2, detail.getNumberDetails());
        // Durations are listed in the order the pages finished.
        assertArrayEquals(new int[] { 100, 300 }, new int[] { detail.getDuration(0), detail.getDuration(1) });

        // period 2: the calculators start afresh, the running total goes on
        page(acc, 1000, 80, 500, true, true);
        ISample s2 = acc.extractSample(10000L).getSample();
        assertEquals(1, num(def, s2, PredefinedMetricDefinition.COMPLETIONS));
        // The running total adds this period's 1 to the earlier 2, giving 3.
        assertEquals(3, num(def, s2, PredefinedMetricDefinition.TOTAL_COMPLETIONS));
        assertEquals(0, num(def, s2, PredefinedMetricDefinition.FAILURES));
        assertEquals(0f, ((Number) get(def, s2, PredefinedMetricDefinition.FAILURE_RATE)).floatValue(), 0f);
        assertEquals(Long.valueOf(80), get(def, s2, PredefinedMetricDefinition.MIN_DUR));
        assertEquals(Long.valueOf(80), get(def, s2, PredefinedMetricDefinition.AVG_DUR));
        assertEquals(Long.valueOf(80), get(def, s2, PredefinedMetricDefinition.MAX_DUR));
        // A single duration has a standard deviation of 0.
        assertEquals(0.0, ((Number) get(def, s2, PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION)).doubleValue(), 1e-9);
        assertEquals(1, ((DurationDetailMetric) get(def, s2, PredefinedMetricDefinition.PAGE_DURATION_DETAIL)).getNumberDetails());

        // period 3: only a page that failed without completing; no durations are reported
        page(acc, 2000, 40, 0, false, false);
        ISample s3 = acc.extractSample(15000L).getSample();
        assertEquals(0, num(def, s3, PredefinedMetricDefinition.COMPLETIONS));
        assertEquals(3, num(def, s3, PredefinedMetricDefinition.TOTAL_COMPLETIONS));
        assertEquals(1, num(def, s3, PredefinedMetricDefinition.FAILURES));
        // 1 failure out of 1 page gives a rate of 1.
        assertEquals(1f, ((Number) get(def, s3, PredefinedMetricDefinition.FAILURE_RATE)).floatValue(), 0f);
        // With no completed page these metrics are null, not zero.
        assertNull(get(def, s3, PredefinedMetricDefinition.MIN_DUR));
        assertNull(get(def, s3, PredefinedMetricDefinition.AVG_DUR));
        assertNull(get(def, s3, PredefinedMetricDefinition.MAX_DUR));
        assertNull(get(def, s3, PredefinedMetricDefinition.PAGE_DURATION_DETAIL));
    }
}
