/*
 * Adds get and set access to a locator's one main datasource, which
 * ElementLocatorDescriptor.create sets right after construction.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

/**
 * Locator that has a single "main" datasource.
 */
public interface ElementLocatorWithSingleDatasource
    extends ElementLocator
{
    DataSource<RealBrowser> getDatasource();
    void setDatasource (DataSource<RealBrowser> source);
}
