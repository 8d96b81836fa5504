/*
 * Accumulates a count, a running total and the smallest and largest long values, either one value
 * at a time through record or by folding in whole samples through absorb. extractAndReset then
 * writes count, total, minimum, average and maximum into the columns of a sample and starts over.
 * Column positions are looked up once in the constructor from the metric set definition. A
 * negative position means the definition was not found, and absorb checks for that before using
 * the total, minimum and maximum columns. copyStateFrom lets another instance continue from the
 * same running values.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

public class MinAveMaxCalculator extends LongSampleCalculator implements Cloneable {

    /**
     * @param metricSetDefinition definition containing the below metrics
     * @param repeatDefinition can be null
     * @param minDefinition can be null
     * @param aveDefinition can be null
     * @param maxDefinition can be null
     * @param totalDefinition can be null
     */
    public MinAveMaxCalculator(final MetricSetDefinition metricSetDefinition, final MetricDefinition repeatDefinition, final MetricDefinition minDefinition, final MetricDefinition aveDefinition, final MetricDefinition maxDefinition,
            final MetricDefinition totalDefinition) {
        super();
        // Each definition may be null; the index found is stored as-is and tested for a negative
        // value only where absorb and its limit helper need it.
        _repeats_column = metricSetDefinition.findDefinitionIndex(repeatDefinition);
        _min_column = metricSetDefinition.findDefinitionIndex(minDefinition);
        _ave_column = metricSetDefinition.findDefinitionIndex(aveDefinition);
        _max_column = metricSetDefinition.findDefinitionIndex(maxDefinition);
        _total_column = metricSetDefinition.findDefinitionIndex(totalDefinition);
        internalReset();
    }

    /**
     * Record a single value
     * @param dur the value to record
     */
    @Override
    public void record(final long dur) {
        expandLimits(dur);
        _total_value += dur;
        _repeats++;
    }

    /**
     * Fold a sample back into this object. This method is used to combine samples such as those
     * received from a number of engines
     */
    public void absorb(final ISample inSample) {
        final Number repeats = (Number) inSample.getMetric(_repeats_column);
        // A missing repeat count is treated as zero.
        final int new_repeats = (repeats == null) ? 0 : repeats.intValue();
        _repeats += new_repeats;
        // Prefer the incoming total when the set has a total column; otherwise rebuild the total
        // from the average and the repeat count.
        if (_total_column >= 0) {
            final Number inTotal = (Number) inSample.getMetric(_total_column);
            if (inTotal != null) {
                _total_value += inTotal.longValue();
            }
        } else {
            final Number aveDurMetric = (Number) inSample.getMetric(_ave_column);
            final long aveDurValue = (aveDurMetric == null) ? 0 : aveDurMetric.longValue();
            // An average without any repeats cannot be turned into a total, so it is rejected;
            // zero repeats with a zero or missing average adds nothing.
            if ((new_repeats == 0) && (!(aveDurValue == 0))) {
                throw new IllegalArgumentException("avg=" + aveDurMetric + " with repeats=" + repeats);
            }
            // The average times the count plus half the count, by shift: average 10 with 3 repeats
            // adds 30 + 1 = 31.
            final long addThis = aveDurValue * new_repeats + (new_repeats >> 1);
            _total_value += addThis;
        }
        // The incoming minimum and maximum go through the same comparison as single values, so the
        // limits change only when an incoming value is below the current minimum or above the
        // current maximum.
        expandLimits(inSample, _min_column);
        expandLimits(inSample, _max_column);
    }

    private void expandLimits(final ISample inSample, final int fieldCol) {
        if (fieldCol < 0) { // no field, so ignore it
            return;
        }
        final Number value = (Number) inSample.getMetric(fieldCol);
        if (value != null) {
            expandLimits(value.longValue());
        }
    }

    private void expandLimits(final long inValue) {
        if (inValue < _min_value) {
            _min_value = inValue;
        }
        if (inValue > _max_value) {
            _max_value = inValue;
        }
    }

    public final long getTotalRecorded() {
        return _total_value;
    }

    private void internalReset() {
        // MAX_VALUE and MIN_VALUE start the limits so the first expanded value becomes both
        // minimum and maximum; extractAndReset asserts these values when nothing was recorded.
        _min_value = Long.MAX_VALUE;
        _max_value = Long.MIN_VALUE;
        _total_value = 0;
        _repeats = 0;
    }

    /**
     * Reset this calculator's state
     */
    @Override
    public void reset() {
        internalReset();
    }

    public final int getRepeats() {
        return _repeats;
    }

    @Override
    public void extractAndReset(final ISample sample) {
        sample.setOptionalMetric(_repeats_column, _repeats);
        sample.setOptionalMetric(_total_column, _total_value);
        // What is published depends on the count: with none, only repeats and total are written;
        // with one, the total equals that value, so it serves as minimum, average and maximum.
        switch (_repeats) {
        case 0:
            assert (_min_value == Long.MAX_VALUE);
            assert (_max_value == Long.MIN_VALUE);
            assert (_total_value == 0);

            return;
        case 1:
            assert (_min_value == _total_value);
            assert (_max_value == _total_value);

            // Yes we are boxing here, but this prevents us from duplicate expression
            // and similar boxing when setting the "average" duration as the total.
            final Long lo_dur = _total_value;
            sample.setOptionalMetric(_min_column, lo_dur);
            sample.setOptionalMetric(_ave_column, lo_dur);
            sample.setOptionalMetric(_max_column, lo_dur);
            break;
        default:
            sample.setOptionalMetric(_min_column, _min_value);
            // Integer division truncates: total 31 over 3 repeats gives average 10.
            sample.setOptionalMetric(_ave_column, _total_value / _repeats);
            sample.setOptionalMetric(_max_column, _max_value);
            break;
        }
        // reset rather than internalReset is called so a subclass that clears extra state in an
        // override of reset is cleared here too.
        reset();
    }

    /**
     * Copies the four running values but not the column positions, which stay those of this
     * instance's own definition.
     */
    public void copyStateFrom(final MinAveMaxCalculator other) {
        this._min_value = other._min_value;
        this._max_value = other._max_value;
        this._total_value = other._total_value;
        this._repeats = other._repeats;
    }

    private long _min_value;
    private long _max_value;
    private long _total_value;
    private final int _min_column;
    private final int _ave_column;
    private final int _max_column;
    private final int _total_column;
    private final int _repeats_column;
    private int _repeats;
}
