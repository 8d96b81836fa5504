/*
 * Predicate deciding whether a data source is picked, as RemoveDataSourceCommand does for removal.
 */
package com.dalvinia.trainer.playback.datasource2.management;

import com.dalvinia.trainer.playback.datasource2.DataSource;

public interface DataSourceSelector<T extends DataSource> {
    public boolean select(T source);
}
