/*
 * Records a failed browser test step as a playback error. It keeps the step's ID and description
 * and the testcase name. When a browser instance can be obtained it also keeps an HTML capture and
 * a screenshot, and it always stores the replay finalized by the execution context. The step
 * description stands in as the URL and, together with the testcase name, forms the transaction
 * title. clearDetailedPageInformation drops the captures and the replay.
 */
package com.dalvinia.realbrowsers.model.exceptions;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;

public class BrowserStepError extends PlaybackError
{
	public BrowserStepError(
		long time,
		BrowserTestcase testcase,
		TestcaseFailure error,
		int elapsed_milliseconds,
		Step step,
		SteppedTestcaseExecutionContext context)
	{
		// The failure's localized message becomes the error text, so any override set by
		// TestcaseFailure is used here.
		super(time, error.getLocalizedMessage(), elapsed_milliseconds);
		
		// Identity of the step in which the error occurred.
		_step_id = step.toStepID();
		_step_description = step.getDescription();
		_testcase_name = testcase.getName();
		
		// Provide a browser instance, if possible
		BrowserInstance instance = null;
		// After a communication failure no instance is requested; any error while fetching one
		// also leaves the instance null, and no capture is tried.
		if (!(error instanceof BrowserCommunicationFailure))
		{
			try
			{
				instance = context.getBrowserInstance();
			}
			catch (Throwable t)
			{
				instance = null;
			}
		}
		
		if (instance != null)
		{
			// Attempt to capture HTML and screenshot
			try
			{
				// The HTML is captured first, so if that throws the screenshot is skipped and both
				// stay null. A failed screenshot still keeps the HTML.
				_html_capture = instance.captureHtml();
				_screenshot = instance.captureScreenshot();
			}
			catch(Throwable t)
			{
				// Capture errors are only logged, so building the error never fails here. The
				// replay below is finalized whether or not a capture succeeded.
				Debug.log.out("BrowserStepError.BrowserStepError() - unable to capture HTML and/or screenshot", t);
			}
		}

		// Capture replay, if possible
		_replay = context.finalizeReplay();
	}
	
	@Override
	public String getURL(LoadtestResult result)
	{
		// Returns the step description in place of a URL; the result argument is not used.
		return _step_description;
	}
	
	@Override
	public String getTxnTitle(LoadtestResult result)
	{
		// With no testcase name the title is the bare description. Otherwise the description and
		// the name fill the localized template in that order.
		if (_testcase_name == null)
		{
			return _step_description;
		}
		else
		{
			return TextFactory.getText("BrowserStepError.title", new Object[]{_step_description, _testcase_name});
		}
	}
	
	public StepID getStepId()
	{
		return _step_id;
	}
	
	public byte[] getScreenshot()
	{
		return _screenshot;
	}
	
	public String getHTML()
	{
		return _html_capture;
	}
	
	@Override
	public boolean hasDetailedPageInformation()
	{
		// True if the base class holds details or either capture is present; the replay is not
		// checked.
		if (super.hasDetailedPageInformation())
		{
			return true;
		}
		else
		{
			return (_screenshot != null) || (_html_capture != null);
		}
	}
	
	@Override
	public void clearDetailedPageInformation()
	{
		// Also drops the replay, so getReplay returns null afterwards.
		super.clearDetailedPageInformation();
		_screenshot = null;
		_html_capture = null;
		_replay = null;
	}
	
	public BrowserTestcaseReplay getReplay()
	{
		return _replay;
	}
	
	private StepID _step_id;
	private String _step_description;
	private String _testcase_name;
	private byte[] _screenshot = null;
	private String _html_capture = null;
	private BrowserTestcaseReplay _replay = null;
	private static final long serialVersionUID = 5494821306701801401L;
}
