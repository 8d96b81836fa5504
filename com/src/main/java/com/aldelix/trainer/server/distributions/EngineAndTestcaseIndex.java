/*
 * Pairs an engine index with a test case index to name one cell of a user distribution, with value
 * equality and hashing over both indices so that equal pairs match as map keys.
 */
package com.aldelix.trainer.server.distributions;

/**
 * One cell of a user distribution: a test case on an engine.
 */
public final class EngineAndTestcaseIndex {
    public final EngineIndex _engine;
    public final TestcaseIndex _testcase;

    public EngineAndTestcaseIndex(EngineIndex engine, TestcaseIndex testcase) {
        _engine = engine;
        _testcase = testcase;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof EngineAndTestcaseIndex)) {
            return false;
        }
        EngineAndTestcaseIndex that = (EngineAndTestcaseIndex) other;
        return _engine.equals(that._engine) && _testcase.equals(that._testcase);
    }

    @Override
    public int hashCode() {
        // The component hashes are their indices, so engine 2 with test case 3 hashes to 31*2+3 =
        // 65; equal pairs always hash alike.
        return 31 * _engine.hashCode() + _testcase.hashCode();
    }

    @Override
    public String toString() {
        return _testcase + " on " + _engine;
    }
}
