/*
 * Turns a captured data source into the source a field is replayed from; the shared instance
 * returns its input unchanged.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.DataSource;

abstract class DataSourceValueAdapter {

	public abstract DataSource adapt(DataSource src);

	public static final DataSourceValueAdapter WHOLE_VALUE_ADAPTER = new DataSourceValueAdapter() {
		@Override
		public DataSource adapt(DataSource src) {
			return src;
		}
	};
}
