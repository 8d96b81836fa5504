/*
 * Defines a load-test result as a composite metric definition with exactly three subsets, test
 * summary, all servers and all engines, created in that order. Each subset gets its set id from a
 * shared counter, and each getter casts the subset at a fixed list position.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Definition of a replay results structure. 
 */
public class LoadtestResultDefinition extends CompositeMetricSetDefinition implements Serializable
{
    /**
     * Constructor that will create appropriate subcomponents.
     */
    public LoadtestResultDefinition()
    {
        super(1);
        // Field initializers run after super(1) and before this body, so the three subsets receive
        // set ids 2, 3 and 4.
        TestSummaryMetricDefinition test_summary = new TestSummaryMetricDefinition(getNextSetID());
        _subsets.add(test_summary);
        AllServersMetricDefinition servers = new AllServersMetricDefinition(getNextSetID());
        _subsets.add(servers);
        AllEnginesMetricDefinition engines = new AllEnginesMetricDefinition(getNextSetID());
        _subsets.add(engines);
    }
    
    public TestSummaryMetricDefinition getTestSummaryDefinition()
    {
        // Positions 0, 1 and 2 depend on the constructor's add order; reordering those adds breaks
        // these casts.
        return (TestSummaryMetricDefinition)_subsets.get(0);
    }

    /** 
     * @return Subsets of this definition.
     */
    @Override
    public List<? extends MetricSetDefinition> getSubsets()
    {
        return _subsets;
    }    

    public AllServersMetricDefinition getServerDefinition()
    {
        return (AllServersMetricDefinition)_subsets.get(1);
    }
    
    public AllEnginesMetricDefinition getEngineDefinition()
    {
        return (AllEnginesMetricDefinition)_subsets.get(2);
    }
    
    /**
     * @return Returns the set id to use for the next set.
     */
    public int getNextSetID()
    {
        // Post-increment returns the current id and then advances it, so a call made after
        // construction gets 5.
        return _next_set_id++;
    }

    private ArrayList<CompositeMetricSetDefinition> _subsets = new ArrayList<CompositeMetricSetDefinition>(3);
    private int _next_set_id = 2;

    static final long serialVersionUID = 7184932039320780085L;
}
