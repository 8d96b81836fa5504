/*
 * Starts a real-browser recording into a new, uniquely named testcase. execute checks the name and
 * repository and rejects a name the repository already holds. It then points the
 * RealBrowserRecorder singleton at the repository, browser and start URL, turns recording on, and
 * names the recorder's testcase and adds it to the repository.
 */
package com.aldelix.trainer.recorder;

import com.aldelix.browser.Browser;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.repository.Repository;

/**
 * Sets up the recording of real browser data using embedded browsers.
 * 
 */
public class RealBrowserRecordCommand {

     private String _testcase_name;
     private Repository _repository;
     private Browser _browser;
     private String _start_url;

    public RealBrowserRecordCommand(String testcaseName, Repository repository,  Browser browser, String startUrl) {
        _testcase_name = testcaseName;
        _repository = repository;
        _browser = browser;
        _start_url = startUrl;
    }

    public void execute() {
        //validate parameters
        if(_testcase_name == null || _repository == null) {
            throw new IllegalArgumentException("parameters cannot be null");
        }
        //check whether the testcase exists in repository
        if(_repository.getTestCase(_testcase_name) != null) {
            // Uniqueness is checked before the recorder is touched, so a rejected name leaves the
            // recorder unchanged.
            throw new IllegalArgumentException("testcase name must not exist in repository.");
        }
        RealBrowserRecorder recorder = RealBrowserRecorder.getInstance();
        recorder.setRepository(_repository);
        recorder.setBrowser(_browser);
        recorder.setRecordingStartUrl(_start_url);
        recorder.setRecording(true);
        SteppedTestcase tc = recorder.getTestcase();
        tc.setName(_testcase_name);
        _repository.addBrowserTestcase(tc);
    }

}
