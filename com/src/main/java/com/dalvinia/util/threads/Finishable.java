/*
 * Something that can be ended within a bounded wait; finish reports whether it ended in time.
 */
package com.dalvinia.util.threads;

import java.util.concurrent.TimeUnit;

public interface Finishable
{
    boolean finish(long wait_time, TimeUnit timeUnit) throws InterruptedException;
}
