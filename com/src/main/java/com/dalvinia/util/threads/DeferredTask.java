package com.dalvinia.util.threads;

import java.util.concurrent.Executor;

/**
 * A runnable subclass that wraps another runnable and executes it on a different Executor when run.
 * <p>
 * DeferredTask is useful as an easy way to defer the execution of a given task while keeping the task and where
 * it will be deferred to logically separate.
 */
public class DeferredTask implements Runnable
{
    /**
     * Construct a deferred task.
     * @param executor  the executor/threadpool/etc where the runnable will be eventually run.
     * @param command  the runnable to execute when this runnable is run.
     */
    public DeferredTask(Executor executor, Runnable command)
    {
        if (executor == null)
            throw new NullPointerException("executor");

        _executor = executor;

        if (command == null)
            throw new NullPointerException("command");

        _command = command;
    }

    /**
     * Run the task by having the underlying executor execute the stored command.
     */
    @Override
    public void run()
    {
        _executor.execute(_command);
    }

    private final Executor _executor;
    private final Runnable _command;
}
