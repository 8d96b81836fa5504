/*
 * Defines the metric set for one load profile entry. It holds the entry and an ordered list of
 * page or step child definitions, and lazily builds integer tables that map each child's position
 * to its set id. copyDefinition clones this node and its children into another result, drawing a
 * fresh set id from that result for each node. Both tables are cached in volatile transient fields
 * under double-checked locking, so they are built once per instance and again after
 * deserialization. They reflect _subsets as it is at the first call, so children should be added
 * before either table is asked for.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.trainer.model.LoadProfileEntry;
import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;

import java.util.ArrayList;
import java.util.List;

public class ProfileEntryMetricSetDefinition extends CompositeMetricSetDefinition{

    public ProfileEntryMetricSetDefinition(int set_id,
                                       LoadProfileEntry entry) {
        super(set_id);
        _entry = entry;
    }

    private ProfileEntryMetricSetDefinition(int set_id,
                                       ProfileEntryMetricSetDefinition source,
                                       LoadProfileEntry new_entry)
    {
        super(set_id, source);
        _entry = new_entry;
    }

    public List<? extends MetricSetDefinition> getSubsets()
    {
        return _subsets;
    }

    public List<PageStepMetricSetDefinition> getPageStepMetricDefinitions()
    {
         // Returns the same list object through a raw cast, not a copy, so changes made through it
         // change this definition.
         return (List<PageStepMetricSetDefinition>)(List)_subsets;
    }

    public LoadProfileEntry getProfileEntry()
    {
        return _entry;
    }

    public int[] getPageToMetricSetIdMap()
    {
        // Reads the volatile field once into a local, so the null check and the return work on the
        // same array.
        int[] map = _page_to_id_map;
        if (map==null)
        {
            synchronized(this)
            {
                map = _page_to_id_map;
                if (map==null)
                {
                    List<PageStepMetricSetDefinition> page_step_defs = getPageStepMetricDefinitions();
                    map = new int[page_step_defs.size()];
                    for(int ii=0; ii < map.length; ++ii)
                    {
                        // Slot ii holds the set id of the ii-th child; for example, children with
                        // ids 7 and 9 give {7, 9}.
                        map[ii] = page_step_defs.get(ii).getSetId();
                    }
                    // Published only after every slot is filled, so a thread that reads the
                    // volatile field never sees a partly built array.
                    _page_to_id_map = map;
                }
            }
        }
        return map;
    }

    public int[][] getPageTransactionToMetricSetIdMap()
    {
        // For browser testcases no transaction table is built and callers get null instead of an
        // array.
        if (_entry.getITestcase() instanceof BrowserTestcase )
        {
            return null;
        }

        int[][] map = _txn_to_id_map;
        if (map==null)
        {
            synchronized(this)
            {
                map = _txn_to_id_map;
                if (map==null)
                {
                    map = new int[_subsets.size()][];
                    for(int ii=0; ii < map.length; ++ii)
                    {
                        // The cast requires every child to be a PageMetricSetDefinition; a child
                        // of any other type throws ClassCastException here.
                        List<TransactionMetricSetDefinition> txn_defs = ((PageMetricSetDefinition)_subsets.get(ii)).getTransactionDefinitions();
                        map[ii] = new int[txn_defs.size()];
                        for(int jj=0; jj < map[ii].length; ++jj)
                        {
                            // map[ii][jj] is the set id of the jj-th transaction of the ii-th
                            // page.
                            map[ii][jj] = txn_defs.get(jj).getSetId();
                        }
                    }
                    _txn_to_id_map = map;
                }
            }
        }
        return map;
    }

    public ProfileEntryMetricSetDefinition copyDefinition(LoadtestResultDefinition new_result)
    {
         // The copy keeps the same LoadProfileEntry object; only the set ids are new, this node's
         // taken before any child's.
         ProfileEntryMetricSetDefinition new_def = new ProfileEntryMetricSetDefinition(new_result.getNextSetID(), this, _entry);

         for(PageStepMetricSetDefinition old_subset: _subsets)
         {
             PageStepMetricSetDefinition new_subset = old_subset.copyDefinition(new_result);
             new_def._subsets.add(new_subset);
         }
         return new_def;
    }

    protected final ArrayList<PageStepMetricSetDefinition> _subsets = new ArrayList<PageStepMetricSetDefinition>();
    private final LoadProfileEntry _entry;
    /**
     * Transient, so the caches are not serialized and are rebuilt on first use after reading back.
     */
    private transient volatile int[][] _txn_to_id_map;
    private transient volatile int[] _page_to_id_map;

    final static long serialVersionUID = -806981474131768378L;
}
