/*
 * Walks test cases in a fixed order and reports each level to listeners. For an HTTP test case the
 * order is testCase, then per page webPage, each transaction, and webPageCompleted, and finally
 * testCaseCompleted. For a stepped browser test case it calls browserTestCase, then browserStep
 * for each step. Each constructor sets one source, and enumerate uses the first of: single test
 * case, SetTestCases, collection.
 */
package com.aldelix.trainer.model;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseFacade;

import java.util.Collection;
import java.util.Enumeration;

    /**
     * Enumerator used to walk thru everything in a testcase.  The same enumerative
     * code is used by operations, such as upgrades, that need to walk thru
     * stuff to find things.  Centralizing the enumeration ensures that the same
     * rules are used for all enumeration.
     *
     * Note: the listener interface is broken up into two specific interfaces, one for
     * HTTP testcases and one for browser testcases
     */
    public class TestCaseEnumerator
    {
        public TestCaseEnumerator(SetTestCases testcases, HTTPTestCaseEnumerationListener listener)
        {
            _testcases = testcases;
            _http_listener = listener;
        }

        /**
         * A single test case is walked only if it is an HTTPTestCase; any other kind makes
         * enumerate do nothing.
         */
        public TestCaseEnumerator(ITestcase testcase, HTTPTestCaseEnumerationListener listener)
        {
            _testcase = testcase;
            _http_listener = listener;
        }

        /**
         * Constructor that takes a single listener handling both HTTP testcases and browser testcases
         */
        public <T extends HTTPTestCaseEnumerationListener & BrowserTestCaseEnumerationListener>
            TestCaseEnumerator(Collection<HTTPTestCase> testcases, T listener)
        {
            // The same object receives both the HTTP and the browser callbacks.
            this(testcases, listener, listener);
        }

        public TestCaseEnumerator(Collection<? extends ITestcase> testcases, HTTPTestCaseEnumerationListener http_listener, BrowserTestCaseEnumerationListener browser_listener)
        {
            _http_testcase_list = testcases;
            _http_listener = http_listener;
            _browser_listener = browser_listener;
        }

        public static TestCaseEnumerator enumerateHTTPTestcase(Collection<HTTPTestCase> testcases, HTTPTestCaseEnumerationListener listener)
        {
            // An empty adapter takes the browser callbacks, so stepped test cases in the
            // collection never meet a null browser listener.
            return new TestCaseEnumerator(testcases, listener, new TestCaseEnumerationAdapter(){});
        }

        public void enumerate()
        {
            //Told what to work with, do so
            if( _testcase!=null && _testcase instanceof HTTPTestCase)
                enumerateHTTPTestCase((HTTPTestCase)_testcase, 0);
            else if(_testcases!=null)
                enumerateSetTestCasesObject(_testcases);
            else if(_http_testcase_list!=null)
                enumerateITestCaseCollection(_http_testcase_list);
        }

        private void enumerateSetTestCasesObject(SetTestCases testcases)
        {
            Enumeration enumerator = testcases.elements();
            int index=0;
            while(enumerator.hasMoreElements())
                enumerateHTTPTestCase((HTTPTestCase)enumerator.nextElement(), index++);
        }

        private void enumerateITestCaseCollection(Collection<? extends ITestcase> collection)
        {
            int i=0;
            for (ITestcase testcase : collection)
            {
                // The index advances only for HTTP test cases, so [HTTP, Stepped, HTTP] gives 0
                // and 1. Items of any other kind are skipped.
                if(testcase instanceof HTTPTestCase)
                    enumerateHTTPTestCase((HTTPTestCase)testcase, i++);
                else if(testcase instanceof SteppedTestcase)
                    enumerateSteppedTestcase((SteppedTestcase)testcase);
            }
        }

        private void enumerateHTTPTestCase(HTTPTestCase testcase, int index)
        {
            _http_listener.testCase(testcase, index);
            int j=0;
            // Page index j restarts for each test case and transaction index i restarts for each
            // page; each page child is unwrapped from its CompositeWrapper before being passed on.
            Enumeration enumerator=testcase.getChildren();
            while(enumerator.hasMoreElements())
            {
                WebPage wp = (WebPage)enumerator.nextElement();
                _http_listener.webPage(wp, j++);
                int i=0;
                Enumeration trxEnum = wp.getChildren();
                while(trxEnum.hasMoreElements())
                {
                    HttpTransaction trx = (HttpTransaction)((CompositeWrapper)trxEnum.nextElement()).getWrappedObject();
                    _http_listener.transaction(trx, i++);
                }
                _http_listener.webPageCompleted(wp);
            }
            _http_listener.testCaseCompleted(testcase);
        }

        private void enumerateSteppedTestcase(SteppedTestcase testcase)
        {
            _browser_listener.browserTestCase(testcase);
            BrowserTestcaseFacade testcase_facade = new BrowserTestcaseFacade(testcase);
            for(BrowserStepFacade step : testcase_facade.getChildSteps())
                _browser_listener.browserStep(step);
        }

        private SetTestCases _testcases;
        private ITestcase _testcase;
        private Collection<? extends ITestcase> _http_testcase_list;
        private HTTPTestCaseEnumerationListener _http_listener;
        private BrowserTestCaseEnumerationListener _browser_listener;
    }
