/*
 * Overrides the listed MethodDispatcher methods to call the parent while holding this object's
 * lock. Registering or removing targets, toggling dispatch and invoking all run under one monitor,
 * so they never overlap.
 */
package com.dalvinia.util;

import java.lang.reflect.Method;

/**
 * A SynchronizedMethodDispatcher is a MethodDispatcher that is thread safe for the listener management methods.
 */
public class SynchronizedMethodDispatcher<T> extends MethodDispatcher<T>
{
    public SynchronizedMethodDispatcher(Class<?> implemented_interface)
    {
        super(implemented_interface);
    }

    public synchronized void addTarget(Object object_instance)
    {
        super.addTarget(object_instance);
    }

    public synchronized void removeTarget(Object object_instance)
    {
        super.removeTarget(object_instance);
    }

    public synchronized boolean hasTargets()
    {
        return super.hasTargets();
    }

    /**
     * The dispatch also holds the lock, so no target can be added or removed while invoke runs,
     * and concurrent calls wait for one another.
     */
    public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        return super.invoke(proxy, method, args);
    }

    public synchronized void setDispatchingEnabled(boolean enabled)
    {
        super.setDispatchingEnabled(enabled);
    }

    public synchronized boolean isDispatchingEnabled()
    {
        return super.isDispatchingEnabled();
    }
}
