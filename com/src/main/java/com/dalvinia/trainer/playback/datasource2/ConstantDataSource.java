package com.dalvinia.trainer.playback.datasource2;

import java.nio.ByteBuffer;

/**
 * Source that is a value that is the same regardless of the data.
 */
public interface ConstantDataSource<Implementation> extends
        StatelessDataSource<Implementation>,
        PartitionableDataSource<Implementation> {
    /**
     * toString() reads the whole backing array of this buffer as the value, not just from position
     * to limit.
     */
    ByteBuffer getValue();

    /**
     * @return a new constant source representing a subregion of this source
     */
    ConstantDataSource<Implementation> getSourceAt(int start, int length);

}
