/*
 * Identifies who produced a data source, exposing only its name.
 */
package com.dalvinia.trainer.playback.datasource2;

public interface DataSourceAuthor {
	public String getName();
}
