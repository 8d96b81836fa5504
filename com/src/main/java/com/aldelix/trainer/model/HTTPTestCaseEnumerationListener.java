package com.aldelix.trainer.model;

import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Hears the walk of {@link TestCaseEnumerator} through HTTP testcases: testCase, then for each
 * page webPage, its transactions and webPageCompleted, and last testCaseCompleted.
 */
public interface HTTPTestCaseEnumerationListener
{
    /**
     * Called once per testcase before any of its pages; testCaseCompleted later closes the same
     * testcase.
     */
    public void testCase(HTTPTestCase testcase, int index) throws RuntimeException;

    public void webPage(WebPage page, int index) throws RuntimeException;

    /**
     * Called for each transaction of the page last passed to webPage, before its webPageCompleted.
     */
    public void transaction(HttpTransaction trx, int index) throws RuntimeException;

    public void webPageCompleted(WebPage page) throws RuntimeException;

    public void testCaseCompleted(HTTPTestCase testcase) throws RuntimeException;
}
