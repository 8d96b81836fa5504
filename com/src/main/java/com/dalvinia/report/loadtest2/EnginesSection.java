/*
 * Builds the engines part of the report as a compound section holding one engine metric subsection
 * per metric. Five metrics (users, total capacity, CPU, VM memory, memory) are always added. Disk
 * I/O time, bandwidth in, bandwidth out and CPU steal are added only when the first engine's
 * metric definition contains them. Subsections are added in the constructor, in display order.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

import java.util.HashMap;

public class EnginesSection extends CompoundSection
{
	public static final String REPORT_ID = "engines";

	public EnginesSection (ReportSection parent,
						   LoadtestAnalysisFacade analysis)
	{
		super(parent, REPORT_ID);
		
		addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.ENGINE_USERS));
		addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.ENGINE_TOTAL_CAP));		

        addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.CPU_PCT));
        addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.VM_MEMORY_PCT));
        addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.MEMORY_PCT));
        
        // Only engine 0's metric definition decides which optional metrics appear, and the choice
        // applies to all engines; this line expects at least one engine definition to exist.
        EngineMetricSetDefinition def = analysis.getResult().getDefinition().getEngineDefinition().getEngineMetricDefinition(0);
        // A negative index means the metric was not collected, so no subsection is made for it.
        if (def.findDefinitionIndex(PredefinedMetricDefinition.DISK_PCT_IOTIME) >= 0)
        {
            addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.DISK_PCT_IOTIME));            
        }

        if (def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_BANDWIDTH_IN) >= 0)
        {
            addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.ENGINE_BANDWIDTH_IN));            
        }
        if (def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_BANDWIDTH_OUT) >= 0)
        {
            addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.ENGINE_BANDWIDTH_OUT));            
        }
        if (def.findDefinitionIndex(PredefinedMetricDefinition.CPU_STEAL_PCT) >= 0)
        {
            addSection(new EnginesMetricSection(this, analysis, PredefinedMetricDefinition.CPU_STEAL_PCT));            
        }
        
		setShowInParent(false);
	}
	
	public String getTitle ()
	{
		return TextFactory.getText("Load_Engines");
	}

    /**
     * The heading reuses the localized title text.
     */
    public String getHeading ()
    {
        return getTitle();
    }

    public String getDescription() {
        return TextFactory.getText("EnginesSection.description");
    }
    
    protected String getTemplateName() {
        return "loadtest/Engines.html";
    }
    
    @Override
    protected void registerData(HashMap map)
    {
        super.registerData(map);
    }
}
