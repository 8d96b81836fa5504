/*
 * Process-wide holder of boolean flags for repository opening, repository validity, save and test
 * exceptions, and browser configuration. getInstance creates one shared instance on first use, and
 * every caller reads and writes that instance's flags.
 */
package com.dalvinia.analyzer.test;

public class TestManager{
	
	public static TestManager getInstance(){
		if( _instance == null ){
			_instance = new TestManager();
		}
		return _instance;
	}
	
	public boolean getRepoOpenOk(){
		return _repoOpenOk;
	}
	
	public void setRepoOpenOk(boolean b){
		_repoOpenOk = b;
	}
	
	public boolean getRepoValid(){
		return _repoValid;
	}
	
	public boolean getSaveException(){
		return _saveException;
	}

	public boolean getTestException(){
		return _testException;
	}

	public boolean getBrowser_config_ok() {
		return _browser_config_ok;
	}

	public void setRepoValid(boolean b){
		_repoValid = b;
	}
	
	public void setSaveException(boolean b){
		_saveException = b;
	}

	public void setTestException(boolean b){
		_testException = b;
	}
	
	public void setBrowserConfigOk(boolean b) {
		_browser_config_ok = b;
	}
	
	private static TestManager _instance = null;
	/**
	 * The repository and browser flags start true and the exception flags start false, so a
	 * manager nobody has set reports no problems.
	 */
	private boolean _repoOpenOk = true;
	private boolean _repoValid = true;
	private boolean _saveException = false;
	private boolean _testException = false;
	private boolean _browser_config_ok = true;
	
}
