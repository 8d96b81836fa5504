/*
 * Strategy for turning a located DOM element into text, used by ElementLocatorDataSource after it
 * finds its element. Implementations report the data sources they read and return a substituted
 * copy when references are replaced.
 */
package com.dalvinia.trainer.playback.datasource2.browser;

import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.CanReplaceDatasources;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

public interface DOMElementToText extends CanReplaceDatasources<RealBrowser> {
	String getText(SteppedTestcaseExecutionContext context, DOMElement element) throws TestcaseFailure;
	/**
	 * Appends to the caller's collection instead of returning a new one, so several parts can fill
	 * one list.
	 */
	void getDatasources(Collection<DataSource<RealBrowser>> collection);
	DOMElementToText replaceReferences(DataSourceReplacementContext<RealBrowser> context);
}
