package com.dalvinia.util.threads;

/**
 * Apply a wrapping runnable around another.
 *
 * Instances can be passed to classes like {@link DecoratedThreadFactory} to permit them to affect the
 * behavior of generated threads.
 */
public interface RunnableDecorator
{
    /**
     * Wrap a Runnable with another and return the new Runnable.
     *
     * @param base  the original Runnable
     * @return the wrapping Runnable
     */
    public Runnable decorate(Runnable base);
}
