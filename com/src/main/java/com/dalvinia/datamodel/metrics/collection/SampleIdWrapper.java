package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class exists to ferry samples across JVM boundaries
 */
public class SampleIdWrapper implements Serializable {

    public SampleIdWrapper(final ISample sample, final int metricSetId) {
        super();
        _sample = sample;
        _metric_set_id = metricSetId;
    }

    public ISample getSample() {
        return _sample;
    }

    public int getMetricSetId() {
        return _metric_set_id;
    }

    /**
     * Look up the metric set in the map and add the sample to it, then clear this wrapper
     * @return the result of adding the sample, or false if there was no sample or set
     */
    public boolean addToMetricSetSet(final MetricSetMap msm) {
        // On success the wrapper is cleared, so a second call returns false rather than adding the
        // sample twice.
        final IMetricSet metricSet = msm.getSet(_metric_set_id);
        if (_sample != null && metricSet != null) {
            final boolean result = metricSet.addSample(_sample);
            _sample = null;
            _metric_set_id = 0;
            return result;
        } else {
            return false;
        }
    }

    public static List<SampleIdWrapper> removeSamples(final IMetricSet set) {
        // Samples are wrapped before the set is emptied; the returned list then owns them.
        final List<SampleIdWrapper> result = new ArrayList<SampleIdWrapper>(set.getNumberSamples());
        for (final ISample sample : set.getSampleList()) {
            result.add(new SampleIdWrapper(sample, set.getSetId()));
        }
        set.removeAllSamples();
        return result;
    }

    private ISample _sample;
    private int _metric_set_id;

    private static final long serialVersionUID = 8520584002777044316L;
}
