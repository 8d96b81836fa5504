package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.io.Serializable;
import java.util.Collection;

/**
 * defines interface for a single browser action
 */
public interface BrowserAction extends Serializable {

	/**
	 * prepare for replay of this action. 
	 * 
	 * @param inStepContext
	 * @throws InterruptedException
	 */
	void prepareAction(SteppedTestcaseExecutionContext inStepContext) throws TestcaseFailure, InterruptedException;

	/**
	 * perform the state-changing command
	 * 
	 * @param inStepContext
	 * @throws InterruptedException
	 */
	void performAction(SteppedTestcaseExecutionContext inStepContext) throws TestcaseFailure, InterruptedException;

	/**
	 * gets datasources associated with this action;
	 * this method should behave like a List.addAll
	 * (doesn't empty accumulator list)
	 * 
	 * @param inout array to accumulate datasources
	 */
	public void getDatasources(Collection<DataSource<RealBrowser>> inout);

	/**
	 * replaces the datasources of this action using the given context
	 * 
	 * @param inContext context providing mapping between datasources and datasources with the substitute content
	 */
	void replaceDatasources(DataSourceReplacementContext<RealBrowser> inContext);

}
