/*
 * Connects a MetricSetMerger to its source sets so that new samples trigger a merge on the storage
 * service. activateListeners and destroyListeners add or remove this listener on every source set,
 * and each is guarded by an atomic flag so a repeated call does nothing. sampleAdded schedules the
 * listener only while no run is pending. run clears that flag before delegating to the superclass,
 * and runLocked calls mergeSamples after the superclass's runLocked.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.operation.LockedMetricEvent;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MergeListener extends LockedMetricEvent implements MetricSetListener
{
   public MergeListener(SaveSchedulingPriority priority, MetricSetMerger merger)
   {
      super(priority);

      // Rejected here because every later method uses the merger without a null check.
      if(merger == null)
      {
         throw new IllegalArgumentException();
      }

      this._merger = merger;
   }

   public void activateListeners()
   {
      if(this._activated.compareAndSet(false, true))
      {
         for(IMetricSet set : this._merger.getSourceSets())
         {
            set.addMetricSetListener(this);
         }
      }
   }

   void destroyListeners()
   {
      if(this._activated.compareAndSet(true, false))
      {
         for(IMetricSet set : this._merger.getSourceSets())
         {
            set.removeMetricSetListener(this);
         }
      }
   }

   public MetricSetMerger getMerger()
   {
      return this._merger;
   }

   @Override
   public void sampleAdded(IMetricSet set, ISample sample)
   {
      // Samples that arrive before the scheduled run starts all share that one run.
      if(this._merge_scheduled.compareAndSet(false, true))
      {
         MetricStorageService.schedule(this);
      }
   }

   @Override
   public void run()
   {
      // Cleared before merging, so a sample added while the merge is running schedules another
      // run.
      this._merge_scheduled.set(false);
      super.run();
   }

   @Override
   protected void runLocked()
   {
      super.runLocked();
      this._merger.mergeSamples();
   }

   IMetricSet removeSourceSet(MetricSetDefinition def)
   {
      // When the merger returns null, no listener is removed.
      IMetricSet set = this._merger.removeSourceSet(def);

      if(set != null)
      {
         set.removeMetricSetListener(this);
      }

      return set;
   }

   public static MergerHandler registerListeners(
      SaveSchedulingPriority priority,
      List<MetricSetMerger> mergers)
   {
      MergerHandler handler = new MergerHandler(priority, mergers);
      handler.activateListeners();
      return handler;
   }

   private final AtomicBoolean _merge_scheduled = new AtomicBoolean(false);
   private final AtomicBoolean _activated = new AtomicBoolean(false);
   private final MetricSetMerger _merger;
}
