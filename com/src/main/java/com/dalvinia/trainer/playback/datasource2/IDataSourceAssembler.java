/*
 * Gives access to the DataSourceAssembler behind an implementation.
 */
package com.dalvinia.trainer.playback.datasource2;

public interface IDataSourceAssembler
{
   DataSourceAssembler getAssembler();
}
