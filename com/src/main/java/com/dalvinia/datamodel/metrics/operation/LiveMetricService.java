/*
 * Holds one active live service in a static field, guarded by the storage service's modification
 * lock, and lets listeners subscribe to live metric sets by id. A set is created from the test's
 * definition the first time someone subscribes to it. activate and reset replace the active
 * service and deactivate the old one, and getActiveInstance falls back to a new
 * ConfigurableLiveService when none is set.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.util.Duration;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Manages live test data that users are monitoring in real time.
 */
public abstract class LiveMetricService
{
	LiveMetricService()
	{
	}

	public abstract LoadtestResult getTest();
	public abstract MetricSetMap getLiveSetMap();

	public Duration getSamplePeriod()
	{
		return SystemProperties.getInstance().getTestStatsSamplePeriod();
	}
	
	/**
	 * Adds the listener to the live set, creating the set from the test definition if needed.
	 */
	public void subscribeTo(final int set_id, final MetricSetListener listener)
	{
		// Holding the modification lock keeps set creation and listener changes from overlapping
		// with locked storage events that use the same lock.
		synchronized (MetricStorageService.getModificationLock())
		{
			final MetricSetMap live_set_map = getLiveSetMap();
			final IMetricSet existing = live_set_map.getSet(set_id);
			if (existing != null)
				existing.addMetricSetListener(listener);
			else
			{
				final MetricSetDefinition definition = getTest().getDefinition().findDefinition(set_id);
				// An id that is missing from the test definition is rejected rather than creating
				// a set with no definition.
				if (definition == null)
					throw new IllegalArgumentException("No definition for set " + set_id);
				final IMetricSet set = new MetricSet(definition);
				live_set_map.putSet(set_id, set);
				set.addMetricSetListener(listener);
			}
		}
	}

	public void unsubscribeFrom(final int set_id, final MetricSetListener listener)
	{
		synchronized (MetricStorageService.getModificationLock())
		{
			final MetricSetMap live_set_map = getLiveSetMap();
			final IMetricSet existing = live_set_map.getSet(set_id);
			if (existing != null)
				existing.removeMetricSetListener(listener);
		}
	}

	/**
	 * Return true if the set has any listeners.
	 */
	protected boolean isSubscribedTo(final IMetricSet set)
	{
		return 	set.hasListeners();
	}

	/**
	 * IDs subscribed to.
	 */
	public Collection<Integer> getSubscribedSetIds()
	{
		final Collection<Integer> ids = new LinkedList<Integer>();
		synchronized (MetricStorageService.getModificationLock())
		{
			final MetricSetMap live_set_map = getLiveSetMap();
			// Ids are checked from the highest down to 0, so the list comes out in descending
			// order, and null slots are skipped.
			for (int id = live_set_map.getNumberOfSets() - 1; id >= 0; id--)
			{
				final IMetricSet set = live_set_map.getSet(id);
				if (set != null && isSubscribedTo(set))
					ids.add(id);
			}
		}
		return ids;
	}

	public void activate()
	{
		setService(this);
	}

	private static LiveMetricService _active_service = null;
	public static LiveMetricService getActiveInstance()
	{
		synchronized (MetricStorageService.getModificationLock())
		{
			// After reset, the next call creates a fresh ConfigurableLiveService and makes it
			// active.
			if (_active_service == null)
				_active_service = new ConfigurableLiveService();
			return _active_service;
		}
	}
	
	public static void reset()
	{
		setService(null);
	}

	private static void setService(final LiveMetricService service)
	{
		synchronized (MetricStorageService.getModificationLock())
		{
			// Setting the service that is already active does nothing, so it is not deactivated.
			if (_active_service == service)
				return;
			if (_active_service != null)
				_active_service.deactivate();
			_active_service = service;
		}
	}

	/**
	 * Hook called when another service replaces this one or when reset runs; it does nothing by
	 * default.
	 */
	protected void deactivate()
	{
	}
}
