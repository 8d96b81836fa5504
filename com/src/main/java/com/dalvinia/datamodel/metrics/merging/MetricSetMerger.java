/*
 * Base type for objects that move samples from per-engine source sets into one target set, plus
 * the factory that builds them for a load test result. createMergers pairs the result's test
 * summary definition with each engine's test summary definition. It walks composite definitions
 * subset by subset in parallel and creates one merger per level, parent before its subsets. Each
 * merger resolves its sets through the MetricSetMap by set id.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;

import java.util.ArrayList;
import java.util.List;

public abstract class MetricSetMerger {

    /**
     * Returns how many samples this call moved into the target.
     */
    public abstract int mergeSamples();

    public abstract IMetricSet getTargetSet();
    public abstract List<IMetricSet> getSourceSets();

	/**
	 * Returns the removed source set, or null when nothing was removed.
	 */
	public abstract IMetricSet removeSourceSet(MetricSetDefinition definition);

    public static List<MetricSetMerger> createMergers(LoadtestResultDefinition result_def, MetricSetMap set_map){
        ArrayList<MetricSetMerger> result = new ArrayList<MetricSetMerger>();

        // Each entry is cast to EngineMetricSetDefinition, so the engine list must hold only
        // those.
        List engine_list = result_def.getEngineDefinition().getEngineList();
        int engine_count = engine_list.size();

        EngineMetricSetDefinition[] engine_def = new EngineMetricSetDefinition[engine_count];
        TestSummaryMetricDefinition[] engine_ts_def = new TestSummaryMetricDefinition[engine_count];
        for(int i1 = 0; i1 < engine_def.length; i1++){
            engine_def[i1] = (EngineMetricSetDefinition)engine_list.get(i1);
            engine_ts_def[i1] = engine_def[i1].getTestSummaryDefinition();
        }
		createMergers(result_def.getTestSummaryDefinition(), engine_ts_def, set_map, result);

        return result;
    }

    /**
     * Each engine set must mirror instance_set. When instance_set is composite, every engine set
     * must also be composite, since the array copy into a CompositeMetricSetDefinition array fails
     * otherwise, and must have at least as many subsets, matched by position. Example: a composite
     * with two plain subsets and three engines gives three mergers, each over three engine sets.
     */
    private static void createMergers(MetricSetDefinition instance_set, MetricSetDefinition[] engine_sets, MetricSetMap map, ArrayList<MetricSetMerger> mergers) {
        mergers.add(createMetricSetMerger(instance_set, engine_sets, map));

        if(instance_set instanceof CompositeMetricSetDefinition){
            CompositeMetricSetDefinition inst_def = (CompositeMetricSetDefinition)instance_set;
            CompositeMetricSetDefinition[] engine_def = new CompositeMetricSetDefinition[engine_sets.length];

            System.arraycopy(engine_sets, 0, engine_def, 0, engine_sets.length);

            List inst_dl = inst_def.getSubsets();
            int subset_count = inst_dl.size();
            for(int i1 = 0; i1 < subset_count; i1++){
                MetricSetDefinition inst_sub = (MetricSetDefinition) inst_dl.get(i1);
                MetricSetDefinition[] engine_sub = new MetricSetDefinition[engine_def.length];

                for(int i2 = 0; i2 < engine_sub.length; i2++){
                    engine_sub[i2] = (MetricSetDefinition)engine_def[i2].getSubsets().get(i1);
                }

                createMergers(inst_sub, engine_sub, map, mergers);
            }
         }

    }

    public static MetricSetMerger createMetricSetMerger (MetricSetDefinition instance_set, MetricSetDefinition[] engine_sets, MetricSetMap map) {
        IMetricSet int_set = map.getSet(instance_set.getSetId());
        IMetricSet[] engine_subs = new IMetricSet[engine_sets.length];
        for(int i1 = 0; i1 < engine_sets.length; i1++){
            engine_subs[i1] = map.getSet(engine_sets[i1].getSetId());
        }

        // With exactly one engine there is nothing to combine, so samples are moved as they are.
        // Any other count gets per-metric parallel mergers.
        if(engine_sets.length == 1){
            return new SingleSetMerger(int_set, engine_subs[0]);
        }

        MetricMerger[] mergemethod = MetricMergerFactory.createMergers(instance_set);
        SampleMerger smerger = new SampleMerger(instance_set, mergemethod);

        // The target is looked up again by the same id, so it is the same set as int_set.
        return new MultipleSetMerger(instance_set, map.getSet(instance_set.getSetId()), engine_subs, smerger);
    }

}
