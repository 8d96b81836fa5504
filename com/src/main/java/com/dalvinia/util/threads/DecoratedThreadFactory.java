/*
 * Wraps every Runnable with the RunnableDecorator before the parent ThreadFactory builds the
 * thread. The decorator's wrapper is therefore what each new thread runs, while all other thread
 * settings come from the parent. Both collaborators are required, and null throws
 * NullPointerException.
 */
package com.dalvinia.util.threads;

import java.util.concurrent.ThreadFactory;

public class DecoratedThreadFactory implements ThreadFactory
{
    public DecoratedThreadFactory(ThreadFactory parent, RunnableDecorator decorator)
    {
        if (parent == null)
            throw new NullPointerException("parent");

        _parent_factory = parent;

        if (decorator == null)
            throw new NullPointerException("decorator");

        _decorator = decorator;
    }

    @Override
    public Thread newThread(Runnable task)
    {
        return _parent_factory.newThread(_decorator.decorate(task));
    }

    private final ThreadFactory _parent_factory;
    private final RunnableDecorator _decorator;
}
