package com.dalvinia.datamodel.metrics;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Root of a tree of metric set definitions; lookups below recurse depth first through
 * getSubsets(), so the first match in subset order wins.
 */
public abstract class CompositeMetricSetDefinition
	extends MetricSetDefinition
{
	/**
	 * @param id	The ID to associate with this MetricSetDefinition.
	 */
	public CompositeMetricSetDefinition(
			int id )
	{
		super( id );
	}
	
	/**
	 * @param id		The ID to associate with this MetricSetDefinition.
	 * @param parent	The parent definition.
	 */
	public CompositeMetricSetDefinition( 
		int id, 
		MetricSetDefinition parent )
	{
		super( id, parent );
	}
	
	public abstract List<? extends MetricSetDefinition> getSubsets();
	
	/**
	 * Returns this definition, a direct subset, or the first match found deeper in the tree, or
	 * null if no set in the tree has that ID.
	 */
	public MetricSetDefinition findDefinition( int set_id )
	{
		if ( getSetId() == set_id )
		{
			return this;
		}
		for ( MetricSetDefinition subset : getSubsets() )
		{
			if ( subset.getSetId() == set_id )
			{
				return subset;
			}else if ( subset instanceof CompositeMetricSetDefinition )
			{
				MetricSetDefinition found = ( (CompositeMetricSetDefinition)subset ).findDefinition( set_id );
				if ( found != null )
				{
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Matches by set ID rather than equals(); returns null both when the definition is this root
	 * and when it is not in the tree.
	 */
	public CompositeMetricSetDefinition findDefinitionParent( MetricSetDefinition definition )
	{
		if ( getSetId() == definition.getSetId() )
		{
			return null;
		}
		for ( MetricSetDefinition subset : getSubsets() )
		{
			if ( subset.getSetId() == definition.getSetId() )
			{
				return this;
			}
			if ( subset instanceof CompositeMetricSetDefinition )
			{
				CompositeMetricSetDefinition definition2 = 
					( (CompositeMetricSetDefinition)subset ).findDefinitionParent( definition );
				if ( definition2 != null )
				{
					return definition2;
				}
			}
		}
		return null;
	}

	/**
	 * Discover all the MetricDefinitions available to metric sets collected using this MetricSetDefinition.
	 * @return a {@link Set} of available {@link MetricDefinition}s. The {@link Set} preserves insertion order.
	 */
	public Set<MetricDefinition> discoverAvailableDefinitions()
	{
		// The initial capacity only sizes the hash table; the LinkedHashSet keeps first-seen order
		// and drops duplicates reached through several subsets.
		LinkedHashSet<MetricDefinition> list = new LinkedHashSet<MetricDefinition>( PredefinedMetricDefinition.NUM_METRICS );
		addAvailableDefinitions( list );
		return list;
	}
	
	/**
	 * Add all the MetricDefinitions available to metric sets collected using this MetricSetDefinition to a given Set.
	 * @param set	The Set to receive the definitions. Prior to calling that method, the set may already contain
	 * 				definitions.
	 */
	public void addAvailableDefinitions( Set<MetricDefinition> set )
	{
		// This set's own definitions go in first, so they come before any subset's definitions in
		// the insertion order.
		set.addAll( getDefinitionList() );
		for ( MetricSetDefinition definition : getSubsets() )
		{
			if ( definition instanceof CompositeMetricSetDefinition )
			{
				( (CompositeMetricSetDefinition)definition ).addAvailableDefinitions( set );
			}else
			{
				set.addAll( definition.getDefinitionList() );
			}
		}
	}


	/**
	 * Find the numeric index for a nested MetricSetDefinition.
	 * @param definition	The definition to find
	 * @return	A subset index, or -1 if the subset was not found.
	 */
	public int getDefinitionIndex( MetricSetDefinition definition )
	{
		// Only direct subsets are counted; a definition nested deeper yields -1.
		int index = 0;
		for ( MetricSetDefinition subset : getSubsets() )
		{
			if ( subset.getSetId() == definition.getSetId() )
			{
				return index;
			}
			index++;
		}
		return -1;
	}
	
	
	

	@Override
	protected void addSetIds( Set<Integer> map )
	{
		super.addSetIds( map );
		for ( MetricSetDefinition subset : getSubsets() )
		{
			subset.addSetIds( map );
		}
	}

	/**
	 * Removes the first subset equal to the definition, searching depth first; getSubsets() must
	 * return a list whose iterator supports remove().
	 */
	public boolean removeSetDefinition( MetricSetDefinition definition )
	{
		Iterator<? extends MetricSetDefinition> it = getSubsets().iterator();
		while ( it.hasNext() )
		{
			MetricSetDefinition subdef = it.next();
			if ( definition.equals( subdef ) )
			{
				it.remove();
				return true;
			}
			if ( subdef instanceof CompositeMetricSetDefinition 
				&& ( (CompositeMetricSetDefinition)subdef ).removeSetDefinition( definition ) )
			{
				return true;
			}
		}
		return false;
	}	

	/**
	 * Delegates to the base class so that composite and simple definitions compare the same way.
	 */
	@Override
	public boolean equals( Object obj )
	{
		return super.equals( obj );
	}
	
	@Override
	public int hashCode()
	{
		return super.hashCode();
	}

	static final long serialVersionUID = 7313670851009132300L;
	
	
}
