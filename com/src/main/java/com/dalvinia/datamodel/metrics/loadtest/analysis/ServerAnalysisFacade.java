/*
 * Analysis view of one monitored server's metric set. The peak getters render the maximum of one
 * resource metric, or return "n/a" when this server's set definition lacks it. A performance
 * checklist and a user-level merged copy of the set are built on first request and cached, and the
 * merged copy drops its elapsed-time column after merging.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;

import java.util.List;

public class ServerAnalysisFacade extends MetricSetAnalysisFacade {

    public ServerAnalysisFacade(LoadtestAnalysisFacade analysis, ServerMetricDefinition def, IMetricSet metric_set) {
        super(def, metric_set);
        _analysis = analysis;
    }
    
    public ServerMetricDefinition getServerDefinition() {
        // The cast holds because the constructor only accepts a ServerMetricDefinition as the set
        // definition.
        return (ServerMetricDefinition) _set_def;
    }
    public String getName() {
        return getSetDefinition().getName();
    }
    
    public String getPeakCPU() {
        if (_set_def.findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT) == -1) {
            // A missing metric yields the text "n/a" instead of a rendered maximum.
            return "n/a";
        }
        return renderMetricMaximum(PredefinedMetricDefinition.CPU_PCT);
    }

    public String getPeakMemory() {
        if (_set_def.findDefinitionIndex(PredefinedMetricDefinition.MEMORY_PCT) == -1) {
            return "n/a";
        }
        return renderMetricMaximum(PredefinedMetricDefinition.MEMORY_PCT);
    }

    public String getPeakDisk() {
        if (_set_def.findDefinitionIndex(PredefinedMetricDefinition.DISK_PCT_IOTIME) == -1) {
            return "n/a";
        }
        return renderMetricMaximum(PredefinedMetricDefinition.DISK_PCT_IOTIME);
    }

    public String getPeakNetwork() {
        if (_set_def.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC) == -1) {
            return "n/a";
        }
        return renderMetricMaximum(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC);
    }
    
    public ServerPerformanceChecklist getChecklist() {
        if (_checklist == null) {
            _checklist = new ServerPerformanceChecklist(this);
        }
        return _checklist;
    }
    
    public MetricSetDefinition getUserlevelSetDefinition() {
        initUserlevelData();
        return _userlevel_set_def;
    }
    
    public IMetricSet getUserlevelMetricSet() {
        initUserlevelData();
        return _userlevel_set;
    }
    
    private void initUserlevelData() {
        // Only the set is checked; the definition is assigned earlier in the same run, so a
        // non-null set means both are ready.
        if (_userlevel_set != null) {
            return;
        }
        
        _userlevel_set_def = new MetricSetDefinition(0, getSetDefinition());
        
        List ulrs = _analysis.getAnalysisUserLevels();
        
        UserLevelMergedMetricSetFactory factory = new UserLevelMergedMetricSetFactory(ulrs);
        
        // Samples are merged over the user levels chosen for the whole test, using the overall
        // test result.
        _userlevel_set = factory.createMergedMetricSet(_userlevel_set_def, getMetricSet(), _analysis.getResult());
     
        // Now remove the elapsed time
        _userlevel_set_def.removeMetric(_userlevel_set, _userlevel_set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME));
    }

    
    private LoadtestAnalysisFacade _analysis;
    private ServerPerformanceChecklist _checklist;

    private MetricSetDefinition _userlevel_set_def;
    private IMetricSet _userlevel_set;

}
