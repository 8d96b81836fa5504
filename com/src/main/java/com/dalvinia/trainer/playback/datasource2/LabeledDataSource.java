/*
 * Compound data source that can report a text label for each child.
 */
package com.dalvinia.trainer.playback.datasource2;

public interface LabeledDataSource<Implementation> extends CompoundDataSource<Implementation>
{
   public String getLabelForChild(DataSource child);
}
