/*
 * Default implementation of both enumeration listener interfaces. Every callback does nothing,
 * except that testCase, webPage and their completed calls set and clear fields naming the test
 * case and page being walked. Subclasses override only what they need; an override that doesn't
 * call super leaves the matching field null.
 */
package com.aldelix.trainer.model;

import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;

public abstract class TestCaseEnumerationAdapter implements HTTPTestCaseEnumerationListener, BrowserTestCaseEnumerationListener
{
    public TestCaseEnumerationAdapter()
    {
    }

    public void testCase(HTTPTestCase testcase, int index) throws RuntimeException {_current_testcase = testcase;}

    public void browserTestCase(SteppedTestcase testcase) {}
    public void browserStep(BrowserStepFacade step) {}

    public void transaction(HttpTransaction trx, int index) throws RuntimeException {}

    public void testCaseCompleted(HTTPTestCase testcase) throws RuntimeException {_current_testcase = null;}
    public void webPage(WebPage page, int index) throws RuntimeException {_current_webpage = page;}
    public void webPageCompleted(WebPage page) throws RuntimeException {_current_webpage = null;}

    protected HTTPTestCase _current_testcase=null;
    protected WebPage _current_webpage=null;
}
