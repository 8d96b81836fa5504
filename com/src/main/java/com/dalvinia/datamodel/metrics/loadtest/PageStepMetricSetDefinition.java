/*
 * Abstract base for page and step metric sets. It requires each subclass to copy itself with fresh
 * set IDs drawn from the given result definition.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

public abstract class PageStepMetricSetDefinition extends CompositeMetricSetDefinition
{

	protected PageStepMetricSetDefinition(int set_id)
	{
		super(set_id);
	}

	protected PageStepMetricSetDefinition(int set_id, MetricSetDefinition data)
	{
		super(set_id, data);
	}
	
	public abstract PageStepMetricSetDefinition copyDefinition(LoadtestResultDefinition result_definition);
	
	private static final long serialVersionUID = 8526492043456930831L;
	
}
