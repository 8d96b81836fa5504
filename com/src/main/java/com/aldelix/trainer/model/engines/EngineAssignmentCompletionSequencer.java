package com.aldelix.trainer.model.engines;

import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;

/**
 * Object that confirms that all steps required to reconcile a load engine configuration list with an {@link EngineConfigurationApplicator} have completed.
 *
 */
public class EngineAssignmentCompletionSequencer {

    /**
     * Await the completion of cloud engine startup and connection.
     *
     * @param aApplicator
     *            {@link EngineConfigurationApplicator} on which engine state has been configured.
     * @throws InterruptedException
     *             if the current thread is interrupted while waiting.
     */
    public final void monitorCompletion(EngineConfigurationApplicator aApplicator) throws InterruptedException {
        // Launches are awaited before connections, because launched cloud engines register
        // connection work on the connection pool's monitor.
        awaitCloudEngineLaunch(aApplicator.getLaunchPool());
        awaitEngineConnections(aApplicator.getConnectionPool());
    }

    /**
     * Await the result of all cloud engine launches initiated by this applicator.
     *
     * @param aLaunchPool
     *            {@link CloudEngineLaunchPool} containing unfinished engine launches.
     * @throws InterruptedException
     *             if the current thread is interrupted while waiting.
     */
    protected void awaitCloudEngineLaunch(CloudEngineLaunchPool aLaunchPool) throws InterruptedException {
        // Each wait gets its own listener, so a failure during launch does not mark the later
        // connection wait as cancelled.
        aLaunchPool.awaitCompletion(new AutomatedProgressListener());
    }

    /**
     * Await the result of all manual engine connections as well as all cloud engine startup and connection.
     *
     * @param aConnectionPool
     *            {@link EngineConnectionPool} containing unfinished engine connection tasks.
     * @throws InterruptedException
     *             if the current thread is interrupted while waiting.
     */
    protected void awaitEngineConnections(EngineConnectionPool aConnectionPool) throws InterruptedException {
        // Once any step fails, this listener refuses every later cancellation check, so the rest
        // of the queue's jobs are cancelled.
        ConcurrentStepProgressListener progress_listener = new AutomatedProgressListener();
        aConnectionPool.getJobQueue().awaitCompletion(progress_listener);
    }

    /**
     * An automated progress listener that takes no action on successful step completion or warnings, and cancels itself on step failure to indicate that further tasks should be
     * cancelled.
     *
     */
    static class AutomatedProgressListener implements ConcurrentStepProgressListener {

        /**
         * Called between steps; after the first failure every later check throws, which stops the
         * remaining work.
         */
        public void checkForCancellation() throws CancelledOperationException {
            // Check to see if this task has already been cancelled by a previous
            // iteration of completion monitoring.
            if(_failure) throw new CancelledOperationException("cancelled via out of band failure");
        }

        /**
         * Success needs no action because only a failure changes the cancellation state.
         */
        public void stepCompleted() {
            // No user interface or logging to notify if a step completes
            // successfully.
        }

        public void stepFailed(Exception ex) {
            // Cancel all remaining jobs.
            raiseCancellingFailure(ex);
        }

        /**
         * The flag is set before throwing so that a later checkForCancellation on another thread
         * also sees the failure.
         */
        public void raiseCancellingFailure(Exception ex) {
            _failure = true;
            throw new CancelledOperationException(ex);
        }

        /**
         * Volatile because step callbacks and cancellation checks may run on different worker
         * threads.
         */
        private volatile boolean _failure = false;
    }

}
