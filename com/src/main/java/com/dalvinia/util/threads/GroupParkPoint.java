/*
 * One-shot gate: park blocks until releaseAll opens it, after which park returns at once and the
 * gate stays open.
 */
package com.dalvinia.util.threads;

public class GroupParkPoint
{
    public synchronized void park() throws InterruptedException
    {
        while (_parked)
            wait();
    }

    public synchronized void releaseAll()
    {
        _parked = false;
        notifyAll();
    }

    private boolean _parked = true;
}
