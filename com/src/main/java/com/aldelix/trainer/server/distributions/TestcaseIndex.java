package com.aldelix.trainer.server.distributions;

/**
 * Position of a test case in a user distribution (the order of the load profile entries).
 */
public final class TestcaseIndex {
    public final int i;

    /**
     * Not range-checked here; the index is used directly as an array column in
     * UserDistributionMap.
     */
    public TestcaseIndex(int index) {
        i = index;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof TestcaseIndex) && ((TestcaseIndex) other).i == i;
    }

    @Override
    public int hashCode() {
        // The index itself is the hash, so equal indices hash equally.
        return i;
    }

    @Override
    public String toString() {
        return "testcase " + i;
    }
}
