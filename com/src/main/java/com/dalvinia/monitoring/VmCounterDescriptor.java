/*
 * Package-private base for predefined counter descriptors that pass a metric definition and sample
 * type to the parent; its nested descriptor pairs ELAPSED_TIME with LONG_TYPE and builds a
 * CurrentTimeCounter for the asking monitor.
 */
package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

abstract class VmCounterDescriptor extends PredefinedCounterDescriptor implements
		CounterDescriptor {
	
	VmCounterDescriptor(PredefinedMetricDefinition definition,
			DataSampleType type) {
		super(definition, type);
	}

	static class CurrentTimeCounterDescriptor extends VmCounterDescriptor {
		private static final long serialVersionUID = -8618540149647700945L;

		CurrentTimeCounterDescriptor() {
			super(PredefinedMetricDefinition.ELAPSED_TIME, DataSampleType.LONG_TYPE);
		}

		@Override
		public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor)
				throws PerformanceMonitorException {
			return new CurrentTimeCounter(monitor, this);
		}
		
	}

	private static final long serialVersionUID = 9171395114239864116L;

}
