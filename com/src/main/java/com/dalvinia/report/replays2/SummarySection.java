/*
 * Summary page of the replays report. registerData exposes the whole model to the template under
 * "data". initializeDataProvider adds formatted counts and, for each replay, a parent name and a
 * replay name under generated keys.
 */
package com.dalvinia.report.replays2;

import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.testcase.TestcaseReportModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SummarySection extends ReportSection
{
    public SummarySection(ReportSection parent_section, ReplaysReportModel model)
    {
        super(parent_section, NAME);
        _model = model;
    }

    @Override
    public String getTitle()
    {
        return TextFactory.getText("Summary");
    }

    @Override
    public String getDescription()
    {
        return TextFactory.getText("ReplaysReport.summary.description");
    }

    @Override
    protected String getTemplateName()
    {
        return "replays/Summary.html";
    }

    @Override
    protected void registerData(HashMap map)
    {
        super.registerData(map);
        map.put("data", _model);
    }

    @Override
    protected void initializeDataProvider(ReportSectionDataProvider data)
    {
        super.initializeDataProvider(data);
        data.addString("num_replays", NumberUtil.formatInteger(_model.getNumberReplays()));
        data.addString("num_success", NumberUtil.formatInteger(_model.getNumberSuccessfulReplays()));
        // "num_fail" holds the total error count, not the number of failed replays: replays with
        // 0, 3 and 0 errors give num_success 2 and num_fail 3.
        data.addString("num_fail", NumberUtil.formatInteger(_model.getTotalErrors()));
        // Keys are 1-based ("r1", "r2", ...); each key prefixes its ".parent" and ".name" entries,
        // and the "replays" list records their order. Two replays give ["r1", "r2"] with
        // r1.parent, r1.name, r2.parent and r2.name.
        List<String> tcr_keys = new ArrayList<String>();
        int index = 1;
        for(TestcaseReportModel tcr : _model.getReplays())
        {
            String key_str = "r" + index;
            tcr_keys.add(key_str);
            data.addString(key_str + ".parent", tcr.getParentName());
            data.addString(key_str + ".name", tcr.getName());
            index++;
        }
        data.addStringList("replays", tcr_keys);
    }

    private ReplaysReportModel _model;

    public static final String NAME = "Summary";
}
