/*
 * Feeds live samples from an item's first metric set into one XYSeries of a LineChart. sampleAdded
 * queues each sample and schedules this event with MetricStorageService at UI chart update
 * priority only while no update is pending. run sets up a Runnable that drains the queue under the
 * chart's modification lock. The constructor registers the listener and destroy removes it, so
 * destroy must be called to stop updates.
 */
package com.dalvinia.chart;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.operation.MetricEvent;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jfree.data.xy.XYSeries;

class DataUpdater extends MetricEvent implements MetricSetListener
{
	public DataUpdater(LineChart chart, XYSeries series, ChartItemDescriptor item)
	{
		super(SaveSchedulingPriority.UI_CHART_UPDATE);
		
		_chart = chart;
		_series = series;
		_item = item;
		_item._set.get(0).addMetricSetListener(this);
	}
	
	public void destroy()
	{
		_item._set.get(0).removeMetricSetListener(this);
	}
	
	/**
	 * Only assigns the inherited _alternate field; the draining happens when that Runnable runs.
	 */
	public void run()
	{
		_alternate = new Runnable()
		{
			public void run()
			{
				synchronized(_chart.getModificationLock())				
				{
					// The flag is cleared before draining, so a sample that arrives meanwhile
					// schedules a fresh update rather than being missed.
					_update_scheduled.set(false);
					
					ISample sample = _pending_samples.poll();
					
					while(sample != null)
					{
						ISample next_sample = _pending_samples.poll();
						// The last argument is true only for the final sample of this batch.
						LineChart.addSampleToChartSeries(_chart, sample, _item, _series, next_sample == null);
						sample = next_sample;
					}
				}
			}
		};
	}
	
	public void sampleAdded(IMetricSet set, ISample sample)
	{
		_pending_samples.add(sample);
		
		// compareAndSet lets only the first sample after a drain schedule work, so a burst of
		// samples leads to one scheduled update.
		if(_update_scheduled.compareAndSet(false, true))
		{
			MetricStorageService.schedule(this);
		}
	}
	
	private LineChart _chart;
	private XYSeries _series;
	private ChartItemDescriptor _item;
	private final Queue<ISample> _pending_samples = new ConcurrentLinkedQueue<ISample>();
	private final AtomicBoolean _update_scheduled = new AtomicBoolean(false);
}
