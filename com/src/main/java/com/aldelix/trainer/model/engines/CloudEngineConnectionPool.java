package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineActivationListener;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.util.progress.EventDrivenJobQueue;

import java.util.HashSet;
import java.util.Set;

/**
 * Wait for the specified set of engines to complete.
 * Allow jobs to be added to the job queue on demand.
 */
class CloudEngineConnectionPool extends EventDrivenJobQueue implements
		CloudEngineConnectionMonitor
{
	/**
	 * The engines we're waiting for.
	 */
	final Set<EngineConfiguration> _remaining_engines = new HashSet<EngineConfiguration>();

	CloudEngineConnectionPool(EngineConnectionPool connect_pool)
	{
		// Shares the connection pool's job queue, so waiting on that queue also covers these
		// engines.
		super(connect_pool._job_queue);
	}
	
	@Override
	public void registerPendingCloudEngineConnection(CloudEngineConfiguration engine)
	{
		// The listener is added only on the first engine and removed when the set empties, so it
		// is registered at most once at a time.
		boolean was_empty_before_addition;
		
		// Add this one to the set.
		synchronized (_notification_monitor) {
			was_empty_before_addition = _remaining_engines.isEmpty();
			_remaining_engines.add(engine);
		}
		
		// Increase the number of outstanding tasks in the job queue.
		registerOutstandingTasks(1);
		
		// Add a listener for configuration state changes.
		if (was_empty_before_addition) {
			// Added after the task count rises, so a completion event can never bring the count
			// below zero.
			EngineConfigurationManager.INSTANCE.addListener(_listener);
		}
	}

	/**
	 * This listener is activated when an engine is connected
	 * or disconnected.  It updates this class's state.
	 */
	private final EngineActivationListener _listener = new EngineActivationListener() {

		@Override
		public void engineConfigurationAdded(EngineConfiguration config)
		{
			// Ignored.  We don't have any new info.
		}

		@Override
		public void engineActivationStateChanged(EngineConfiguration config)
		{
			// Any activation change counts as a finished connection attempt.
			engineConnectionAttemptCompleted(config, null);
		}

		@Override
		public void engineConfigurationStateChanged(CloudEngineConfiguration config)
		{
			// Only the finished state counts; other state changes leave the engine pending.
			if (config.isFinishedRunning()) {
				String start_failure_message = TextFactory.getText("CloudEngineEnableJob.startfailed", new Object[]{config.getEngineName()});
				Exception err = new Exception(start_failure_message);
				engineConnectionAttemptCompleted(config, err);
			}
		}

		@Override
		public void engineConfigurationStateChangeFailed(CloudEngineConfiguration config,
				Exception err)
		{
			// Ignored.
		}

		@Override
		public void engineConfigurationRemoved(EngineConfiguration config)
		{
			// Now that the engine has been removed, we don't need to wait for it anymore.
			engineConnectionAttemptCompleted(config, null);
		}

		@Override
		public void engineAutoActivationFailed(EngineConfiguration config,
				Exception err)
		{
			// A failed attempt to start an engine counts as a finished attempt.
			engineConnectionAttemptCompleted(config, err);
		}

		@Override
		public void engineForcablyDisabled(EngineConfiguration config,
				EngineMetricSetDefinition active_metric_set,
				Exception exception)
		{
			// Ignored.
		}
		
		private void engineConnectionAttemptCompleted(EngineConfiguration config, Exception do_report_err)
		{
			boolean report_completed;
			
			synchronized (_notification_monitor) {
				// Only engines still in the set are counted, so repeated events for one engine
				// complete its task just once.
				if (_remaining_engines.remove(config)) {
					
					// Update the task count in the job queue so the queue
					// knows a queued task has completed.
					if (do_report_err == null) {
						reportCompletion();
					} else {
						reportFailure(do_report_err);
					}
					
					report_completed = _remaining_engines.isEmpty();
				} else {
					report_completed = false;
				}
			}
			
			if (report_completed) {
				// The engines we're waiting for have all been found, so we can
				// stop listening for new engines.
				EngineConfigurationManager.INSTANCE.removeListener(this);
			}
		}
	};
}
