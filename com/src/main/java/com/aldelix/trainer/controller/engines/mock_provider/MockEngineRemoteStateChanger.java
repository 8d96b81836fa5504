/*
 * Drives mock engines through their life by running timed tasks on one scheduler thread. For each
 * launched engine it schedules a move from PENDING to RUNNING or to a failed state, and for
 * engines that start it schedules a later task that allows connections. beginShutdown cancels the
 * tasks still waiting for that engine and schedules its termination. Delays are drawn at random
 * from configurable ranges, and the simulated API call delay blocks the calling thread.
 */
package com.aldelix.trainer.controller.engines.mock_provider;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Simulates the async state changes engines make when invoking remote APIs -
 * How long to launch an engine, how long to shutdown, whether the engine fails
 * to start, and so on.
 *
 */
class MockEngineRemoteStateChanger {

    static class TimeRange {
        private final int _min;
        private final int _max;

        TimeRange(int min_value, int max_value, TimeUnit unit_for_min_max) {
            // Bounds are converted to milliseconds and cast to int.
            _min = (int)unit_for_min_max.toMillis(min_value);
            _max = (int)unit_for_min_max.toMillis(max_value);
        }

        int getTimeMs(Random randomizer) {
            // Both ends are included: for 20–45 seconds this is nextInt(25001) + 20000, so 20000
            // to 45000 ms; a max below min makes the bound zero or less, and nextInt throws.
            return randomizer.nextInt(1 + _max - _min) + _min;
        }
    }

    private double _failure_rate;
    private TimeRange _pending_time;
    private TimeRange _running_time;
    private TimeRange _shutdown_time;
    private TimeRange _start_engines_api;
    private final Random _randomizer = new Random();
    /**
     * Having one thread means every simulated state change for this account runs in turn, never in
     * parallel.
     */
    private final ScheduledExecutorService _scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Tasks are kept per engine so beginShutdown can cancel them.
     */
    private final Map<MockCloudEngineConfiguration, ScheduledFuture<?>> _pending_tasks =
            new ConcurrentHashMap<MockCloudEngineConfiguration, ScheduledFuture<?>>();
    private final Map<MockCloudEngineConfiguration, ScheduledFuture<?>> _connect_tasks =
            new ConcurrentHashMap<MockCloudEngineConfiguration, ScheduledFuture<?>>();
    
    public MockEngineRemoteStateChanger(MockCloudAccountConfiguration account_config) {
        // Defaults: 5% of starts fail, starts take 20–45 s, connection comes 10–30 s after
        // RUNNING, shutdown takes 5–25 s, and the launch API call takes 3–25 s.
        setFailureRate(0.05);
        setPendingTime(20, 45, TimeUnit.SECONDS);
        setRunningTime(10, 30, TimeUnit.SECONDS);
        setShutdownTime(5, 25, TimeUnit.SECONDS);
        setStartEngineApiCall(3, 25, TimeUnit.SECONDS);
    }

    public void setPendingTime(int min_pending, int max_pending, TimeUnit unit_for_min_max) {
        _pending_time = new TimeRange(min_pending, max_pending, unit_for_min_max);
    }

    public void setRunningTime(int min_running, int max_running, TimeUnit unit_for_min_max) {
        _running_time = new TimeRange(min_running, max_running, unit_for_min_max);
    }

    public void setShutdownTime(int min_shutdown, int max_shutdown, TimeUnit unit_for_min_max) {
        _shutdown_time = new TimeRange(min_shutdown, max_shutdown, unit_for_min_max);
    }

    public void setStartEngineApiCall(int min_api, int max_api, TimeUnit unit_for_min_max) {
        _start_engines_api = new TimeRange(min_api, max_api, unit_for_min_max);
    }

    /**
     * Sets an average rate of failure for tasks, as a fraction of 1.0, which
     * is interpreted for engines as a random chance that they will fail
     * instead of reaching the running state after the pending time.
     *
     * @param failure_rate Failure rate
     */
    public void setFailureRate(double failure_rate) {
        // Both ends are allowed, and NaN fails both comparisons, so it is rejected too.
        if (!(0.0 <= failure_rate && failure_rate <= 1.0)) {
            throw new IllegalArgumentException("Invalid failure rate: " + failure_rate);
        }
        _failure_rate = failure_rate;
    }

    public void scheduleRemoteStateChanges(final MockCloudEngineConfiguration engine) {
        int pending_ms = _pending_time.getTimeMs(_randomizer);
        // The outcome is decided now, not when the task runs; a rate of 1.0 fails every engine.
        final boolean isfail = _randomizer.nextDouble() <= _failure_rate;

        ScheduledFuture<?> pending_task = _scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                if (isfail) {
                    engine.setRemoteState(MockEngineState.SPLAT);
                } else {
                    engine.setRemoteState(MockEngineState.RUNNING);
                }
            }
        }, pending_ms, TimeUnit.MILLISECONDS);
        _pending_tasks.put(engine, pending_task);

        if (isfail) {
            // A failed engine gets no connect task, so connectToEngine keeps refusing it.
            return;
        }

        // Counted from scheduling time, so connecting comes after the pending change: e.g. 30000
        // ms pending plus 15000 ms running allows connection at 45000 ms.
        int allow_connect_delay_ms = pending_ms + _running_time.getTimeMs(_randomizer);

        ScheduledFuture<?> connect_task = _scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                engine.setAllowConnect(true);
            }
        }, allow_connect_delay_ms, TimeUnit.MILLISECONDS);
        _connect_tasks.put(engine, connect_task);
    }

    public void beginShutdown(final MockCloudEngineConfiguration engine) {
        int shutdown_time_ms = _shutdown_time.getTimeMs(_randomizer);
        ScheduledFuture<?> pending_task = _pending_tasks.remove(engine);
        if (pending_task != null) {
            // cancel(false) does not interrupt a task that is already running, so a state change
            // under way may still finish before TERMINATED is set.
            pending_task.cancel(false);
        }
        ScheduledFuture<?> connect_task = _connect_tasks.remove(engine);
        if (connect_task != null) {
            connect_task.cancel(false);
        }

        _scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                engine.setRemoteState(MockEngineState.TERMINATED);
            }
        }, shutdown_time_ms, TimeUnit.MILLISECONDS);
    }

    public void delayForStartEngineApiCall() throws InterruptedException {
        // Blocks the calling launcher thread, 3 to 25 seconds with the defaults, and passes on an
        // InterruptedException.
        Thread.sleep(_start_engines_api.getTimeMs(_randomizer));
    }
}
