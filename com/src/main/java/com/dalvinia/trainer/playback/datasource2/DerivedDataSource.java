/*
 * Data source that exposes a constant data source as its base.
 */
package com.dalvinia.trainer.playback.datasource2;

public interface DerivedDataSource<Implementation extends IDataSourceAssembler> extends DataSource<Implementation> {

  public ConstantDataSource<Implementation> getBaseSource();
}
