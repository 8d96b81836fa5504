/*
 * Metric set for one web page, holding its transaction sets as subsets. getSubsets and
 * getTransactionDefinitions return the same live list, so adding through either one changes both.
 * copyDefinition gives the page copy a new ID and then copies each transaction with IDs from the
 * same result definition. The WebPage reference is shared between the copy and the original.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.net.WebPage;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

public class PageMetricSetDefinition extends PageStepMetricSetDefinition
{
	
	public PageMetricSetDefinition(int set_id, WebPage page)
	{
		super(set_id);
		_page = page;
	}
	
	public PageMetricSetDefinition(int set_id, PageMetricSetDefinition data, WebPage page)
	{
		super(set_id, data);
		_page = page;
	}
	
	public List<? extends MetricSetDefinition> getSubsets()
	{
		return _subsets;
	}
	
	public List<TransactionMetricSetDefinition> getTransactionDefinitions()
	{
		return _subsets;
	}

	public WebPage getPage()
	{
		return _page;
	}

	@Override
	public PageMetricSetDefinition copyDefinition(LoadtestResultDefinition result_definition)
	{
		// The copy's ID is drawn before the transactions are copied, so it comes ahead of the IDs
		// drawn for the copied transactions.
		PageMetricSetDefinition copy = new PageMetricSetDefinition(result_definition.getNextSetID(), this, _page);
		for (TransactionMetricSetDefinition subset : _subsets)
		{
			copy._subsets.add(subset.copyDefinition(result_definition));
		}
		return copy;
	}

	protected ArrayList<TransactionMetricSetDefinition> _subsets = new ArrayList<TransactionMetricSetDefinition>();

	private WebPage _page;
	
	private static final long serialVersionUID = -7959807627602434479L;

}
