/*
 * Runs engine-launch tasks on the EngineConfigurationManager's task service through a completion
 * service, so results can be collected in the order they finish. startEngines records every future
 * and counts it as outstanding. awaitCompletion drains finished results until the count reaches
 * zero, reporting each one to a progress monitor. Both methods synchronize on the pool, so tasks
 * cannot be added while a wait is in progress.
 */
package com.aldelix.trainer.model.engines;

import com.google.common.util.concurrent.ListenableFuture;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class CloudEngineLaunchPool
{
	private final CompletionService<List<EngineConfigurationResult>> _completion_service;

	CloudEngineLaunchPool()
	{
		super();
		_completion_service = new ExecutorCompletionService<List<EngineConfigurationResult>>(
				EngineConfigurationManager.INSTANCE.getEngineTaskService());
	}
	
	public synchronized int getTaskCount()
	{
		return _all_tasks.size();
	}
	
	synchronized ListenableFuture<List<EngineConfigurationResult>> startEngines(Callable<List<EngineConfigurationResult>> process)
	{
		// The cast requires the task service to return ListenableFuture instances from submit.
		ListenableFuture<List<EngineConfigurationResult>> task = (ListenableFuture<List<EngineConfigurationResult>>) _completion_service.submit(process);
		_all_tasks.add(task);
		// Counts tasks whose results have not yet been taken by awaitCompletion; it is only read
		// and changed while holding this object's lock.
		++_outstanding_tasks;
		return task;
	}

	private final Collection<Future<?>> _all_tasks = new LinkedList<Future<?>>();
	private int _outstanding_tasks = 0;

	/**
	 * Wait for all the engine launch jobs to complete.
	 * @param monitor Monitors progress and errors.
	 * @throws InterruptedException
	 */
	public synchronized void awaitCompletion(ConcurrentStepProgressListener monitor) throws InterruptedException, CancelledOperationException
	{
		try {
			// Because the lock is held for the whole wait, other threads calling startEngines
			// block until every outstanding task has been collected.
			while (_outstanding_tasks > 0) {
				// Report progress and listen for cancellations.
				monitor.checkForCancellation();
				// Wait for an engine to be launched.
				Future<?> future = _completion_service.poll(750, TimeUnit.MILLISECONDS);
				// A timed-out poll returns null; looping back re-checks for cancellation, so a
				// cancel is noticed within about 750 ms.
				if (future == null) continue;
				// Get the next engine's result.
				try {
					future.get();
					monitor.stepCompleted();
				} catch (ExecutionException e) {
					// A task's exception arrives wrapped in ExecutionException and is reported as
					// a failed step instead of ending the wait.
					monitor.stepFailed(e);
				}
				// Decremented for both successes and failures, so every submitted task is counted
				// exactly once.
				--_outstanding_tasks;
			}
		} 
		
		// Cancel all outstanding jobs.
		catch (CancelledOperationException ce) {
			// All recorded futures are cancelled, including ones that already finished; cancelling
			// a completed future has no effect.
			for (Future<?> task : _all_tasks ) {
				task.cancel(true);
			}
			throw ce;
		}
	}

}
