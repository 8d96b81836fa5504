package com.aldelix.trainer.server.distributions;

/**
 * Position of an engine in a user distribution (the order of the engines of the test).
 */
public final class EngineIndex {
    public final int i;

    /**
     * Not range-checked here; the index is used directly as an array row in UserDistributionMap.
     */
    public EngineIndex(int index) {
        i = index;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof EngineIndex) && ((EngineIndex) other).i == i;
    }

    @Override
    public int hashCode() {
        // The index itself is the hash, so equal indices hash equally.
        return i;
    }

    @Override
    public String toString() {
        return "engine " + i;
    }
}
