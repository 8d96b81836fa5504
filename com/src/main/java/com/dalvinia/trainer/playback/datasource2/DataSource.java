package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

/**
 * A common interface for data source objects which stores all dependencies required to
 * accurately write the data source to an HTTP message. Data sources can deal in Reps or
 * primitives. These objects must be serialized with a testcase to flat memory;
 * therefore they are not permitted to contain any external references or depend
 * upon anything in a particular run. 
 *
 */
public interface DataSource<Implementation> extends CanReplaceDatasources<Implementation> {
	
	/**
	 * Reads data from this datasource to an HTTP message.
	 * @param message - message that will be played.
	 * @throws OutOfDataError
	 */
	public void write(Implementation message) throws OutOfDataError;
	
	/**
	 * Returns this source with references substituted per the context; implementations in this
	 * package return the same instance when nothing changes.
	 */
	public DataSource<Implementation> replaceReferences(DataSourceReplacementContext<Implementation> context);
	
	/**
	 * @return Optional metadata; may return null.
	 */
	public DataSourceMetaData getMetaData();	
}
