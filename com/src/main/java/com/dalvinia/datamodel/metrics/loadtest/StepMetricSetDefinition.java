/*
 * Metric set for a single browser step, holding one child definition per HTTP transaction;
 * copyDefinition clones it and its transaction children into another result with new set ids.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.realbrowsers.model.steps.Step;

import java.util.ArrayList;
import java.util.List;

public class StepMetricSetDefinition extends PageStepMetricSetDefinition
{

    public StepMetricSetDefinition(int set_id, Step step, String name)
    {
        super(set_id);
        _step = step;
        // The step's description is the default name, and a non-null name argument then overrides
        // it; with both null the name is left as the superclass sets it.
        if (_step!=null)
        {
            setName(_step.getDescription());
        }
        if (name!=null)
        {
            setName(name);
        }
    }

    /**
     * Copies base state from old but not its children; callers add those themselves, as
     * copyDefinition does.
     */
    public StepMetricSetDefinition(int set_id, StepMetricSetDefinition old, Step new_step)
    {
        super(set_id, old);
        _step = new_step;
    }

    public List<? extends MetricSetDefinition> getSubsets()
    {
        return _subsets;
    }

    public Step getStep()
    {
        return _step;
    }

    public StepMetricSetDefinition copyDefinition(LoadtestResultDefinition new_result)
    {
         StepMetricSetDefinition new_def = new StepMetricSetDefinition(new_result.getNextSetID(), this, _step);
         // Children are copied in their original order, each taking its own new set id from
         // new_result.
         for(TransactionMetricSetDefinition old_subset: _subsets)
         {
             TransactionMetricSetDefinition new_subset = old_subset.copyDefinition(new_result);
             new_def._subsets.add(new_subset);
         }
         return new_def;
    }

    protected ArrayList<TransactionMetricSetDefinition> _subsets = new ArrayList<TransactionMetricSetDefinition>();
    private Step _step;

    static final private long serialVersionUID = -5843537111024477237l;
}
