/*
 * Base for actions on one page element found by an ElementLocator. Preparation locates the
 * element, flashes it during interactive replay, and stores it in the step state keyed by the
 * action instance. performAction later reads it back and hands it to the subclass hook, so
 * prepareAction must run first with the same step state. The locator also supplies the action's
 * data sources, and the LOCATOR selector lets editors read or swap the locator on a step.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.ElementNotVisibleFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;

import org.openqa.selenium.ElementNotVisibleException;

/**
 * base class for actions that interact with DOMElements
 */
public abstract class ElementAction extends BaseBrowserAction {

	public ElementAction(ElementLocator inLocator) {
		_locator = inLocator;
	}

	@Override
	public void prepareAction(SteppedTestcaseExecutionContext inStepContext) throws TestcaseFailure, InterruptedException {
		
		// Locating happens during preparation, so the element is already resolved when
		// performAction runs.
		DOMElement element = _locator.locate(inStepContext, inStepContext.getBrowserInstance().getDriver());
		
		// show border and highlight on target element
		if (inStepContext.getVirtualUser().getUserContext().getReplayMode().equals(ReplayMode.INTERACTIVE)) {
			ElementHiliter hiliter = inStepContext.getHiliter();
			hiliter.flash(element);
		}
		
		// keep the located element in the step state for performAction()
		inStepContext.getStepState().putValue(this, element);		
	}

	@Override
	public void performAction(SteppedTestcaseExecutionContext inStepContext) throws TestcaseFailure {
	
		// The key is this action object, so two actions that share one step state keep separate
		// elements.
		DOMElement element = (DOMElement)inStepContext.getStepState().getValue(this);
		
		try {
			performAction(element, inStepContext);
		} catch (ElementNotVisibleException e) {
			throw new ElementNotVisibleFailure(element);
		}
	}
	
	/**
	 * subclasses provide interaction with element here (after it was located in prepareAction)
	 *
	 * @param inElement
	 * @param inStepContext
	 */
	protected abstract void performAction(DOMElement inElement, SteppedTestcaseExecutionContext inStepContext) throws TestcaseFailure;

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> inout) {
		_locator.getDatasources(inout);
	}

	@Override
	public void replaceDatasources(DataSourceReplacementContext<RealBrowser> inContext) {
		// replaceReferences returns a locator that is stored back, so substitution takes effect
		// only through this assignment.
		_locator = _locator.replaceReferences(inContext);
	}

	public ElementLocator getLocator() {
		return _locator;
	}

	public void setLocator(ElementLocator inLocator) {
		_locator = inLocator;
	}

	private ElementLocator _locator;

	/**
	 * The casts assume the step is a SingleActionStep whose action is an ElementAction; set
	 * changes the locator in place and returns the same step.
	 */
	public static final Selector<Step, ElementLocator> LOCATOR = new Selector<Step, ElementLocator>() {
		public ElementLocator get(Step inStep) {
			SingleActionStep action_step = (SingleActionStep)inStep;
			ElementAction action = (ElementAction)action_step.getAction();
			return action.getLocator();
		}
		public Step set(Step inStep, ElementLocator inLocator) {
			SingleActionStep action_step = (SingleActionStep)inStep;
			ElementAction action = (ElementAction)action_step.getAction();
			action.setLocator(inLocator);
			return inStep;
		}
	};

	/**
	 * generated serialVersionUID
	 */
	private static final long serialVersionUID = 8396852626243417616L;
}
