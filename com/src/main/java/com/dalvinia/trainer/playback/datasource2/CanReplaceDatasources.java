package com.dalvinia.trainer.playback.datasource2;

public interface CanReplaceDatasources<Implementation>
{
	/**
	 * Returns a new data source chain which has replaced any references of value.
	 * 
	 * @param substitutions Values to replace.
	 * 
	 * @return A new data source tree with all nodes of value replaced with other.
	 */
	public CanReplaceDatasources<Implementation> replaceReferences(DataSourceReplacementContext<Implementation> substitutions);

}
