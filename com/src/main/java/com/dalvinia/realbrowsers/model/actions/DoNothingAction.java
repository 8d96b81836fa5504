/*
 * Acts as a placeholder step: all of its BrowserAction methods are empty, so replaying it changes
 * nothing in the browser and it reports no data sources.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

/**
 * action that does nothing when replayed
 */
public class DoNothingAction implements
		BrowserAction {

	@Override
	public void prepareAction(SteppedTestcaseExecutionContext inStepContext) throws TestcaseFailure, InterruptedException {
		// nothing to do
	}

	@Override
	public void performAction(SteppedTestcaseExecutionContext inStepContext) throws TestcaseFailure, InterruptedException {
		// nothing to do!
	}

	/**
	 * Leaves the accumulator untouched, so the list a caller has gathered so far stays as it was.
	 */
	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> inout) {
		// no datasources
	}

	@Override
	public void replaceDatasources(DataSourceReplacementContext<RealBrowser> inContext) {
		// no datasources
	}

	@Override
	public String toString() {
		// Renders the DO_NOTHING template without arguments, so every instance has the same
		// description.
		return TranslatableTemplate.format(StepDescriptor.DO_NOTHING.getTranslatableTemplate());
	}

}
