/*
 * Adds no members; data sources use it as their assembler type argument.
 */
package com.dalvinia.trainer.playback.datasource2;

public interface Http extends IDataSourceAssembler {
}
