/*
 * Replays a browser Back navigation. performAction asks the Selenium WebDriver held by the step
 * context's browser instance to go back one history entry. Preparation is empty, the action
 * carries no data sources, and toString renders the BACK step template.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

import org.openqa.selenium.WebDriver;

public class BackAction implements
		NavigationAction {

	@Override
	public void prepareAction(SteppedTestcaseExecutionContext inExecutionContext)
			throws TestcaseFailure, InterruptedException {
		
	}

	@Override
	public void performAction(SteppedTestcaseExecutionContext inExecutionContext)
			throws TestcaseFailure {
		WebDriver driver;
		// The driver is fetched when the step runs rather than stored, so the action uses whatever
		// browser instance the context holds at that moment.
		driver = inExecutionContext.getBrowserInstance().getDriver();
		driver.navigate().back();
	}
	
	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> acc) {
		// no datasources
	}

	@Override
	public void replaceDatasources(DataSourceReplacementContext<RealBrowser> inContext) {
		// no datasources
	}

	@Override
	public String toString() {
		// Formats the BACK template without arguments, so every instance has the same fixed
		// description.
		return TranslatableTemplate.format(StepDescriptor.BACK.getTranslatableTemplate());
	}

	/**
	 * generated serialVersionUID
	 */
	private static final long serialVersionUID = -6585406633836038287L;
}
