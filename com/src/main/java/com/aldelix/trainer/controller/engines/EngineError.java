package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.RecordErrorEvent;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;

/**
 * Subclass of generic playback failures which occurred on a specific engine
 * and therefore should be associated with that engine in the user interface
 */
public class EngineError
extends PlaybackError {

  /**
   * Standard constructor
   */
  private EngineError(long time, String message, String engine_name, int summary_set_id) {
    super(time, message, summary_set_id);
    _engine_name = engine_name;
  }


  /**
   * Adds a new error to the live test for playback events
   */
  public static void storeErrorInTest(String action,
                                      String engine_name,
                                      Throwable problem,
                                      LiveMetricService live_test_service,
                                      long event_timestamp,
                                      SaveSchedulingPriority priority)
  {
    if (action == null) {
      // A null action falls back to a fixed text key, so the message lookup always has a key.
      action = "no_message";
    }

    EngineError err;
    // The test is read under the storage modification lock so the start time and summary set id
    // come from one consistent state.
    synchronized (MetricStorageService.getModificationLock()) {
      if (live_test_service == null) {
        live_test_service = LiveMetricService.getActiveInstance();
      }
      LoadtestResult test = live_test_service.getTest();
      long time = test.getStartTime();
      // A zero start time means the test has not started, so the error time stays zero rather than
      // becoming the absolute clock value.
      if (time != 0) {
        time = System.currentTimeMillis() - time;
      }
      
      err = new EngineError(
        time,
        TextFactory.getText("EngineError." + action, new Object[] {engine_name}),
        engine_name,
        test.getDefinition().getTestSummaryDefinition().getSetId()
      );
    }
    err.setLongDescription(
            TextFactory.getText(
                    "EngineError.longdesc",
                    new Object[] {DateUtil.toElapsedTimeString(System.currentTimeMillis() - event_timestamp, 0)}
            )
    );
    err.setException(problem);

    // Recording is scheduled through the storage service instead of being written directly,
    // outside the lock.
    MetricStorageService.schedule(
            new RecordErrorEvent(priority, err, live_test_service)
    );
  }


  /**
   * @return The name of the engine which caused this error
   */
  public String getEngineName() {
    return _engine_name;
  }


  /**
   * Name of the engine which caused this error
   */
  private final String _engine_name;


  /* REQUEST ACTIONS */

  /**
   * Engine errors which occur when sending the test configuration
   * to the engine
   */
  public static final String SUBMIT_TEST_CONFIGURATION_KEY = "send_configuration_failure";


  private static final long serialVersionUID = -760572343846348613L;

}
