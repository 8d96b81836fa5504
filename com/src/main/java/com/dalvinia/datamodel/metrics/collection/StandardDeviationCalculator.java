/*
 * Extends the min/average/max calculator with a running sum of squares so it can also publish a
 * population standard deviation. Single values add their square in record, while absorbed samples
 * rebuild their sum of squares from count, total and the sample's own standard deviation, using
 * the amounts the parent just added. extractAndReset writes the deviation before the parent clears
 * the count and total it depends on.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

public class StandardDeviationCalculator extends MinAveMaxCalculator {

    public StandardDeviationCalculator(final MetricSetDefinition metricSetDefinition, //
            final MetricDefinition repeatDefinition, final MetricDefinition minDefinition, //
            final MetricDefinition aveDefinition, final MetricDefinition maxDefinition, //
            final MetricDefinition totalDefinition, final MetricDefinition standardDeviationDefinition) {
        super(metricSetDefinition, repeatDefinition, minDefinition, aveDefinition, maxDefinition, totalDefinition);
        _standard_deviation_column = metricSetDefinition.findDefinitionIndex(standardDeviationDefinition);
        // The standard deviation column is required; a set without it is rejected at construction.
        if (_standard_deviation_column < 0) {
            throw new IllegalArgumentException("Definition does not contain standard deviation: " + standardDeviationDefinition);
        }
        // The parent constructor calls its private internalReset, not the overridden reset, so the
        // sum is set up here.
        resetSum();
    }

    public final double computeVariance(final boolean isPopulation) {
        final double N = getRepeats();
        final double sum = super.getTotalRecorded();
        // Values 2 and 4: sum 6, sum of squares 20, N 2; 20 - 36 / 2 = 2, giving population
        // variance 1 and sample variance 2.
        final double topValue = _sum_of_squares - sum * sum / N;
        return topValue / (isPopulation ? N : (N - 1));
    }

    public final double computeStandardDeviation(final boolean isPopulation) {
        return Math.sqrt(computeVariance(isPopulation));
    }

    @Override
    public void absorb(final ISample sample) {
        final long preDur = super.getTotalRecorded();
        final int preReps = super.getRepeats();
        super.absorb(sample);
        // Differences in the parent's total and count give what this sample contributed, whichever
        // way the parent's absorb built the total.
        final double added_dur = super.getTotalRecorded() - preDur;
        final double added_reps = super.getRepeats() - preReps;
        final Number stdDevMetric = (Number) sample.getMetric(_standard_deviation_column);
        double var;
        if (stdDevMetric == null) {
            var = 0;
        } else {
            final double stdDev = stdDevMetric.doubleValue();
            var = stdDev * stdDev;
        }
        if (added_reps == 0) {
            if (added_dur == 0 && var == 0) {
                return;
            }
            throw new IllegalArgumentException("N=" + added_reps + ", Dur=" + added_dur + ", Variance=" + var);
        } else {
            // Sum of squares is n times variance plus total squared over n: n 2, total 6 and
            // deviation 1 add 2 + 18 = 20.
            _sum_of_squares += added_reps * var + added_dur * (added_dur / added_reps);
        }
    }

    public void extractStandardDeviation(final ISample sample) {
        if (getRepeats() == 0) {
            assert (_sum_of_squares == 0);
            return;
        }
        final double sd = computeStandardDeviation(true);
        // A negative variance makes Math.sqrt return NaN; the column is then left unset.
        if (!Double.isNaN(sd)) {
            sample.setMetric(_standard_deviation_column, sd);
        }
    }

    @Override
    public void extractAndReset(final ISample sample) {
        extractStandardDeviation(sample);
        super.extractAndReset(sample);
    }

    @Override
    public void record(final long dur) {
        super.record(dur);
        final double d = dur;
        _sum_of_squares += d * d;
    }

    private void resetSum() {
        _sum_of_squares = 0;
    }

    @Override
    public void reset() {
        super.reset();
        resetSum();
    }

    private double _sum_of_squares;
    private final int _standard_deviation_column;
}
