/*
 * Supplies the load configuration template with its data, choosing between two layouts. If the
 * test plan steps compact to a non-empty list, the steps go out as keyed entries plus a list of
 * their keys. Otherwise the older fixed fields from the analysis config are used. Both layouts
 * also get the testcase table built from the analysis's profile entries.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.aldelix.trainer.model.testplan.factories.TestPlanStepCompactor;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationSection extends ReportSection
{
    public static final String REPORT_ID = "configuration";
    
    /**
     * The analysis is kept from the constructor and read only when the data provider is filled.
     */
    private LoadtestAnalysisFacade _analysis;

    public ConfigurationSection (ReportSection parent,
                                 LoadtestAnalysisFacade analysis)
    {
        super(parent, REPORT_ID);

        _analysis = analysis;
    }

    protected String getTemplateName ()
    {
        return "loadtest/Configuration.html";
    }

    public String getTitle ()
    {
        return TextFactory.getText("Load_Configuration");
    }
    
    public String getDescription() {
        return TextFactory.getText("ConfigurationSection.description");
    }

    protected void initializeDataProvider (ReportSectionDataProvider provider)
    {
        super.initializeDataProvider(provider);

        // The steps are compacted before the check, so a null or empty result sends the section to
        // the old-style fields and sets old_profile to true.
        List<IHumanReadableTestPlanStep> steps = TestPlanStepCompactor.compact(_analysis.getResult().getTestPlanSteps());
        if (steps == null || steps.size() <= 0)
        {
            // old-style text
            provider.addBoolean("old_profile", true);

            provider.addString("test_duration", _analysis.getConfig().getTestDuration());
            provider.addString("start_users", _analysis.getConfig().getStartUsers());
            provider.addString("increment", _analysis.getConfig().getIncrementDescription());
            provider.addString("limit_users", _analysis.getConfig().getLimitToUsers());
            // The estimated end users value is a number, so it is formatted as an integer before
            // it is added as a string, unlike the other config values.
            provider.addString("est_users", NumberUtil.formatInteger(_analysis.getConfig().getEstimatedEndUsers()));            
        } 
        else 
        {
            // new-style text
            provider.addBoolean("old_profile", false);

            // Each step writes its values under its own prefix, such as step0, step1 and so on,
            // and the ordered key list lets the template loop over them; the third step, for
            // example, writes step2.start_time, step2.description and step2.duration.
            List<String> step_key_list = new ArrayList<String>();
            int i = 0;
            for (IHumanReadableTestPlanStep step : steps)
            {
                String key = "step" + i;
                step_key_list.add(key);

                String start_time = DateUtil.toDurationString(step.getStartTimeMillis(), 3);
                // When the formatted start time comes back empty, "0:00" is shown so the cell is
                // never blank; the duration field gets no such fallback.
                if (start_time.length() == 0) start_time = "0:00";

                provider.addString(key + ".start_time", start_time);
                provider.addString(key + ".description", step.getName());
                provider.addString(key + ".duration", DateUtil.toDurationString(step.getDurationMillis(), 3));

                i++;
            }
            
            provider.addStringList("step_list", step_key_list);            
        }

        // The testcase table is added after the if/else, so both the old and new layouts get it.
        provider.addTable("testcase_table", new TabularDataListProvider(_analysis.getProfileEntryProvider(), 
                                                                        getReport().getMetricRenderingContext()));
    }
}
