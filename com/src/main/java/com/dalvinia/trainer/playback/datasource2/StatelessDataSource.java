package com.dalvinia.trainer.playback.datasource2;

/**
 * Note that this interface must be implemented only by classes for which the data source
 * will be truly stateless. Therefore implementors should ensure that all contained data
 * sources are also stateless.
 */
public interface StatelessDataSource<Implementation>
extends DataSource<Implementation>
{}
