package com.dalvinia.repository;

import com.aldelix.util.Debug;
import com.dalvinia.util.MethodDispatcher;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Performs the repository saves RepositoryManager schedules, one at a time in the order they were
 * scheduled, on a save thread of its own, and tells its listeners about the queue.
 */
public class RepositorySaveManager
{
    public void addSaveListener(RepositorySaveListener listener)
    {
        _listener_manager.addTarget(listener);
    }

    public void removeSaveListener(RepositorySaveListener listener)
    {
        _listener_manager.removeTarget(listener);
    }

    /**
     * Queues the save; it runs after the saves scheduled before it. A failed save is logged and
     * its completion operation is not run.
     */
    public Future<?> scheduleSave(final RepositorySaveOperation op)
    {
        // The count goes up before the task is queued, so listeners see the new queue length; with
        // two saves pending, a third reports 3.
        _listener.saveScheduled(_queue_size.incrementAndGet());
        return _executor.submit(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Inside the try, so a failing listener is caught and logged like a failed
                    // save.
                    _listener.saveStarted(op.getRepository());
                    op.saveAndNotify();
                }
                catch (Throwable e)
                {
                    Debug.log.out("RepositorySaveManager - unable to save " + op.getRepository().getFilePath() + " to " + op.getDestination(), e);
                }
                finally
                {
                    // Runs on success and on failure, so every saveScheduled is matched by one
                    // saveCompleted and the count returns to 0 once the queue is empty.
                    _listener.saveCompleted(_queue_size.decrementAndGet());
                }
            }
        });
    }

    /**
     * Closes every repository of the manager: those to be saved on shutdown are saved first, the
     * others are closed as they are. Returns once all saves scheduled so far are done.
     */
    public void closeAll(RepositoryManager manager)
    {
        // Works on a copy because closeWithoutSave removes entries from the live list during the
        // loop.
        Repository[] repositories = (Repository[])manager.getRepositoryList().toArray(new Repository[0]);
        for (Repository repository : repositories)
        {
            if (repository instanceof WptRepository && ((WptRepository)repository).shouldSaveOnShutdownClose() && repository.isWriteEnabled())
                scheduleSave(RepositorySaveOperation.createSaveOperation(repository, null, new CloseRepositoryOperation(manager), null));
            else
                manager.closeWithoutSave(repository);
        }
        waitForSaves();
    }

    /**
     * Waits until the saves scheduled so far are done.
     */
    public void waitForSaves()
    {
        try
        {
            // The executor has one thread and a FIFO queue, so this empty task finishes only after
            // every task submitted before it.
            _executor.submit(new Runnable()
            {
                public void run()
                {
                }
            }).get();
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag and returns without waiting for the remaining saves.
            Thread.currentThread().interrupt();
        }
        catch (Exception e)
        {
            Debug.log.out("RepositorySaveManager.waitForSaves()", e);
        }
    }

    private final AtomicInteger _queue_size = new AtomicInteger();

    /**
     * The save thread is not a daemon, so a save in progress is finished before the VM exits; it
     * ends when it has been idle a few seconds, so it does not keep the VM alive.
     */
    private final ThreadPoolExecutor _executor = createExecutor();

    private static ThreadPoolExecutor createExecutor()
    {
        // One thread and an unbounded queue: saves are never rejected and always run one at a time
        // in submission order.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory()
        {
            public Thread newThread(Runnable r)
            {
                Thread t = new Thread(r, "Repository Save");
                t.setDaemon(false);
                return t;
            }
        });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private final MethodDispatcher _listener_manager = new MethodDispatcher(RepositorySaveListener.class);
    private final RepositorySaveListener _listener = (RepositorySaveListener)MethodDispatcher.getImplementation(_listener_manager);
}
