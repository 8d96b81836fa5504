package com.aldelix.trainer.controller.engines;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

/**
 * Enumeration defining various levels of connectivity impairments which
 * may be occurring on any given playback engine in the test
 */
public enum EngineConnectivity {
  NORMAL,
  INTERMITTENT_ERRORS,
  FAILURE;


  /**
   * Overrides the base stringifier to provide more detailed
   * descriptions of the connectivity levels
   */
  @Override
  public String toString() {
    return TextFactory.getText("EngineConnectivity." + name());
  }


  /**
   * @return A concise description of the issue that an associated UI
   *         component can display
   */
  public String getWarningMessage() {
    return TextFactory.getText("EngineConnectivity." + name() + "_warning_message");
  }


  /**
   * @return An indepth description of the issue which can be used as
   *         a tooltip message
   */
  public String getWarningDescription() {
    return TextFactory.getText("EngineConnectivity." + name() + "_warning_description");
  }


  /**
   * Method that determines the level of connectivity occurring on
   * each engine involved in any given test.
   * @param test_result - The load testing result to analyze
   */
  public static EngineConnectivity[] analyzeConnectivity(LoadtestResult test_result) {

    LoadtestResultDefinition ldef = test_result.getDefinition();
    List<EngineMetricSetDefinition> engines = ldef.getEngineDefinition().getEngineList();

    // An empty engine list yields an empty array.
    EngineConnectivity[] statuses = new EngineConnectivity[engines.size()];
    if (engines.isEmpty()) {
      return statuses;
    }
    
    // Assume the best
    Arrays.fill(statuses, NORMAL);

    TestSummaryMetricDefinition sdef = ldef.getTestSummaryDefinition();
    // Without an error list metric there is nothing to inspect, so every engine stays NORMAL.
    int error_index = sdef.findDefinitionIndex(PredefinedMetricDefinition.ERROR_LIST);
    if (error_index < 0) {
      return statuses;
    }

    for (ISample sample : test_result.getMetricSetMap().getSet(sdef.getSetId()).getSampleList()) {
      if (sample == null) {
        continue;
      }

      @SuppressWarnings("unchecked")
      Collection<Object> errors = (Collection<Object>)sample.getMetric(error_index);
      if (errors == null) {
        continue;
      }

      for (Object error : errors) {

        // Only engine errors count; other playback errors do not affect engine status.
        if (!(error instanceof EngineError)) {
          continue;
        }

        // Sequentially scan through engines
        ListIterator<EngineMetricSetDefinition> iterator = engines.listIterator();
        String engine_name = ((EngineError)error).getEngineName();
        // Every engine with a matching name is marked, not just the first one.
        while (iterator.hasNext()) {
          EngineMetricSetDefinition config = iterator.next();
          if (engine_name.equals(config.getName())) {
            // previousIndex gives the index of the element next() just returned. Only FAILURE is
            // ever assigned here; INTERMITTENT_ERRORS is never set by this method.
            statuses[iterator.previousIndex()] = FAILURE;
          }
        }
      }
    }

    return statuses;
  }



  /**
   * @return The worst connectivity status observed on any engine in the given test run
   * @see #analyzeConnectivity(LoadtestResult)
   */
  public static EngineConnectivity getWorstConnectivityIn(LoadtestResult test_result) {
    EngineConnectivity[] server_ratings = analyzeConnectivity(test_result);
    EngineConnectivity worst_case_status = NORMAL;
    for (EngineConnectivity status : server_ratings) {
      // Relies on declaration order: later constants are worse, so the order NORMAL,
      // INTERMITTENT_ERRORS, FAILURE must be kept.
      if (status.compareTo(worst_case_status) > 0) {
        worst_case_status = status;
      }
    }
    return worst_case_status;
  }

}
