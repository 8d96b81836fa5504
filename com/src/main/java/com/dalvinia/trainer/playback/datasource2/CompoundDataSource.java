/*
 * Data sources built from other sources, listing the child sources they reference.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.util.Collection;

public interface CompoundDataSource<Implementation> extends DataSource<Implementation>
{
	public Collection<DataSource<Implementation>> getReferences();
}
