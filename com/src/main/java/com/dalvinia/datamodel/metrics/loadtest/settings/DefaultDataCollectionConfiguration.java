/*
 * Implements the data collection settings by forwarding each getter and setter to the
 * SystemProperties instance returned by getInstance, so this object stores no setting values of
 * its own.
 */
package com.dalvinia.datamodel.metrics.loadtest.settings;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.util.Duration;

public class DefaultDataCollectionConfiguration implements DataCollectionConfiguration
{
   /**
    * The description limit is kept in the property called error recording limit, and the page
    * limit below is kept in the error page limit.
    */
   public int getErrorDescriptionRecordingLimit()
   {
      return this._sysprops.getErrorRecordingLimit();
   }

   public void setErrorDescriptionRecordingLimit(int limit)
   {
      this._sysprops.setErrorRecordingLimit(limit);
   }

   public int getErrorPageRecordingLimit()
   {
      return this._sysprops.getErrorPageLimit();
   }

   public void setErrorPageRecordingLimit(int limit)
   {
      this._sysprops.setErrorPageLimit(limit);
   }

   public boolean isAllTransactionMetricsEnabled()
   {
      return this._sysprops.isTransactionMetricCollectionEnabled();
   }

   public void setAllTransactionMetricsEnabled(boolean enabled)
   {
      this._sysprops.setTransactionMetricCollectionEnabled(enabled);
   }

   public boolean isDetailedPageDurationsEnabled()
   {
      return this._sysprops.isDetailedPageDurationCollectionEnabled();
   }

   public void setDetailedPageDurationsEnabled(boolean enabled)
   {
      this._sysprops.setDetailedPageDurationCollectionEnabled(enabled);
   }

   public Duration getSampleCollectionPeriod()
   {
      return this._sysprops.getDefaultSamplePeriodDuration();
   }

   public void setSampleCollectionPeriod(Duration duration)
   {
      this._sysprops.setDefaultSamplePeriodDuration(duration);
   }

   /**
    * Obtained once at construction; every accessor reads and writes this one instance, so a value
    * set here is read back from it.
    */
   private final SystemProperties _sysprops = SystemProperties.getInstance();
}
