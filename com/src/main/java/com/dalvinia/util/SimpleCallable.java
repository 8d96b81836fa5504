package com.dalvinia.util;

import java.util.concurrent.Callable;

/**
 * Lets lambdas and anonymous classes return a value without declaring checked exceptions.
 */
public interface SimpleCallable<V> extends Callable<V>
{
    /**
     * Computes a result.
     */
    public V call(); // override - no checked exceptions
}
