/*
 * Executor that runs each task on the calling thread before returning. Any Throwable the task
 * throws is logged except ThreadDeath, which is rethrown so the thread can still be stopped.
 */
package com.dalvinia.util.threads;

import com.aldelix.util.Debug;

import java.util.concurrent.Executor;

public class SynchronousExecutor implements Executor
{
    @Override
    public void execute(Runnable task)
    {
        try {
            task.run();
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable ex) {
            Debug.log.out("SynchronousExecutor.execute: uncaught exception from target " + task, ex);
        }
    }

    public static final SynchronousExecutor INSTANCE = new SynchronousExecutor();
}
