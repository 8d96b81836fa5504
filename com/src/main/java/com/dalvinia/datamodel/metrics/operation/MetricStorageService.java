package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Manages metric sets. All metrics operations should go trough me to ensure consistency.
 * 
 * To use the class just queue up events by invoking {@link #schedule(MetricEvent)}
 * 
 * The system can be flush synchronously trough the {@link FlushEvent} which can be used
 * as a {@link Finishable}
 */
public final class MetricStorageService
{
	private MetricStorageService()
	{
		super();

		final SimpleThreadFactory factory = new SimpleThreadFactory();
		// Alternate work runs on one daemon thread at near-minimum priority so it never keeps the
		// JVM alive or outranks the event thread.
		factory.setPriority(Thread.MIN_PRIORITY+1);
		factory.setDaemon(true);
		_alternate_queue.setThreadFactory(factory);
		final Runnable engine = new Runnable() {
			public void run()
			{
				while (true)
					try
					{
						MetricEvent event = _events.take(); // blocks here
						SaveSchedulingPriority merged_priority = null;
						if (_debug_process_events)
							Debug.log.out("MetricStorageService - waking up to process " + (1 + _events.size()) + " waiting events");
						int completed = 0;
						int run = 0;
						// Drains every event that is ready before notifying listeners, so one
						// statisticsMerged call covers the whole batch.
						while (event != null)
						{
							try
							{
								run++;
								event.run();
								// The reported priority is the highest among events that
								// completed; events that threw do not count.
								if (merged_priority == null || event._priority.compareTo(merged_priority) > 0)
									merged_priority = event._priority;
								completed++;
								// An alternate task goes to the single-thread pool only after its
								// event succeeded; it is cleared so a rescheduled event does not
								// submit it twice.
								if (event._alternate != null)
									_alternate_queue.submit(event._alternate);
								event._alternate = null;
							}
							catch(final ThreadDeath death)
							{
								// ThreadDeath is rethrown so the engine thread can stop; any other
								// error is logged and the loop continues.
								throw death;
							}
							catch(final Throwable t)
							{
								Debug.log.out("MetricStorageService - error while dispatching storage event", t);
							}
							event = _events.poll();
						}
						if (_debug_process_events)
							Debug.log.out("MetricStorageService - completed " + completed + " events (of " + run + " attempted)");
						// Notify the listeners that statistics have been merged, passing the
						// highest priority among the events that ran in this batch.
						if (merged_priority != null)
							_listener_target.statisticsMerged(merged_priority);
					}
					catch(final InterruptedException e)
					{
						Debug.log.out("MetricStorageService - interrupted", e);
					}
			}
		};

		final Thread engine_thread = new Thread(ThreadUtils.getWpiUtilsGroup(), engine, "Metric Storage Service");
		engine_thread.setPriority(Thread.MIN_PRIORITY+1);
		engine_thread.setDaemon(true);
		engine_thread.start();
	}

 	void addEvent(final MetricEvent event)
	{
 		event.reprioritize();
		_events.put(event);
	}

 	public static FlushEvent getFlusher()
 	{
 		return new FlushEvent();
 	}
 	
	/**
	 * Forces schedule the execution of a flushing event and waits for it to complete.
	 */
	public void flush() throws InterruptedException
 	{
 		final FlushEvent event = getFlusher();
 		addEvent(event);
 		// Blocks with no timeout until the storage thread runs the flush, so it must not be called
 		// from that thread.
 		event.await();
 	}

	/**
	 * Adds an event to the {@link #getInstance()}
	 * @param event
	 */
	public static void schedule(final MetricEvent event)
	{
		getInstance().addEvent(event);
	}

	public static Object getModificationLock()
	{
		return getInstance().SAVE_LOCK;
	}

    public static MetricStorageService getInstance()
	{
		return INSTANCE;
	}

    public void addMergeListener(final StatisticMergeListener listener)
    {
    	_listener_manager.addTarget(listener);
    }

    public void removeMergeListener(final StatisticMergeListener listener)
    {
    	_listener_manager.removeTarget(listener);
    }

    public int eventsRemaining()
    {
    	return _events.size();
    }

    public int alternateEventsRemaining()
    {
    	return _alternate_queue.getQueue().size();
    }

    public void sendToAlternateQueue(Runnable r)
    {
    	_alternate_queue.execute(r);
    }

	public final Object SAVE_LOCK = new Object();

	final PriorityBlockingQueue<MetricEvent> _events = new PriorityBlockingQueue<MetricEvent>(300);
	private final MethodDispatcher _listener_manager = new ConcurrentMethodDispatcher(StatisticMergeListener.class);
	final StatisticMergeListener _listener_target = (StatisticMergeListener) MethodDispatcher.getImplementation(_listener_manager);
	/**
	 * One core thread, one maximum thread, and an unbounded queue: alternate tasks run one at a
	 * time in submission order.
	 */
	private final ThreadPoolExecutor _alternate_queue = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	public static boolean _debug_process_events = DebugProperties.getDebugState("MetricStorageService.processEvents");
	/**
	 * Declared last so that the fields it uses, including the debug flag read by the engine
	 * thread, are set before the constructor runs.
	 */
	private static final MetricStorageService INSTANCE = new MetricStorageService();
}
