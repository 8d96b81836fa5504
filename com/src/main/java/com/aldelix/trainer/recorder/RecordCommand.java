/*
 * Starts an HTTP recording into a new testcase. execute requires all three arguments, rejects a
 * name the repository already holds and adds an empty HTTPTestCase to the repository. It then
 * configures the Recorder singleton with that testcase, SSL recording and an incoming bandwidth
 * limit before switching recording on.
 */
package com.aldelix.trainer.recorder;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.repository.Repository;

/**
 * Sets up the recorder for recording HTTP data.
 * 
 */
public class RecordCommand {

     private String _testcase_name;
     private Repository _repository;
     private NetworkSpeedSetting _network_speed;

    public RecordCommand(String testcaseName, Repository repository, NetworkSpeedSetting networkSpeed) {
        _testcase_name = testcaseName;
        _repository = repository;
        _network_speed = networkSpeed;
    }

    public void execute() {
        //validate parameters
        if(_testcase_name == null || _repository == null || _network_speed == null) {
            throw new IllegalArgumentException("parameters cannot be null");
        }
        //check whether the testcase exists in repository
        if(_repository.getTestCase(_testcase_name) != null) {
            throw new IllegalArgumentException("testcase name must not exist in repository.");
        }
        HTTPTestCase testcase = new HTTPTestCase(_testcase_name);
        _repository.addTestcase(testcase);
        Recorder recorder = Recorder.getInstance();
        recorder.setTestcase(testcase);
        recorder.setRepository(_repository);
        recorder.setRecordSsl(true);
        recorder.getNetworkContext().setIncomingBandwidthLimit(_network_speed);
        // Recording is switched on last, after the testcase, repository, SSL flag and bandwidth
        // limit are in place.
        recorder.setRecording(true);
    }

}
