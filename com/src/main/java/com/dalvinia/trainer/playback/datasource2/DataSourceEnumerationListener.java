/*
 * Callback that receives each root data source an enumeration finds.
 */
package com.dalvinia.trainer.playback.datasource2;

public interface DataSourceEnumerationListener {
	@SuppressWarnings("rawtypes")
	public void dataSourceRoot(DataSource source);
}
