package com.aldelix.trainer.model;

import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.RepositoryItemID;
import com.dalvinia.repository.RepositoryItemReferrer;
import com.dalvinia.repository.extended.ExtendedWptObjectOutputStream;
import com.dalvinia.repository.storage.UuidItemId;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * 
 * Represents the result a single replay of a test case, previously recorded.
 *
 */
public class HTTPTestCaseReplay implements Serializable, RepositoryItemReferrer {

	private RepositoryItemID _id;
	/**
	 * The primary component of this object: the recorded script.
	 */
	private final HTTPTestCase _testcase;
	/**
	 * The parent test.
	 */
	private final HTTPTestCase _parent;
	/**
	 * The replay log.
	 */
	private String _replay_log;
	/**
	 * Load test results.
	 * 
	 * @deprecated
	 */
	@Deprecated
	private ProfileTest _results;
	/**
	 * Load test results.
	 */
	private LoadtestResult _result;

	/** Serialization ID. */
	private static final long serialVersionUID = 7260262652456644247L;

	public HTTPTestCaseReplay(HTTPTestCase replay_source, HTTPTestCase dummy_parent) {
		if (replay_source == null) {
			Debug.log.out("HTTPTestCaseReplay.getTestcase() - aaahhhhhh");
		}
		_testcase = replay_source;
		_parent = dummy_parent;
	}

	/**
	 * Returns the HTTPTestCase object which this result references.
	 */
	public HTTPTestCase getTestcase() {
		if (_testcase == null) {
			Debug.log.out("HTTPTestCaseReplay.getTestcase() - aaahhhhhh");
		}

		return _testcase;
	}

	/**
	 * Returns the parent test.
	 */
	public HTTPTestCase getParent() {
		return _parent;
	}


	/**
	 * @return Detailed information about errors which occurred for this test run.
	 */
	public String getReplayLog() {
		return _replay_log;
	}

	/**
	 * Sets the information about errors that occurred for this test run.
	 */
	public void setReplayLog(String replayLog) {
		_replay_log = replayLog;
	}

	/**
	 * Returns the name of the operation represented by the given test case replay object.
	 */
	public String getName() {
		return _testcase.getName();
	}

	@Deprecated
	public ProfileTest getOldResults() {
		return _results;
	}

	public LoadtestResult getResult() {
		return _result;
	}

	/**
	 * Setting the new result clears the deprecated one, so only one is kept.
	 */
	public void setResult(LoadtestResult result) {
		_result = result;
		_results = null;
	}
	
	public Date getStartTime()
	{
	  // Falls back to the test case's start time when the result is missing or its time is not
	  // valid; null if neither is valid.
	  if (_result != null)
	  {
	    long time = _result.getStartTime();
	    if (DateUtil.isValidCreationDateForLoadTesterObject(time))
	    {
	      return new Date(time);
	    }
	  }
	  
	  // Without a valid replay start time, report on
	  // the test case's start time.
	  long startTime = _testcase.getStartTime();
	  if (!DateUtil.isValidCreationDateForLoadTesterObject(startTime))
	  {
	    return null;
	  }
	  else
	  {
  	  return new Date(startTime);
	  }
	}

  @Override
  public RepositoryItemID getId()
  {
    // The id is created on first request and then kept.
    if (_id == null)
    {
      _id = new UuidItemId();
    }
    return _id;
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
  {
    in.defaultReadObject();
  }
  
  private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException 
  {
    // Ensures an id exists before the fields are written so it is serialized with them.
    getId();
    // On the extended stream the object is registered with the context around the default write.
    if (out instanceof ExtendedWptObjectOutputStream)
    {
      ((ExtendedWptObjectOutputStream)out).getContext().startObject(this);
    }
    out.defaultWriteObject();
    if (out instanceof ExtendedWptObjectOutputStream)
    {
      ((ExtendedWptObjectOutputStream)out).getContext().finishObject(this);
    }
  }
}
