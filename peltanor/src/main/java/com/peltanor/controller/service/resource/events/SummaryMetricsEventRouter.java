/*
 * Pushes summary metric samples of a running load test to every event subscription. On
 * construction it registers for controller status changes. When a test starts running it
 * subscribes to live metric set 2, and it forwards each new sample to all current subscriptions. A
 * newly added listener gets only the latest sample of the current test.
 */
package com.peltanor.controller.service.resource.events;

import com.aldelix.trainer.controller.LoadtestController;
import com.peltanor.controller.ControllerStatusChangeListener;
import com.peltanor.controller.HeadlessController;
import com.peltanor.controller.client.ControllerState;
import com.peltanor.controller.client.ControllerStatus;
import com.peltanor.controller.service.resource.MetricsService;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;

/**
 * Sends summary metrics samples of the running load test to subscribers.
 *
 */
public class SummaryMetricsEventRouter implements ControllerStatusChangeListener, MetricSetListener, EventRouter{
	
	public SummaryMetricsEventRouter(SubscriptionManager manager){
		_manager = manager;
		HeadlessController.getInstance().getStatusContainer().addControllerStatusChangeListener(this);
	}
	
	@Override
	public void newListener(EventSubscription subscription) {
		// send just the latest summary sample of the running test
		if (HeadlessController.getInstance().getStatus().getState().equals(ControllerState.RUNNING_TEST)){
			LoadtestResult result = LoadtestController.getInstance().getTestResult();
			
			if (result != null){
				sendEvent(subscription, result.getMetricSetMap().getSet(2).getLastSample());
			}
		}
	}


	@Override
	public void statusChanged(ControllerStatus status) {
		// Only a RUNNING_TEST status arriving while unsubscribed subscribes. Any other call,
		// including a repeated RUNNING_TEST once subscribed, clears the flag.
		if (status.getState().equals(ControllerState.RUNNING_TEST) && !_subscribed){
			LiveMetricService.getActiveInstance().subscribeTo(2, this);
			_subscribed = true;
		}else{
			_subscribed = false;
		}
	}
	

	@Override
	public void sampleAdded(IMetricSet set, ISample sample) {
		// Samples are compared by their first metric, so a sample whose metric 0 equals that of
		// the last one sent is dropped. The very first sample always goes out.
		if (_last_sample != null){
			if (!_last_sample.getMetric(0).equals(sample.getMetric(0))){
				// new sample to send out
			}else{
				// nothing new to send out
				return;
			}
		}
		_last_sample = sample;
		// getAll returns a copy, so subscriptions that close and remove themselves while sending
		// do not disturb this loop.
		for (EventSubscription subscription : _manager.getAll()){
			sendEvent(subscription, sample);
		}
	}
	
	
	private void sendEvent(EventSubscription subscription, ISample sample){
		subscription.sendEventObjectAsJson(EventType.SummaryMetrics, MetricsService.toJsonSerializableSampleWrapper(sample));
	}
	
	private boolean _subscribed = false;
	private SubscriptionManager _manager;
	private ISample _last_sample = null;
}
