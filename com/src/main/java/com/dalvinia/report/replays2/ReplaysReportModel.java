/*
 * Wraps each replay in a TestcaseReportModel, created once in the constructor, and derives the
 * summary counts from those models. The model's name is its creation time.
 */
package com.dalvinia.report.replays2;

import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.DateUtil;
import com.dalvinia.report.testcase.TestcaseReportModel;

import java.util.ArrayList;
import java.util.List;

public class ReplaysReportModel
{
    public ReplaysReportModel(HTTPTestCaseReplay[] tcrs)
    {
        _replay_list = tcrs;
        _replay_models = new ArrayList<TestcaseReportModel>();
        for(HTTPTestCaseReplay tcr : _replay_list)
            _replay_models.add(new TestcaseReportModel(tcr));
        // Captured at construction, so getName returns the same text for the model's lifetime.
        _timestamp = System.currentTimeMillis();
    }

    public String getName()
    {
        return DateUtil.toTimeDateString(_timestamp);
    }

    public int getNumberReplays()
    {
        return _replay_list.length;
    }

    /**
     * A replay counts as successful when it has zero errors; replays with 0, 2 and 0 errors give
     * 2.
     */
    public int getNumberSuccessfulReplays()
    {
        int count = 0;
        for(TestcaseReportModel tcrm : _replay_models)
            if(tcrm.getErrors().size() == 0)
                count++;
        return count;
    }

    /**
     * Sums errors rather than counting failed replays; replays with 0, 2 and 0 errors give 2.
     */
    public int getTotalErrors()
    {
        int count = 0;
        for(TestcaseReportModel tcrm : _replay_models)
            count += tcrm.getErrors().size();
        return count;
    }

    public List<TestcaseReportModel> getReplays()
    {
        // Returns the internal list itself.
        return _replay_models;
    }

    private HTTPTestCaseReplay[] _replay_list;
    private List<TestcaseReportModel> _replay_models;
    private long _timestamp;
}
