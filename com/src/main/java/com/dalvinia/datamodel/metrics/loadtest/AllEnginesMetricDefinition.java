package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A "metric definition" for specifying the defined metrics for all engines
 * in a loadtest in the form of a list of individual, specific
 * {@link EngineMetricSetDefinition}s
 * 
 * @see EngineMetricSetDefinition
 */
public class AllEnginesMetricDefinition
	extends CompositeMetricSetDefinition
{
	/**
	 * Constructor
	 * 
	 * @param id the unique identifier for this property
	 */
	public AllEnginesMetricDefinition(int id)
	{
		super(id);
	}

	@Override
	public List<? extends EngineMetricSetDefinition> getSubsets()
	{
		return this._subsets;
	}

	/**
	 * Returns the unmodifiable list of engines in this loadtest
	 * 
	 * @return the unmodifiable list of engines
	 */
	public List<EngineMetricSetDefinition> getEngineList()
	{
		if (this._external_list == null) {
			// The view is created lazily because the field is transient and comes back null after
			// deserialization. It wraps the live list, so later additions and removals show
			// through it.
			this._external_list = Collections.unmodifiableList(this._subsets);
		}
		
		return this._external_list;
	}
	
	/**
	 * Adds the given {@link EngineMetricSetDefinition} to the list
	 * of engines in this loadtest
	 * 
	 * @param engine the engine definition to add
	 * @return <code>true</code> if the engine was added
	 */
	public boolean addEngineDefinition(EngineMetricSetDefinition engine)
	{
		// Duplicates are not checked, so adding the same engine twice lists it twice and increases
		// both engine counts.
		return this._subsets.add(engine);
	}

	/**
	 * Removes the given {@link EngineMetricSetDefinition} from the list
	 * of engines in this loadtest
	 * 
	 * @param engine the engine definition to remove
	 * @return <code>true</code> if the engine was removed (was present
	 * 		   in the list of engines)
	 */
	public boolean removeEngineDefinition(EngineMetricSetDefinition engine)
	{
		// Only the first matching occurrence is removed, using equals.
		return this._subsets.remove(engine);
	}
	
	@Override
	public int getNumberDefinitions()
	{
		// This counts only direct engine subsets, not the metrics inside them, and matches
		// getNumberEngines.
		return this._subsets.size();
	}

	/**
	 * Returns the definition for the engine at the given
	 * index in the list of engines
	 * 
	 * @param index the engine index.
	 * @return the respective {@link EngineMetricSetDefinition}
	 * 
	 * @throws IndexOutOfBoundsException if the index is negative or
	 * 									 exceeds the number of engines
	 */
	public EngineMetricSetDefinition getEngineMetricDefinition(int index)
	{
		return this._subsets.get(index);
	}

	/**
	 * Returns the index in the list of engine definitions of the given
	 * {@link EngineMetricSetDefinition}
	 * 
	 * @param definition the {@link EngineMetricSetDefinition} to find
	 * @return the index of the given definitions, or <code>-1</code> if the given definition
	 * 		   is not present in the engine list.
	 */
	public int findEngineIndex(EngineMetricSetDefinition definition)
	{
		return this._subsets.indexOf(definition);
	}
	
	/**
	 * Returns the number of individual engines in this loadtest
	 * 
	 * @return the number of individual engines in this loadtest
	 */
	public int getNumberEngines()
	{
		return this._subsets.size();
	}
	
	protected ArrayList<EngineMetricSetDefinition>	_subsets = new ArrayList<EngineMetricSetDefinition>();
	
	/**
	 * Because this field is transient, it is rebuilt on first use after deserialization.
	 */
	protected transient List<EngineMetricSetDefinition>					_external_list = null;
	
	private static final long serialVersionUID = -6735981608432515345L;
}
