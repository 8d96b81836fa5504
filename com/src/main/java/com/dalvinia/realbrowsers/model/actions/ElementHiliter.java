/*
 * Highlights a page element by running JavaScript through the browser's driver. show saves the
 * element's inline background, border and outline as JSON and then paints the element; remove
 * writes the saved values back. The element and the saved JSON are the state shared between the
 * two, so one instance highlights at most one element at a time. preview leaves the located
 * element highlighted, while flash blinks it and ends unhighlighted.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebElement;

public class ElementHiliter {

	public ElementHiliter(SteppedTestcaseExecutionContext inExecutionContext, DOMElement inElement) {
		this(inExecutionContext);
		_element = inElement;
	}

	public ElementHiliter(SteppedTestcaseExecutionContext inExecutionContext) {
		_execution_context = inExecutionContext;

	}

	/**
	 * highlight target element
	 * 
	 * @param inElement
	 */
	private void show(DOMElement inElement) throws TestcaseFailure {
		remove();
		_element = inElement;
		try {
			BrowserInstance instance = _execution_context.getBrowserInstance();
			// When highlighting is disabled or there is no element, _state_json stays null after
			// the remove() above, so a later remove() does nothing.
			if (!instance.isHighlightEnabled()) {
				return;
			}
			if (_element == null) {
				return;
			}
			WebElement web = _element.getWebElement();
			final String script = APPLY_SCRIPT;

			// the script returns the previous style as JSON so remove() can restore it
			JavascriptExecutor js = (JavascriptExecutor)instance.getDriver();
			_state_json = (String)js.executeScript(script, web);
		} catch (Exception e) {
			if (!HIGHLIGHT_EXCEPTION_LOGGED) {
				Debug.log.out("ElementHiliter.apply() - Unable to execute apply highlight", e);
				HIGHLIGHT_EXCEPTION_LOGGED = true;
			}
		}

	}

	/**
	 * remove target element highlight
	 */
	private void remove() throws TestcaseFailure {
		// A null _state_json means nothing is painted, so calling remove() twice in a row does
		// nothing the second time.
		if (_state_json != null) {

			WebElement web = _element.getWebElement();
			final String script = REMOVE_SCRIPT;

			BrowserInstance instance = _execution_context.getBrowserInstance();
			try {
				JavascriptExecutor js = (JavascriptExecutor)instance.getDriver();
				js.executeScript(script, web, _state_json);
			} catch (Exception e) {
				if (!UNHIGHLIGHT_EXCEPTION_LOGGED) {
					Debug.log.out("ElementHiliter.remove() - Unable to execute remove highlight", e);
					UNHIGHLIGHT_EXCEPTION_LOGGED = true;
				}
			}

			// These are cleared even when the restore script failed, so the next show() starts
			// from an empty state.
			_element = null;
			_state_json = null;
		}
	}

	/**
	 * highlight the element found by the given locator
	 * 
	 * @param inLocator
	 */
	public void preview(ElementLocator inLocator) throws TestcaseFailure {
		// first, make sure that we're not highlighting previous locator
		remove();

		DOMElement element = inLocator.locate(_execution_context, _execution_context.getBrowserInstance().getDriver());
		show(element);
	}

	/**
	 * Blinks the element once per entry of _flash_duration. With {50, 200} it shows for 50 ms,
	 * clears for 50 ms, shows for 200 ms and clears for 200 ms, about 500 ms in all.
	 */
	public void flash(DOMElement inElement) throws TestcaseFailure {
		// first, make sure that we're not highlighting previous locator
		remove();

		// flash the highlight a few times
		for (int i = 0; i < _flash_duration.length; i++) {

			// show highlight
			show(inElement);
			try {
				// An interrupt during the pause is caught and the loop goes on, so an interrupt
				// does not cut the blinking short.
				Thread.sleep(_flash_duration[i]);
			} catch(InterruptedException e) {
			}
			// clear highlight
			remove();
			try {
				Thread.sleep(_flash_duration[i]);
			} catch(InterruptedException e) {
			}

		}

	}

	private DOMElement _element;
	private String _state_json;
	private SteppedTestcaseExecutionContext _execution_context;
	/**
	 * Each entry is one on/off cycle, and its value is the pause in milliseconds after showing and
	 * again after clearing.
	 */
	private int[] _flash_duration = {50, 200};

	/**
	 * Scrolls the element into view aligned to the bottom of the visible area, records its inline
	 * styles, then sets a highlight background and a 2px red border and outline.
	 */
	public static final String APPLY_SCRIPT =
			"var element = arguments[0];" +
					"element.scrollIntoView(false);" +
					"var state = {};" +
					"state.background = element.style.backgroundColor;" +
					"state.border = element.style.border;" +
					"state.outline = element.style.outline;" +
					"element.style.backgroundColor = \"#FDFF47\";" +
					"element.style.border = \"2px solid red\";" +
					"element.style.outline = \"2px solid red\";" +
					"return JSON.stringify(state);";

	/**
	 * Takes the element and the JSON returned by APPLY_SCRIPT as its two arguments.
	 */
	public static final String REMOVE_SCRIPT =
			"var element = arguments[0];" +
					"var state = JSON.parse(arguments[1]);" +
					"element.style.backgroundColor = state.background;" +
					"element.style.border = state.border;" +
					"element.style.outline = state.outline;";


	/**
	 * These are static, so the first failure in any instance suppresses the log line for that
	 * failure kind in all instances.
	 */
	private static boolean HIGHLIGHT_EXCEPTION_LOGGED = false;
	private static boolean UNHIGHLIGHT_EXCEPTION_LOGGED = false;

}
