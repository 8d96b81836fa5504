/*
 * Runs a periodic data-collection task on a background thread and starts or stops it depending on
 * whether any of its monitors needs background work. Threads come from a SimpleThreadFactory that
 * makes daemon threads in the given group at normal priority. The copy constructor clones the
 * original's factory and reuses its name, naming counter and interval. A shared naming counter
 * gives thread names distinct numeric suffixes.
 */
package com.dalvinia.monitoring;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.util.threads.PeriodicTask;
import com.dalvinia.util.threads.PeriodicTaskRunner;
import com.dalvinia.util.threads.SimpleThreadFactory;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

public class DataCollectionRunner<T extends PeriodicTask> extends PeriodicTaskRunner<T>
{
   public DataCollectionRunner( String name, 
         AtomicInteger naming_counter, 
         ThreadGroup thread_group, 
         T task,
         Collection<? extends SystemPerformanceMonitorImp> monitors )
   {
      super( createThreadFactory( thread_group ), task, task.getLock() );
      if ( monitors == null )
         throw new NullPointerException();
      _performance_monitors = monitors;
      _naming_counter = naming_counter;
      setName( name );
      // The interval starts from the system-wide default refresh interval, read when the runner is
      // constructed.
      getTask().setInterval( SystemProperties.getInstance().getDefaultPerformanceCounterRefreshInterval() );
   }

   public DataCollectionRunner( DataCollectionRunner<?> original, T task, Collection<? extends SystemPerformanceMonitorImp> monitors )
   {
      super( original.getThreadFactory().clone(), task, task.getLock() );
      if ( monitors == null )
         throw new NullPointerException();
      _performance_monitors = monitors;
      _naming_counter = original._naming_counter;
      setName( original.getName() );
      // The interval is read and set in the new task's clock units, so both tasks have the same
      // period.
      getTask().setInterval( original.getTask().getInterval( task._clock.units ), task._clock.units );
   }

   public void setPriority( int priority )
   {
      getThreadFactory().setPriority( priority );
      // Changing the factory affects only threads made later, so the thread that is already
      // running, if any, is updated directly.
      Thread active_thread = getActiveThread();
      if ( active_thread != null )
         active_thread.setPriority( priority );
   }

   /** Returns the true thread factory for this runner given the type information
    * not present for the base thread factory interface. */
   public SimpleThreadFactory getThreadFactory()
   {
      return (SimpleThreadFactory)_thread_factory;
   }

   public void updateRunningState()
   {
      synchronized ( getStartStopLock() )
      {
         // Holding the start-stop lock keeps another call from interleaving its start or stop with
         // this one. The loop ends at the first monitor that needs background work, and an empty
         // collection stops the runner.
         boolean need_running_thread = false;
         for ( SystemPerformanceMonitorImp monitor : _performance_monitors )
            if ( monitor.requiresBackgroundOperation() )
            {
               need_running_thread = true;
               break;
            }
         if ( need_running_thread )
            start();
         else
            stop();
      }
   }

   @Override
   public String createName()
   {
      String name = super.createName();
      // With a counter starting at 0, two successive names get the suffixes 1 and 2; without a
      // counter, the base name is used unchanged.
      if ( _naming_counter != null )
         name += _naming_counter.incrementAndGet();
      return name;
   }

   private static SimpleThreadFactory createThreadFactory( ThreadGroup thread_group )
   {
      SimpleThreadFactory thread_factory = new SimpleThreadFactory();
      thread_factory.setDaemon( Boolean.TRUE );
      thread_factory.setThreadGroup( thread_group );
      thread_factory.setPriority( Thread.NORM_PRIORITY );
      return thread_factory;
   }

   private final Collection<? extends SystemPerformanceMonitorImp> _performance_monitors;
   private final AtomicInteger _naming_counter;
}
