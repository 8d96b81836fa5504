/*
 * Declares paired accessors for load-test data collection settings: switches for all transaction
 * metrics and for detailed page durations, limits on recorded error pages and error descriptions,
 * and a sample collection period.
 */
package com.dalvinia.datamodel.metrics.loadtest.settings;

import com.dalvinia.util.Duration;

public interface DataCollectionConfiguration
{
   public boolean isAllTransactionMetricsEnabled();
   public void setAllTransactionMetricsEnabled(boolean enabled);

   public boolean isDetailedPageDurationsEnabled();
   public void setDetailedPageDurationsEnabled(boolean enabled);

   public int getErrorPageRecordingLimit();
   public void setErrorPageRecordingLimit(int limit);

   public int getErrorDescriptionRecordingLimit();
   public void setErrorDescriptionRecordingLimit(int limit);

   public Duration getSampleCollectionPeriod();
   public void setSampleCollectionPeriod(Duration time);
}
