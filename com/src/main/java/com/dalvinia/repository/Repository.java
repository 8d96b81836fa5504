package com.dalvinia.repository;

import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

import java.io.File;
import java.util.List;

/**
 * Most item kinds share the same set of calls: get by name, get a list, add and remove. Which
 * addTestcase or removeTestcase overload runs depends on the declared type of the argument, not on
 * its runtime class. After close() the repository must not be used.
 */
public interface Repository
{
	/** Return relative path to this repository, relative to repositories root. 
	 * If repository is outside of repository manager's list will return the name part. */
	public String getFilePath();

	/** Return short name - no base path or extension */
	public String getShortName();
	
	/** Return true if repository storage is closed. */
	public boolean isClosed();

	/** Return true if repository storage can be modified. */
	public boolean isWriteEnabled();

	/** Close a saved repository. Note: once repository is closed it can no longer be used. */
	public void close();
	
	/** Add repository listener. */
	public void addRepositoryListener(RepositoryListener listener);
	
	/** Remove repository listener. */
	public void removeRepositoryListener(RepositoryListener listener);
	
	/** Add test case. */
	public void addTestcase(ITestcase testcase);

	/** Remove test case. */
	public void removeTestcase(ITestcase testcase);
	
	//////////////////////////// WPT Storage
	/** Get test case */
	public HTTPTestCase	getTestCase(String name);
	/** Get list of stored test cases. */
	public List<HTTPTestCase> getTestcaseList();
	/** Add test case saver if applicable. */
	public void addTestcase(HTTPTestCase testcase);
	/** Remove test case saver if applicable. */
	public void removeTestcase(HTTPTestCase testcase);

	/** Add replay case saver if applicable. */
	public void addReplay(HTTPTestCaseReplay replay);
	/** Remove replay case saver if applicable. */
	public void removeReplay(HTTPTestCaseReplay replay);

	///////////////////////////// Browser test cases
	/** Get browser test case */
	public BrowserTestcase getBrowserTestcase(String name);
	/** Get list of stored browser test cases. */
	public List<SteppedTestcase> getBrowserTestcaseList();
	/** Add browser test case saver if applicable. */
	public void addBrowserTestcase(SteppedTestcase testcase);
	/** Remove browser test case saver if applicable. */
	public void removeBrowserTestcase(SteppedTestcase testcase);
	
	///////////////////////////// Parameter Store
	/** Get data set */
	public DataSet getDataset(String name);
	/** Get list of stored data sets. */
	public List<DataSet> getDatasetList();
	/** Add data set saver if applicable. */
	public void addDataset(DataSet dataset);
	/** Remove data set saver if applicable. */
	public void removeDataset(DataSet dataset);

	//////////////////////////  load tests
	/** Get load test */
	public LoadProfile getLoadtest(String name);
	/** Get list of stored load test. */
	public List<LoadProfile> getProfileList();
	/** Add load test saver if applicable. */
	public void addProfile(LoadProfile loadTest);
	/** Remove load test saver if applicable. */
	public void removeProfile(LoadProfile loadTest);	
	
	/////////////////////////// load test results
	/** Get load test result*/
	public LoadtestResult getTestResult(String name);
	/** Get list of stored load test results. */
	public List<LoadtestResult> getTestResultList();
	/** Add load test result saver if applicable. */
	public void addLoadtestResult(LoadtestResult loadTest);
	/** Remove load test result saver if applicable. */
	public void removeLoadtestResult(LoadtestResult loadTest);	
	
	/** Set repository source file. */
	public void setSource( File source);
	
	/** Set repository to be read only - can not be saved in its original location without save-as. */
	public boolean setReadOnly(boolean setting);
	
	/** Set whether repository is saved when closed on shutdown. */
	public void setSaveOnShutdownClose(boolean setting);
	
	/** Return repository source file. */
	public File getSource();
}
