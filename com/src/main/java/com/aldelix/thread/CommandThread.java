/*
 * Runs commands on one daemon worker thread. sendCommand pushes a command and wakes the worker.
 * run loops on getCommand, which blocks until a command arrives or the stop flag is set, and calls
 * prepare, execute and finish on each command. The queue is a stack, so the most recently sent
 * command runs first. The stop and abort flags are guarded by the thread object's lock. Listeners
 * get STARTING events from start, STOPPING events from interrupt and when run ends, and ERROR
 * events when a command throws.
 */
package com.aldelix.thread;

import com.aldelix.process.ProcessEvent;
import com.aldelix.util.Debug;
import com.dalvinia.util.threads.ThreadUtils;

import java.util.Stack;

public class CommandThread extends com.aldelix.process.Process
implements Runnable
{
	public CommandThread()
	{
		this.thr = new Thread(ThreadUtils.getWpiUtilsGroup(), this);
        thr.setDaemon(true);
		thr.setPriority(Thread.NORM_PRIORITY);
		// Each instance takes the next number from the shared counter, giving names such as
		// "CommandThread 1" and then "CommandThread 2".
		setName("CommandThread " + cmd_thr_id++);
	}

	public void interrupt()
	{
		// Listeners first get STOPPING at 0 here, and then STOPPING at 100 when run leaves its
		// loop.
		notify(new ProcessEvent(this, ProcessEvent.STOPPING, 0));
		thr.interrupt();
	}
	public String toString()
	{
        if (thr == null) return super.toString();
		return thr.toString();
	}
	public boolean interrupted()
	{
		// Thread.interrupted tests and clears the flag of the calling thread, which is not
		// necessarily the worker.
		return Thread.interrupted();
	}
	public void sendCommand(iThreadCommand cmd)
	{
		synchronized(stackCommandQueue)
        {
			stackCommandQueue.push(cmd);
			// Wakes the worker if it is blocked in getCommand's wait.
			stackCommandQueue.notify();
        }
	}	   
	
	public int getNumCommands()
	{
		synchronized(stackCommandQueue)
        {
			return stackCommandQueue.size();
        }
	}

	public iThreadCommand getCommand()
		throws InterruptedException
	{
		synchronized(stackCommandQueue)
		{
			// The loop re-checks after every wakeup, so it returns only when a command is queued
			// or a stop has been requested.
			while (stackCommandQueue.isEmpty() && !getStop())
			{
				stackCommandQueue.wait();
			}
			// Stop takes priority, so commands still in the stack are left unrun.
			if (getStop())
				return null;
			// Pop takes the newest entry: if A and then B are sent while the worker is busy, B
			// runs before A.
			return (iThreadCommand) stackCommandQueue.pop();
		}
	}

	public void setPriority(int priority)
	{
		synchronized(thr)
		{
			if(thr != null)
				thr.setPriority(priority);
		}
	}

	public synchronized void stop()
	{
		setStop(true);
		// The flag must be set before the interrupt. The wait then throws, run continues its loop,
		// sees the stop and exits.
		abort();
		interrupt();
	}

	public synchronized void abort()
	{
		setAbort(true);
	}

	public synchronized void start()
	{
	    notify(new ProcessEvent(this, ProcessEvent.STARTING, 0));
		// Clears a stop left by an earlier run, or the new worker's loop would exit at once.
		setStop(false);
		// A Java thread can be started only once, so a finished worker is replaced by a new thread
		// that keeps the old name and priority.
		if(thr == null || thr.getState() == Thread.State.TERMINATED) {
		    Thread old = thr;
		    thr = new Thread(ThreadUtils.getWpiUtilsGroup(), this);
		    if (old != null) {
		        thr.setName(old.getName());
		        thr.setPriority(old.getPriority());
		    }
        }
        thr.setDaemon(true);
		thr.start();
		notify(new ProcessEvent(this, ProcessEvent.STARTING, 100));
	}

    public void run()
    {
        while(!getStop()) {
            iThreadCommand cmd = null;

            try {
                // The abort flag is cleared before each command, so an abort affects only the
                // command that is running.
                setAbort(false);
                cmd = getCommand();
                if (cmd != null) {
                    cmd.prepare(this);
                    cmd.execute(this);
                    cmd.finish(this);
                }
            } catch (InterruptedException e) {
                continue;
            } catch (Exception e) {
                Debug.log.out("Error executing command " + cmd, e);
                ProcessEvent pe = new ProcessEvent(this, ProcessEvent.ERROR, 100);
                pe.setMessage(e.getMessage());
                notify(pe);
            }
        }

        notify(new ProcessEvent(this, ProcessEvent.STOPPING, 100));
    }

    protected boolean getStop()
    {
        synchronized(thr)
        {
            return _bStop;
        }
    }
 
    protected void setStop(boolean bStop)
    {
        synchronized(thr)
        {
           _bStop = bStop;
        }
    }
 
    protected void setAbort(boolean aborted)
    {
        synchronized(thr)
        {
           _bAbort = aborted;
        }
    }

    public void setName(String name)
    {
        thr.setName(name);
    }

    protected boolean getAbort()
    {
        synchronized(thr)
        {
            return _bAbort;
        }
    }

    protected Thread thr = null;
	private boolean _bStop = false;
	private boolean _bAbort = false;
	private Stack stackCommandQueue = new Stack();
    private static volatile int cmd_thr_id = 1;
}
