/*
 * Turns test-case, browser-step and load-profile traversal callbacks into one stream of root data
 * sources passed to a single listener. Only two callbacks produce output: a browser step reports
 * every data source its step collects, and an HTTP transaction reports its request data source.
 * All other callbacks do nothing, so the traversal order alone decides the order in which roots
 * reach the listener.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.BrowserTestCaseEnumerationListener;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseEnumerationListener;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.LoadProfileEnumerationListener;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;

import java.util.ArrayList;
import java.util.List;

public final class DataSourceEnumerator implements HTTPTestCaseEnumerationListener, BrowserTestCaseEnumerationListener, LoadProfileEnumerationListener {
	private final DataSourceEnumerationListener _listener;

	public DataSourceEnumerator(final DataSourceEnumerationListener listener) {
		this._listener = listener;
	}
	
	@Override
	public void browserStep(final BrowserStepFacade facade_step) {
		final List<DataSource<RealBrowser>> lst;
		lst = new ArrayList<DataSource<RealBrowser>>();
		// The step fills the list, then each collected source is reported separately.
		facade_step.toStep().getDatasources(lst);
		for (final DataSource source : lst) {
			this._listener.dataSourceRoot(source);
		}
	}
	
	@Override
	public void browserTestCase(final SteppedTestcase testCase) {
		// NOP
	}
	
	@Override
	public void testCase(final HTTPTestCase testcase, final int instanceCount) throws RuntimeException {
		// NOP
	}
	
	@Override
	public void testCaseCompleted(final HTTPTestCase testcase) throws RuntimeException {
		// NOP
	}
	
	@Override
	public void webPage(final WebPage page, final int instanceCount) throws RuntimeException {
		// NOP
	}
	
	@Override
	public void webPageCompleted(final WebPage page) throws RuntimeException {
		// NOP
	}
	
	@Override
	public void transaction(final HttpTransaction transaction, final int instanceCount) throws RuntimeException {
		// Reported once per call, whatever the instance count.
		this._listener.dataSourceRoot(transaction.getRequestDataSource());
	}
	
	@Override
	public void loadProfile(final LoadProfile profile) throws RuntimeException {
		// NOP
	}
	
	@Override
	public void loadProfileEntry(final LoadProfileEntry entry) throws RuntimeException {
		// NOP
	}
}
