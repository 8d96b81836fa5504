/*
 * Assembles one combined metric set from metrics taken out of several separate sets, aligning
 * their samples on the value of one chosen master metric. Callers register metrics with addMetric,
 * and each call discards any cached result. The getters build the combined definition and samples
 * lazily on first request and reuse them until the next addMetric.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class MetricSetBuilder{
    /**
     * Every overload ends up here. The five lists stay parallel, so position i in each of them
     * describes column i of the combined set.
     */
    public void addMetric(MetricSetDefinition def, MetricDefinition met, IMetricSet set, String name, Color color) {
        clear();
        _set_defs.add(def);
        _metrics.add(met);
        _sets.add(set);
        _names.add(name);
        _colors.add(color);
    }
    /**
     * Marks the entry just added as master. If several entries are flagged, the last one wins; if
     * none is flagged, the master index stays at 0, the first entry.
     */
    public void addMetric(MetricSetDefinition def, MetricDefinition met, IMetricSet set, boolean is_master) {
        clear();
        addMetric(def,met,set);
        if(is_master){
            _master_set = _set_defs.size()-1;
        }
    }
    public void addMetric(MetricSetDefinition def, MetricDefinition met, IMetricSet set) {
        clear();
        // The empty name tells build to keep the original definition instead of wrapping it, and
        // the definition's default colour is stored alongside.
        addMetric(def,met,set,"",met.getDefaultColor());
    }
    public MetricSetDefinition getMetricSetDefinition() {
        build();
        return _combined_set_def;
    }
    public IMetricSet getMetricSet() {
        build();
        return _combined_set;
    }

    //helper methods
    private void clear() {
        _combined_set_def = null;
        _combined_set = null;
    }
    /**
     * Requires at least one added metric, because the master entry is read before anything else. A
     * non-empty name wraps that column's definition in a CustomMetricDefinition that carries the
     * name and colour.
     */
    private void build() {
        MetricDefinition master_def = _metrics.get(_master_set);
        _master_lookup_index = _set_defs.get(_master_set).findDefinitionIndex(master_def);
        if (_combined_set_def == null) {
            //build MetricSetDefinition
            _combined_set_def = new MetricSetDefinition(0);
            for (int i1 = 0; i1 < _metrics.size(); i1++) {
                MetricDefinition def = _metrics.get(i1);
                if (_names.get(i1).length() > 0) {
                    CustomMetricDefinition cdef = new CustomMetricDefinition(def);
                    cdef.setName(_names.get(i1));
                    cdef.setDefaultColor(_colors.get(i1));
                    def = cdef;
                }
                _combined_set_def.addDefinition(def);
            }

            //build MetricSet
            int[] lookup_indexes = new int[_set_defs.size()];
            for (int i1 = 0; i1 < lookup_indexes.length; i1++) {
                if (i1 != _master_set) {
                    lookup_indexes[i1] = _set_defs.get(i1).findDefinitionIndex(_metrics.get(_master_set));
                }
            }
            _combined_set = new MetricSet(_combined_set_def);
            IMetricSet master_set = _sets.get(_master_set);
            // Example: master set 0 has samples with values 10 and 20, set 1 has a matching sample
            // for 10 only, and set 2 has neither. Value 10 produces a row with slots 0 and 1
            // filled, which is kept; value 20 finds nothing, count stays 0, and no row is added.
            for (int i1 = 0; i1 < master_set.getNumberSamples(); i1++) {
                int count = 0;
                // Slot i of each row holds entry i's metric value; the master slot holds the
                // master value itself.
                ISample samp = new Sample(_set_defs.size());
                Object master_metric = master_set.getSample(i1).getMetric(_master_lookup_index);
                for (int i2 = 0; i2 < _set_defs.size(); i2++) {
                    // Any exception while locating or reading a value leaves that slot as the new
                    // Sample holds it and does not raise count.
                    try {
                        if (i2 == _master_set) {
                            samp.setMetric(i2, master_metric);
                        } else {
                            IMetricSet int_set = _sets.get(i2);
                            ISample int_samp = int_set.getSample(int_set.findSampleIndex(lookup_indexes[i2], master_metric));
                            samp.setMetric(i2, int_samp.getMetric(_set_defs.get(i2).findDefinitionIndex(_metrics.get(i2))));
                            count++;
                        }
                    } catch (Exception e) {
                        //Sample not available, build transparency
                    }
                }
                // The master's own value is not counted, so a row is kept only when at least one
                // other set contributed a value.
                if (count > 0) {
                    _combined_set.addSample(samp);
                }
            }
        }
    }

    //Members...
    private List<MetricDefinition> _metrics = new ArrayList<MetricDefinition>();
    private List<MetricSetDefinition> _set_defs = new ArrayList<MetricSetDefinition>();
    private List<IMetricSet> _sets = new ArrayList<IMetricSet>();
    private List<String> _names = new ArrayList<String>();
    private List<Color> _colors = new ArrayList<Color>();
    /**
     * Index into the parallel lists of the entry whose values drive the alignment; it defaults to
     * 0.
     */
    private int _master_set;
    private int _master_lookup_index;

    /**
     * Cached results; clear() sets them to null on every addMetric, and a non-null definition
     * makes build skip reconstruction.
     */
    private MetricSetDefinition _combined_set_def;
    private IMetricSet _combined_set;
}
