/*
 * Collects test samples from one playback engine on its own thread, with deep-save priority. It
 * first starts the engine, then runs the base collection loop. That loop gets samples from the
 * engine's blocking wait for the next test samples and files them under the current test's metric
 * set map. When the engine signals the end of its sample list, the engine's diagnostic log is
 * attached to the active engine definition. If the load test is still running at that point, the
 * playback manager is told to kill the engine.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.vm.OOMMonitor;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

class TestDataCollector extends DataCollector
{
   public TestDataCollector(final EngineMonitor monitor, final EngineTestManager test_manager, final ThreadFactory thread_factory)
   {
      super(monitor, thread_factory, SaveSchedulingPriority.DEEP_SAVE);
      _test_manager = test_manager;

      // The start call is wrapped in a FutureTask, so a failure (including the rethrown
      // OutOfMemoryError) is stored in the task rather than thrown out of run(). Collection then
      // begins anyway.
      _startup_task = new FutureTask<Void>(new Callable<Void>()
      {
         @Override
         public Void call() throws Exception
         {
            try
            {
               _monitor.getEngine().start();
            }
            catch( OutOfMemoryError e )
            {
               // The OOM monitor is told before rethrowing, because otherwise the error would only
               // be kept inside the task until someone calls get().
               OOMMonitor.notifyOOM(e);
               throw e;
            }
            return(null);
         }
      });
   }

   /********************************************************************************************************/
   //  Thread overrides
   /********************************************************************************************************/

   @Override
   public void run()
   {
      // the engine is started on this collector's own thread before collection begins
      _startup_task.run();
      super.run();
   }

   /********************************************************************************************************/
   //  Base class overrides
   /********************************************************************************************************/

   @Override
   protected List<EngineSampleList> gatherSamplesFromEngine(iPlaybackEngine engine) throws InterruptedException, RemoteException
   {
      return(engine.waitForNextTestSamples());
   }

   @Override
   protected MetricSetMap getActiveMap( LiveMetricService service )
   {
      return(service.getTest().getMetricSetMap());
   }

   @Override
   protected void handleSampleCollectionError( final Throwable t, LiveMetricService service, long time)
   {
      super.handleSampleCollectionError(t, service, time);
      if( _test_manager._thread_controller.isStopped() )
      {
         // a stop was requested: end collection on this side
         stopIfActive();
      }
   }

   private void collectEngineLogs() throws IOException, NotBoundException
   {
      EngineMetricSetDefinition engine_def = _monitor.getActiveEngineDefinitions();
      if ( engine_def == null )
         return;

      iPlaybackEngine engine = _monitor.getEngine();
      // The size of the capture is bounded by the engine log size limit from the system
      // properties. A null block leaves the definition's log file unchanged and the engine log is
      // not reset.
      DataBlock log = engine.collectDiagnosticLog(SystemProperties.getInstance().getEngineLogSizeCaptureLimit());
      if ( log == null )
         return;
      engine_def.setLogFile(log);
      // The engine log is reset with the block's input length, and only after the block has been
      // stored on the definition.
      engine.resetDiagnosticLog(log.getInputLength());
   }

   @Override
   protected void handleEndOfSampleList() throws IOException, NotBoundException
   {
      super.handleEndOfSampleList();

      // Logs are collected after the base end-of-list handling. If this step throws, the stop and
      // kill check below is skipped.
      collectEngineLogs();

      if( _debug_process_sample_list )
         Debug.log.out(Thread.currentThread().getName() + " received end of sample list cache, terminating");

      // A kill is raised only when this call actually stopped the collector and the controller
      // status is RUNNING; if the last service is null, the kill is reported with a null test name.
      if( stopIfActive() && LoadtestController.getInstance().getStatus() == LoadtestController.RUNNING )
      {
         // the engine ended its samples while the load test is still going: report a premature termination
         LiveMetricService service = _last_test_collection_service;
         String test_name = null;
         if( service != null )
            test_name = service.getTest().getName();
         _test_manager.getPlaybackManager().kill( _monitor, new Exception("Premature engine test termination"), null, test_name, System.currentTimeMillis() );
      }
   }

   /********************************************************************************************************/
   //  Attributes
   /********************************************************************************************************/

   private final EngineTestManager _test_manager;

   /**
    * Package-visible. A get() on it blocks until run() has executed the start call, and it
    * rethrows a start failure wrapped in an ExecutionException.
    */
   final FutureTask<?> _startup_task;
}
