/*
 * Tracks test completion by the number of users still active. The constructor seeds the active
 * count with the distribution's total users and subscribes a synchronizer that copies the
 * TOTAL_USERS value of each new summary sample into that count. It then replays the latest
 * existing sample. Progress is the share of users that have finished, and the test is complete
 * once no users remain active.
 */
package com.aldelix.trainer.controller;

import com.aldelix.trainer.model.TestDurationConfiguration;
import com.aldelix.trainer.server.distributions.LiveUserDistributionMap;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.helpers.LastSampleIntegerSynchronizer;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Completion monitor which monitors the number of active users as defined by the 
 * {@link PredefinedMetricDefinition#TOTAL_USERS} metric in the test summary metrics.
 */
class FinishUsersCompletionMonitor extends TestCompletionMonitor {
  
  public FinishUsersCompletionMonitor(LiveUserDistributionMap live_user_map) {
    this._total_users = live_user_map.getUserDistribution().getTotalUsers();
    _active_users.set(_total_users);
    
    // register for completion updates
    synchronized (MetricStorageService.getModificationLock()) {
      LiveMetricService metric_service = LiveMetricService.getActiveInstance();
      TestSummaryMetricDefinition summary_metric_definition = metric_service.getTest().getDefinition().getTestSummaryDefinition();
      try {
        MetricSetListener active_user_mapping = new LastSampleIntegerSynchronizer(summary_metric_definition, PredefinedMetricDefinition.TOTAL_USERS, _active_users);
        metric_service.subscribeTo(summary_metric_definition.getSetId(), active_user_mapping);
        // check the most recent value as well
        IMetricSet summary_metrics = metric_service.getLiveSetMap().getSet(summary_metric_definition.getSetId());
        ISample most_recent = summary_metrics.getLastSample();
        if (most_recent != null) {
          // Feeding the last stored sample through the listener picks up a value published before
          // the subscription existed.
          active_user_mapping.sampleAdded(summary_metrics, most_recent);
        }
      } catch (IllegalArgumentException iae) {
        // no summary definition or user count metric.
        Debug.log.out("FinishUsersCompletionMonitor - unable to monitor test results", iae);
        // Without a usable summary metric, the count drops to zero, so the monitor reports
        // completion at once.
        _active_users.set(0);
      }
    }

  }

  /* (non-Javadoc)
   * @see com.aldelix.trainer.controller.TestCompletionMonitor#pollPercentComplete()
   */
  @Override
  public int pollPercentComplete() {
    // Example: 50 total users with 20 still active gives (50-20)*100/50 = 60 percent; integer
    // division rounds down.
    return (_total_users - _active_users.get()) * 100 / _total_users;
  }

  /* (non-Javadoc)
   * @see com.aldelix.trainer.controller.TestCompletionMonitor#isComplete()
   */
  @Override
  public boolean isComplete() {
    return _active_users.get() <= 0;
  }

  @Override
  public TestDurationConfiguration getSource() {
    return null;
  }
 
  private final AtomicInteger _active_users = new AtomicInteger();
  private final int _total_users;
}
