/*
 * Live metric service for one load test. It builds a map of live metric sets from the test's
 * definition and links them with mergers whose listeners fire at LIVE_MERGE priority. Each
 * subscribe or unsubscribe asks the load-test controller to refresh live subscriptions. A set
 * counts as subscribed when a non-merge listener watches it, or when any set it merges into is
 * itself subscribed. Deactivation switches off the merge listeners before the inherited
 * deactivation runs.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.trainer.controller.LoadtestController;
import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.merging.MergeListener;
import com.dalvinia.datamodel.metrics.merging.MergerHandler;
import com.dalvinia.datamodel.metrics.merging.MetricSetMerger;

public final class TestCollectionLiveService extends LiveMetricService {
    public TestCollectionLiveService(LoadtestResult test_in) {
        _test = test_in;
        //initialize live MetricSetMap
        _live_sets = new MetricSetMap();
        _live_sets.prepareSets(_test.getDefinition());
        //add MetricSetListeners to the live sets
        _merge_handler = MergeListener.registerListeners(SaveSchedulingPriority.LIVE_MERGE, MetricSetMerger.createMergers(_test.getDefinition(), _live_sets));
    }

    @Override
    public void subscribeTo(int set_id_in, MetricSetListener listener_in) {
        super.subscribeTo(set_id_in, listener_in);
        // The refresh is requested after the inherited bookkeeping, so the change is already
        // recorded when the controller acts on it; unsubscribeFrom follows the same order.
        LoadtestController.getInstance().requestLiveMetricSubscriptionRefresh();
    }

    @Override
    public void unsubscribeFrom(int set_id_in, MetricSetListener listener_in) {
        super.unsubscribeFrom(set_id_in, listener_in);
        LoadtestController.getInstance().requestLiveMetricSubscriptionRefresh();
    }

    @Override
    protected boolean isSubscribedTo(IMetricSet set_in) {
        // Follows merge chains: a plain listener means direct interest, while a MergeListener
        // counts only if its merger's target set is subscribed, checked recursively. E.g. A merges
        // into B and B has a chart listener, so A is subscribed through B. A set with no listeners
        // returns false.
        for(MetricSetListener listener : set_in.getListeners()) {
            if (!(listener instanceof MergeListener)) {
                return true;
            }
            if (isSubscribedTo(((MergeListener)listener).getMerger().getTargetSet())) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    protected void deactivate() {
        _merge_handler.deactivateListeners();
        super.deactivate();
    }

    @Override
    public MetricSetMap getLiveSetMap() {
        return _live_sets;
    }
    
    @Override
    public LoadtestResult getTest() {
        return _test;
    }
    
    /**
     * Sets the sample window on the live set for this definition and then on each subset of a
     * composite definition, depth first. A definition with no live set is skipped, but its
     * children are still visited, and the limit, null included, is passed down unchanged.
     */
    public void applySampleLimitRecursive(MetricSetDefinition metricset_in, Integer sample_limit_in) {
        IMetricSet set = getLiveSetMap().getSet(metricset_in.getSetId());
        if (set != null) {
            set.setSampleWindowSize(sample_limit_in);
        }
        if (metricset_in instanceof CompositeMetricSetDefinition) {
            for(MetricSetDefinition def_child : ((CompositeMetricSetDefinition)metricset_in).getSubsets()) {
                applySampleLimitRecursive(def_child, sample_limit_in);
            }
        }
     }
    
    private final MetricSetMap _live_sets;
    private final LoadtestResult _test;
    private final MergerHandler _merge_handler;
}
