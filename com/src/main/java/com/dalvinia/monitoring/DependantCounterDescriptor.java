package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.MetricDefinition;

/**
 * Describes a counter computed from other counters: base + scalar * (sum of the first dimension
 * values) / (sum of the rest). The factor arguments are validated here, at construction, so a bad
 * descriptor fails before any counter is created.
 */
public class DependantCounterDescriptor extends BaseSharedCounterDescriptor {

	private final double _base;

	private final double _scalar;

	private final int _cursor;

	private final CounterDescriptor[] _descriptors;

	/**
	 * Constructor for DependantCounterDescriptor.
	 * @param definition MetricDefinition
	 * @param type DataSampleType
	 * @param b double
	 * @param s double
	 * @param dimension int
	 * @param descriptors CounterDescriptor[]
	 */
	public DependantCounterDescriptor(MetricDefinition definition, DataSampleType type, double b, double s, int dimension, CounterDescriptor[] descriptors) {
		super(definition, type);

		// Uses the same check as the counter, so a descriptor that passes here never fails
		// validation in createPreferredCounterFor.
		DependantDataCounter.validateArguments(b, s, dimension, descriptors);

		_base = b;
		_scalar = s;
		_cursor = dimension;
		_descriptors = descriptors;
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.monitoring.CounterDescriptor#createPreferredCounterFor(com.dalvinia.monitoring.SystemPerformanceMonitorImp)
	 */
	@Override
	public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp impl) throws PerformanceMonitorException {
		// Each call builds a new counter sharing this descriptor's array of prerequisite
		// descriptors.
		return new DependantDataCounter(impl, this, _base, _scalar, _cursor, _descriptors);
	}

	private static final long serialVersionUID = 2386341979122879994L;

}
