/*
 * Adapts a LoadProfile to the data collection settings interface. The error limits and the sample
 * period are read and written directly on the profile. The two metric switches go through the
 * MetricCollectionConfiguration taken from the profile in the constructor, and each switch setter
 * then hands that object back to the profile through metricsChanged.
 */
package com.dalvinia.datamodel.metrics.loadtest.settings;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.datamodel.metrics.loadtest.MetricCollectionConfiguration;
import com.dalvinia.util.Duration;

public class ProfileDataCollectionConfigurationAdapter implements DataCollectionConfiguration
{
   public ProfileDataCollectionConfigurationAdapter(LoadProfile profile)
   {
      this._profile = profile;
      // Fetched once and reused by every switch accessor for the life of the adapter.
      this._metrics = profile.getMetricCollectionConfig();
   }

   public int getErrorDescriptionRecordingLimit()
   {
      return this._profile.getMaxRecordedErrors();
   }

   /**
    * Limits and the period are set on the profile itself, so these setters need no write-back
    * step.
    */
   public void setErrorDescriptionRecordingLimit(int limit)
   {
      this._profile.setMax_recorded_errors(limit);
   }

   public int getErrorPageRecordingLimit()
   {
      return this._profile.getMaxRecordedErrorPages();
   }

   public void setErrorPageRecordingLimit(int limit)
   {
      this._profile.setMax_recorded_error_pages(limit);
   }

   public boolean isAllTransactionMetricsEnabled()
   {
      return this._metrics.isAllTransactionMetricsEnabled();
   }

   public void setAllTransactionMetricsEnabled(boolean enabled)
   {
      this._metrics.setAllTransactionMetricsEnabled(enabled);
      this.metricsChanged();
   }

   public boolean isDetailedPageDurationsEnabled()
   {
      return this._metrics.isDetailedPageDurationsEnabled();
   }

   public void setDetailedPageDurationsEnabled(boolean enabled)
   {
      this._metrics.setDetailedPageDurationsEnabled(enabled);
      this.metricsChanged();
   }

   public Duration getSampleCollectionPeriod()
   {
      return this._profile.getSamplePeriodDuration();
   }

   public void setSampleCollectionPeriod(Duration duration)
   {
      this._profile.setSamplePeriod(duration);
   }

   /**
    * Public so a caller that edits the object returned by getMetrics can store those edits in the
    * profile as well.
    */
   public void metricsChanged()
   {
      this._profile.setMetricCollectionConfig(this._metrics);
   }

   public MetricCollectionConfiguration getMetrics()
   {
      return this._metrics;
   }

   private final LoadProfile _profile;
   private final MetricCollectionConfiguration _metrics;
}
