/*
 * Renders a data source as text by returning its toString() result.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.trainer.playback.datasource2.DataSource;

public class DataSourceRenderer {

	public static String renderToText(DataSource inSource) {
		return inSource.toString();
	}

}
