package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link MetricSetDefinition} for recording engine metrics. This
 * definition contains at most a <i>single</i> test summary
 * sub-definition, and also stores the log file for the engine.
 */
public class EngineMetricSetDefinition
	extends CompositeMetricSetDefinition
{
	/**
	 * Constructor
	 * 
	 * @param id the id of the metric
	 * @param engineName the name of the engine.
	 */
	public EngineMetricSetDefinition(int id,
									 String engineName)
	{
		super(id);
		
		this.setName(engineName);
	}

	/**
	 * Clones the given {@link TestSummaryMetricDefinition} from
	 * the given {@link LoadtestResultDefinition}. All
	 * previously-created definitions will be cleared
	 * and a new summary definition cloned and added.
	 * 
	 * @param definition the {@link LoadtestResultDefinition} to
	 * 						clone the metric {@link TestSummaryMetricDefinition} from.
	 * 
	 * @throws NullPointerException if definition is <code>null</code>
	 */
	public void cloneSummaryDefinition(LoadtestResultDefinition definition)
	{
		// Clearing first keeps at most one summary definition in the list.
		this.clearSummaryDefinition();
		
		// The summary is copied, not shared, so later changes to the loadtest definition's summary
		// do not affect this engine.
		final TestSummaryMetricDefinition	summaryDefinition = definition.getTestSummaryDefinition().copyDefinition(definition);
		this._subsets.add(summaryDefinition);
	}
	
	/**
	 * Clears/removes any/all summary definitions from this object
	 */
	public void clearSummaryDefinition()
	{
		this._subsets.clear();
	}
	
	@Override
	public List<? extends MetricSetDefinition> getSubsets()
	{
		return this._subsets;
	}
	
	/**
	 * Returns the current summary test, <code>null</code> if there
	 * is no summary test to retrieve.
	 * 
	 * @return the current {@link TestSummaryMetricDefinition} or
	 * 		<code>null</code> if one is not set.
	 */
	public TestSummaryMetricDefinition getTestSummaryDefinition()
	{
		TestSummaryMetricDefinition retval = null;
		
		if (!this._subsets.isEmpty()) {
			// Index 0 is the only summary definition, because cloneSummaryDefinition clears the
			// list before adding one.
			retval = this._subsets.get(0);
		}
		
		return retval;
	}

	/**
	 * Sets the log file created by this engine. <code>null</code>
	 * to clear it.
	 * 
	 * @param log the log block reference for this engine, or <code>null</code>        
	 */
	public synchronized void setLogFile(DataBlock log)
	{
		_log_file = log;
	}
	
	/**
	 * Returns a reference to the log file object recorded for the
	 * test.
	 * 
	 * @return reference to the log file object recorded for the
	 * test, or <code>null</code> if one was not set by the client.
	 */
	public synchronized DataBlock getLogFile()
	{
		return this._log_file;
	}
	
	private ArrayList<TestSummaryMetricDefinition>	_subsets = new ArrayList<TestSummaryMetricDefinition>(); 
	private DataBlock					_log_file = null;
	
	private static final long serialVersionUID = -7712199163335336176L;
}
