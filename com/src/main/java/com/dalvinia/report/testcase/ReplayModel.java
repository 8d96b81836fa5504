package com.dalvinia.report.testcase;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;

/**
 * Model of a testcase replay for reporting.
 */
public class ReplayModel {
    /**
     * Constructor
     * @param original test case
     * @param reply number
     */
    public ReplayModel(HTTPTestCase testcase, int number) {
        _testcase = testcase;
        _number = number;
    }
    
    /**
     * Constructor
     * @param testcase replay
     */
    public ReplayModel(HTTPTestCaseReplay replay, int number) {
        _replay = replay;
        _number = number;
    }
    
    /**
     * Get replay name
     * @return
     */
    public String getName() {
        // Only the replay constructor leaves _testcase null, so this branch always has a replay.
        if (_testcase == null) {
            return _replay.getTestcase().getName();
        } else {
            return "original recording";
        }
    }
    
    /**
     * Get replay number
     * @return
     */
    public int getNumber() {
        return _number;
    }
    
    private HTTPTestCase _testcase;
    private HTTPTestCaseReplay _replay;
    /**
     * 0 is the original recording and replays start at 1, as built by
     * TestcaseReportModel.getReplays().
     */
    private int _number; // number in the list
}
