/*
 * Adds browser-specific parts to a testcase: data sources, a recording, and whether each repeat
 * uses a new browser.
 */
package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.realbrowsers.recording.RealBrowserRecording;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

public interface BrowserTestcase extends ITestcase
{
	/**
	 * Fills the caller's collection instead of returning a new one.
	 */
	public void getDatasources(Collection<DataSource<RealBrowser>> dss);
	public boolean isUseNewBrowserForEachRepeat();
	public void setUseNewBrowserForEachRepeat(boolean newBrowser);
	public void replaceDatasources(DataSourceReplacementContext context);
	public void setRecording(RealBrowserRecording  trace);
	public RealBrowserRecording getRecording();
	
	
}
