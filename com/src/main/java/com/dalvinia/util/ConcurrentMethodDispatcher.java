package com.dalvinia.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A MethodDispatcher whose listeners can be added, removed and called from any threads at once
 * without locking: each dispatch calls the listeners registered when it started.  Unlike
 * SynchronizedMethodDispatcher no lock is held while listeners run, so a listener that blocks
 * cannot deadlock other users of the dispatcher.
 */
public class ConcurrentMethodDispatcher<T> extends MethodDispatcher<T>
{
	public ConcurrentMethodDispatcher(Class<?> implemented_interface)
	{
		// Each add or remove copies the list, and each iteration walks a snapshot. This suits
		// listener lists that change rarely and are dispatched often.
		super(implemented_interface, new CopyOnWriteArrayList<Object>());
	}
}
