/*
 * Provides a live metric service backed by its own LoadtestResult, named as live test data and
 * started when built, whose metric set map serves as the live set map. The static lookups return
 * the active service if it is of this type, or else build one and, when asked, make it active.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;

public final class ConfigurableLiveService extends LiveMetricService
{
	ConfigurableLiveService()
	{
		this._test = new LoadtestResult(new LoadtestResultDefinition(), null, null);
		_test.setName("Live test data");
		_test.setStartTime(System.currentTimeMillis());

		// The window holds at least 100 samples: a configured 40 gives 100, a configured 250 gives
		// 250.
		getLiveSetMap().setSampleWindowSize(Math.max(100, SystemProperties.getInstance().getLiveChartSamples()));
	}

	@Override
	public MetricSetMap getLiveSetMap()
	{
		return _test.getMetricSetMap();
	}

	@Override
	public LoadtestResult getTest()
	{
		return _test;
	}

	private final LoadtestResult _test;

	private static ConfigurableLiveService lookupInstance(final boolean activate)
	{
		synchronized (MetricStorageService.getModificationLock())
        {
	        final LiveMetricService existing = LiveMetricService.getActiveInstance();
	        // If no service is active, getActiveInstance creates and stores a service of this
	        // type, so that one is returned; the nested lock is reentrant.
	        if (LiveMetricService.getActiveInstance() instanceof ConfigurableLiveService)
	        	return (ConfigurableLiveService) existing;
			final ConfigurableLiveService service = new ConfigurableLiveService();
			if (activate)
				service.activate();
	        return service;
        }
	}

	public static ConfigurableLiveService activateInstance()
	{
		return lookupInstance(true);
	}

	public static ConfigurableLiveService createConfigurableService()
	{
		return lookupInstance(false);
	}
}
