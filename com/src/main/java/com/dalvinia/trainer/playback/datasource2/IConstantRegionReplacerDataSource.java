package com.dalvinia.trainer.playback.datasource2;

/**
 * Marker interface for {@link DataSource}s that are wrappers for 
 * another {@link DataSource} and applies substitution and previous 
 * substitution to the {@link DataSource} used as their input.
 */
public interface IConstantRegionReplacerDataSource<Implementation extends IDataSourceAssembler> extends DerivedDataSource<Implementation>,
   RegionReplacerDataSource<Implementation>, PartitionableDataSource<Implementation>
{
   //no new methods added
}
