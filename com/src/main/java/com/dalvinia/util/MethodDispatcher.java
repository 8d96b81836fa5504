package com.dalvinia.util;

import com.aldelix.util.Debug;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Broadcasts calls of a listener interface to any number of listeners.  getImplementation returns
 * an object implementing the interface; each call made on it is made, with the same arguments, on
 * every listener added with addTarget, in the order they were added.
 * <p>
 * A listener that throws does not stop the others: the exception is logged, unless
 * setRethrowExceptions(true) was called, in which case the dispatch stops and the exception reaches
 * the caller.  Listeners may add or remove listeners while being called; that takes effect from
 * the next call.
 * <p>
 * This class is not thread safe; see SynchronizedMethodDispatcher and ConcurrentMethodDispatcher.
 */
public class MethodDispatcher<T>
	implements InvocationHandler, ListenerManager<T>
{
	public MethodDispatcher(Class<?> implemented_interface)
	{
		this(implemented_interface, new ArrayList<Object>());
	}
	
	/**
	 * @param targets the list that holds the listeners; subclasses pass one with the thread safety
	 * they need
	 */
	protected MethodDispatcher(Class<?> implemented_interface, List<Object> targets)
	{
		_interface = implemented_interface;
		_targets = targets;
		// Created after _targets is set, since every call on the proxy reads the list. The
		// interface's own class loader is used so the proxy can implement it.
		_implementation = Proxy.newProxyInstance(implemented_interface.getClassLoader(),
												 new Class<?>[] { implemented_interface },
												 this);
	}
	
	/**
	 * The object to call to reach every listener of the dispatcher.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getImplementation(MethodDispatcher dispatcher)
	{
		// Unchecked: if T does not match the dispatcher's interface, the ClassCastException
		// appears where the result is assigned.
		return (T) dispatcher._implementation;
	}
	
	/**
	 * Adds a listener implementing the dispatcher's interface.  A listener added twice is called
	 * twice.
	 */
	public void addTarget(Object object_instance)
	{
		// The type is not checked here. A target lacking the interface makes method.invoke throw
		// IllegalArgumentException during dispatch, which is not caught and reaches the caller.
		_targets.add(object_instance);
	}
	
	/**
	 * Removes one registration of the listener; does nothing if it was not added.
	 */
	public void removeTarget(Object object_instance)
	{
		// Removes the first entry equal to the object.
		_targets.remove(object_instance);
	}
	
	public boolean hasTargets()
	{
		return !_targets.isEmpty();
	}
	
	@Override
	public void addListener(T listener)
	{
		addTarget(listener);
	}
	
	@Override
	public void removeListener(T listener)
	{
		removeTarget(listener);
	}
	
	/**
	 * While disabled, calls on the implementation reach no listener.
	 */
	public void setDispatchingEnabled(boolean enabled)
	{
		_dispatching_enabled = enabled;
	}
	
	public boolean isDispatchingEnabled()
	{
		return _dispatching_enabled;
	}
	
	/**
	 * With true, the first exception thrown by a listener stops the dispatch and is thrown to the
	 * caller; with false (the default) it is logged and the other listeners are still called.
	 */
	public void setRethrowExceptions(boolean rethrow)
	{
		_rethrow_exceptions = rethrow;
	}
	
	/**
	 * Makes the call on every listener.  Returns the result of the last listener, or for a method
	 * with a primitive result and no listener, that type's zero.  The Object methods equals,
	 * hashCode and toString are answered by the implementation object itself.
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
		throws Throwable
	{
		// The proxy passes equals, hashCode and toString here too. Sending them to listeners would
		// answer them with whatever the last listener returned.
		if (method.getDeclaringClass() == Object.class)
			return invokeObjectMethod(proxy, method, args);
		
		Object result = null;
		
		if (_dispatching_enabled)
		{
			// A snapshot, so listeners added or removed during the dispatch do not disturb it.
			Object[] targets = _targets.toArray();
			
			for (Object target : targets)
			{
				try
				{
					// args is null for methods without parameters, which Method.invoke accepts.
					result = method.invoke(target, args);
				}
				catch (InvocationTargetException e)
				{
					if (_rethrow_exceptions)
						throw e.getCause();
					Debug.log.out("MethodDispatcher - listener " + target + " failed in " + method.getName(), e.getCause());
				}
			}
		}
		
		// A null result cannot be unboxed into a primitive return, so the proxy would throw. This
		// covers no listeners, dispatching disabled, or every listener failing. If only the last
		// listener failed, an earlier listener's result is returned.
		if (result == null && method.getReturnType().isPrimitive())
			result = zeroOf(method.getReturnType());
		return result;
	}
	
	private Object invokeObjectMethod(Object proxy, Method method, Object[] args)
	{
		String name = method.getName();
		
		if (name.equals("equals"))
			return Boolean.valueOf(proxy == args[0]);
		if (name.equals("hashCode"))
			return Integer.valueOf(System.identityHashCode(proxy));
		return "MethodDispatcher(" + _interface.getName() + ")";
	}
	
	private static Object zeroOf(Class<?> type)
	{
		if (type == boolean.class)
			return Boolean.FALSE;
		if (type == char.class)
			return Character.valueOf('\0');
		if (type == byte.class)
			return Byte.valueOf((byte) 0);
		if (type == short.class)
			return Short.valueOf((short) 0);
		if (type == int.class)
			return Integer.valueOf(0);
		if (type == long.class)
			return Long.valueOf(0);
		if (type == float.class)
			return Float.valueOf(0);
		if (type == double.class)
			return Double.valueOf(0);
		// void
		return null;
	}
	
	private final Class<?> _interface;
	private final List<Object> _targets;
	private final Object _implementation;
	/**
	 * volatile so flag changes made on one thread are seen by threads dispatching on another.
	 */
	private volatile boolean _dispatching_enabled = true;
	private volatile boolean _rethrow_exceptions = false;
}
