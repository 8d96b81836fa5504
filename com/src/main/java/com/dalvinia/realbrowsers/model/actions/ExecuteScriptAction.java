/*
 * Runs a JavaScript snippet in the current page as a replay step. The script text lives in a
 * DataSource and is resolved through the step context when the step runs, so substitution can
 * change it; preparation is the inherited no-op. The source is reported when data sources are
 * gathered and replaced during substitution. The DATASOURCE selector lets editors swap the source
 * on an existing step.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;

import org.openqa.selenium.JavascriptExecutor;

public class ExecuteScriptAction extends BaseBrowserAction implements
		NavigationAction {

	public ExecuteScriptAction() {
		// The default is a short example script for a new step.
		this(
			"return document.title;"
		);
	}

	public ExecuteScriptAction(String inScript) {
		_source = new FixedValueSource<RealBrowser>(
			DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()),
			inScript
		);		
	}

	/**
	 * Takes the source as given; the raw DataSource type means the compiler does not check its
	 * browser type.
	 */
	public ExecuteScriptAction(DataSource inScript) {
		_source = inScript;
	}

	@Override
	public void performAction(SteppedTestcaseExecutionContext inExecutionContext) throws TestcaseFailure {
		// The resolved text runs as is with an empty argument array, so the arguments object
		// inside the script is empty.
		String script = inExecutionContext.getValueAsString(_source);		
		JavascriptExecutor js = (JavascriptExecutor)inExecutionContext.getBrowserInstance().getDriver();
		Object output = js.executeScript(script, new Object[0]);
		// any value returned by the script is reported as a failure
		if (output != null) {
			// For example, a script ending in return 'x'; fails the step with message x, while a
			// script that returns nothing passes.
			throw new TestcaseFailure(output.toString());
		}
	}

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> acc) {
		acc.add(_source);
	}

	@Override
	public void replaceDatasources(DataSourceReplacementContext<RealBrowser> inContext) {
		// Stores the source returned by replaceReferences, so substitution takes effect only
		// through this assignment.
		_source = _source.replaceReferences(inContext);
	}

	@Override
	public String toString() {
		// The script text is cut to 80 characters for the step description.
		return TranslatableTemplate.format(
			StepDescriptor.INJECT_SCRIPT.getTranslatableTemplate(),
			StringUtils.limit(_source.toString(), 80));
	}

	public DataSource getSource() {
		return _source;
	}

	public void setSource(DataSource inSource) {
		_source = inSource;
	}

	public static final Selector<Step, DataSource<RealBrowser>> DATASOURCE = new Selector<Step, DataSource<RealBrowser>>() {
		public DataSource<RealBrowser> get(Step inStep) {
			SingleActionStep ref_step = (SingleActionStep)inStep;
			ExecuteScriptAction action = (ExecuteScriptAction)ref_step.getAction();
			return action.getSource();
		}
		/**
		 * keeps ExecuteScriptAction instance but changes its DataSource
		 */
		public Step set(Step inStep, DataSource<RealBrowser> inSource) {
			SingleActionStep ref_step = (SingleActionStep)inStep;
			ExecuteScriptAction action = (ExecuteScriptAction)ref_step.getAction();
			action.setSource(inSource);
			return inStep;
		}
	};

	/**
	 * script to execute
	 */
	private DataSource _source;

	/**
	 * generated serialVersionUID
	 */
	private static final long serialVersionUID = -4669425377229811547L;

}
