/*
 * Holds the four switches that decide which optional metrics LoadtestResultFactory adds to each
 * metric set. A plain instance collects everything except bandwidth-only mode. The default factory
 * copies three switches from the SystemProperties singleton and leaves bandwidth-only off. The
 * bandwidth-test factory turns bandwidth-only on and the other three off.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.net.http.HttpTransaction;

import java.io.Serializable;

public class MetricCollectionConfiguration implements Serializable, Cloneable
{
	
	public static MetricCollectionConfiguration createDefaultCollectionConfiguration()
	{
		SystemProperties system_properties = SystemProperties.getInstance();
		MetricCollectionConfiguration collection_configuration = new MetricCollectionConfiguration();
		// Bandwidth-only keeps its field default of false in this configuration.
		collection_configuration.setAllTransactionMetricsEnabled(system_properties.isTransactionMetricCollectionEnabled());
		collection_configuration.setStandardDeviationMetricsEnabled(system_properties.isStandardDeviationCollectionEnabled());
		collection_configuration.setDetailedPageDurationsEnabled(system_properties.isDetailedPageDurationCollectionEnabled());
		return collection_configuration;
	}
	
	public static MetricCollectionConfiguration createBandwidthTestCollectionConfiguration()
	{
		MetricCollectionConfiguration collection_configuration = new MetricCollectionConfiguration();
		// Bandwidth-only is set first, and then the three other switches are forced off, so this
		// configuration never depends on system properties.
		collection_configuration.setBandwidthMetricsOnly(true);
		collection_configuration.setAllTransactionMetricsEnabled(false);
		collection_configuration.setStandardDeviationMetricsEnabled(false);
		collection_configuration.setDetailedPageDurationsEnabled(false);
		return collection_configuration;
	}
	
	
	
	@Override
	public MetricCollectionConfiguration clone()
	{
		try
		{
			// All fields are primitive booleans, so the field copy made by Object.clone fully
			// separates the clone from this instance.
			return (MetricCollectionConfiguration)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			//should never happen
			throw new RuntimeException(e);
		}
	}



	/**
	 * The entry, page and transaction arguments are not consulted, so every transaction gets the
	 * same answer as isAllTransactionMetricsEnabled.
	 */
	public boolean isTransactionMetricsEnabled(LoadProfileEntry entry, WebPage page, HttpTransaction transaction)
	{
		return _collect_all_transactions;
	}

	public boolean isAllTransactionMetricsEnabled()
	{
		return _collect_all_transactions;
	}

	public void setAllTransactionMetricsEnabled(boolean collect_all_transactions)
	{
		_collect_all_transactions = collect_all_transactions;
	}
	
	public boolean isStandardDeviationMetricsEnabled()
	{
		return _collect_standard_deviations;
	}

	public void setStandardDeviationMetricsEnabled(boolean collect_standard_deviations)
	{
		_collect_standard_deviations = collect_standard_deviations;
	}
	
	public boolean isDetailedPageDurationsEnabled()
	{
		return _collect_detailed_page_durations;
	}

	public void setDetailedPageDurationsEnabled(boolean collect_detailed_page_durations)
	{
		_collect_detailed_page_durations = collect_detailed_page_durations;
	}
	
	public boolean isBandwidthMetricsOnly()
	{
		return _bandwidth_metrics_only;
	}

	public void setBandwidthMetricsOnly(boolean metrics_only)
	{
		_bandwidth_metrics_only = metrics_only;
	}



	/**
	 * These defaults apply to any instance built with the plain constructor: full collection, with
	 * bandwidth-only mode off.
	 */
	private boolean _collect_all_transactions = true;
	private boolean _collect_standard_deviations = true;
	private boolean _collect_detailed_page_durations = true;
	private boolean _bandwidth_metrics_only = false;
	
	private static final long serialVersionUID = 1630101509226195270L;
	
}
