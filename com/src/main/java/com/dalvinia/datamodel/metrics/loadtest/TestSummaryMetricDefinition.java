/*
 * Root of a load test summary's definition tree, with one child per load profile entry.
 * copyDefinition clones the root with a new set id, and each child copies its own children in
 * turn, all drawing ids from the same result.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

public class TestSummaryMetricDefinition extends CompositeMetricSetDefinition
{
    public TestSummaryMetricDefinition(int set_id)
    {
        super(set_id);
    }

    private TestSummaryMetricDefinition(int set_id, TestSummaryMetricDefinition source)
    {
        super(set_id, source);
    }

    public List<? extends MetricSetDefinition> getSubsets()
    {
        return _subsets;
    }

    public List<ProfileEntryMetricSetDefinition> getProfileEntryDefinitions()
    {
         // Gives the same list under its element type, not a copy.
         return (List<ProfileEntryMetricSetDefinition>)(List)_subsets;
    }

    public TestSummaryMetricDefinition copyDefinition(LoadtestResultDefinition new_result)
    {
         // The private copy constructor leaves _subsets empty; the loop below fills it with copied
         // children.
         TestSummaryMetricDefinition new_def = new TestSummaryMetricDefinition(new_result.getNextSetID(), this);
         for(ProfileEntryMetricSetDefinition old_subset: _subsets)
         {
             ProfileEntryMetricSetDefinition new_subset = old_subset.copyDefinition(new_result);
             new_def._subsets.add(new_subset);
         }
         return new_def;
    }

    protected ArrayList<ProfileEntryMetricSetDefinition> _subsets = new ArrayList<ProfileEntryMetricSetDefinition>();

    final static long serialVersionUID = -6876284734356649596l;
}
