package com.dalvinia.datamodel.metrics;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.TabularDataProvider;

/**
 * Joins several metric sets into one table; rows come from the lookup set and other sets are
 * matched to them by ELAPSED_TIME value.
 */
public class CustomMultipleMetricSetTabularModel implements TabularDataProvider
{
	public CustomMultipleMetricSetTabularModel(
		MetricSetDefinition[] set_def,
		IMetricSet[] metric_set,
		MetricDefinition[] metric_def,
		String[] column_title,
		String[] column_description,
		MetricSetDefinition lookup_on )
	{
		_set_def = set_def;
		_set = metric_set;
		_metric_def = metric_def;
		_column_title = column_title;
		_column_description = column_description;
		// Column c shows metric_def[c] from set_def[c]; all the parallel arrays must be at least
		// as long as set_def.
		_column = new int[ set_def.length ];
		for ( int c = 0; c < _column.length; c++ )
		{
			_column[c] = set_def[c].findDefinitionIndex( metric_def[c] );
		}

		_lookup_set = -1;
		for ( int c = 0; c < _set_def.length; c++ )
		{
			// Only the first definition equal to lookup_on becomes the row source; a null
			// lookup_on would fail in the error message below.
			if ( _set_def[c].equals( lookup_on ) )
			{
				_lookup_set = c;
				break;
			}
		}
		if ( _lookup_set == -1 )
		{
			String error = "Cannot locate primary set definition '" + lookup_on.getName() 
				+ "' in list of set definitions.";
			Debug.log.out( "CustomMultipleMetricSetTabularModel.CustomMultipleMetricSetTabularModel() - " + error );
			throw new IllegalArgumentException( error );
		}

		// Elapsed time in the lookup set is the key used to find matching samples in the other
		// sets.
		_lookup_metric_index = _set_def[_lookup_set].findDefinitionIndex( PredefinedMetricDefinition.ELAPSED_TIME );

		_lookup_column = new int[ _set_def.length ];
		for ( int c = 0; c < _set_def.length; c++ )
		{
			// Every column from the lookup definition reads its row directly, not only the one at
			// _lookup_set, so both columns 0 and 1 from createModelWithUsersAndTime skip the time
			// match.
			if ( _set_def[c].equals( lookup_on ) )
			{
				_lookup_column[c] = -1;
			}else
			{
				_lookup_column[c] = _set_def[c].findDefinitionIndex( PredefinedMetricDefinition.ELAPSED_TIME );
				if ( _lookup_column[c] == -1 )
				{
					String error = "Cannot locate lookup column in set '" + _set_def[c].getName()
						+ "' -- it does not contain the ELAPSED_TIME metric.";
					Debug.log.out( "CustomMultipleMetricSetTabularModel.CustomMultipleMetricSetTabularModel() - "
						+ error );
					throw new IllegalArgumentException( error );
				}
			}
		}
	}

	/**
	 * Returns the definition that defines a given column.
	 *
	 * @param column	The column to query
	 *
	 * @return
	 */
	public MetricDefinition getMetricDefinition(
		int column )
	{
		return _metric_def[column];
	}

	/**
	 * Returns the number of columns presented by this model.
	 *
	 * @return
	 */
	@Override
	public int getNumberColumns()
	{
		return _set_def.length;
	}

	/**
	 * Returns the number of samples in the lookup set.
	 * @return
	 */
	@Override
	public int getNumberRows()
	{
		return _set[_lookup_set].getNumberSamples();
	}

	/**
	 * Returns true if the column contains numeric (rather than string) data.
	 * @param column the column to query
	 * @return
	 */
	@Override
	public boolean isColumnNumeric(
		int column )
	{
		return _metric_def[column].isNumeric();
	}

	/**
	 * Returns the title that is applied to the column ( presented along
	 * with the column data ).
	 * @param column	The column to query
	 * @param context	The rendering context
	 * @return
	 */
	@Override
	public String getColumnTitle(
		int column,
		MetricRenderingContext context )
	{
		return _column_title[column];
	}

	/**
	 * Returns the description that is applied to the column
	 * @param column	The column to query
	 * @param context	The rendering context
	 * @return
	 */
	@Override
	public String getColumnDescription(
		int column,
		MetricRenderingContext context )
	{
		return _column_description[column];
	}

	/**
	 * Finds the sample for a column; columns outside the lookup set are matched by elapsed time.
	 * @param set_col
	 * @param row
	 * @return
	 */
	private ISample findSample(
		int set_col,
		int row )
	{
		ISample sample = null;
		// A -1 marks a column read straight from its own set by row; otherwise the row's elapsed
		// time is looked up in that set, which may find no sample.
		if ( _lookup_column[set_col] == -1 )
		{
			sample = _set[set_col].getSample( row );
		}else
		{
			ISample data_point_sample = _set[_lookup_set].getSample( row );
			sample = _set[set_col].findSample( _lookup_column[set_col],
				data_point_sample.getMetric( _lookup_metric_index ) );
		}
		return sample;
	}

	/**
	 * Returns the value of the identified sample in the presented column
	 * @param sample	The sample to query
	 * @param column	The column to query
	 * @param context	The rendering context
	 * @return
	 */
	public String getValue(
		ISample sample,
		int column,
		MetricRenderingContext context )
	{
		return internalGetValue( sample, column, null, context );
	}

	public String getValue(
		int row,
		int column,
		MetricRenderer renderer,
		MetricRenderingContext context )
	{
		ISample sample = findSample( column, row );
		return internalGetValue( sample, column, renderer, context );
	}

	/**
	 * Returns the value in cell (row,column).
	 *
	 *
	 * @param row
	 * @param column
	 * @return
	 */
	@Override
	public String getValue(
		int row,
		int column,
		MetricRenderingContext context )
	{
		ISample sample = findSample( column, row );
		return internalGetValue( sample, column, _metric_def[column].getRenderer(), context );
	}

	/**
	 *
	 * @param sample
	 * @param column
	 * @param renderer	The renderer to use, or null for the column's default renderer
	 * @param context
	 * @return
	 */
	private String internalGetValue(
		ISample sample,
		int column,
		MetricRenderer renderer,
		MetricRenderingContext context )
	{
		// A missing sample, for example with no matching elapsed time, renders as an empty cell
		// rather than through the renderer.
		if ( sample == null )
		{
			return "";
		}
		if ( renderer == null )
		{
			renderer = _metric_def[column].getRenderer();
		}
		Object value = sample.getMetric( _column[column] );
		return renderer.render( value, context );
	}
	
	/**
	 * Column layout: 0 is elapsed time, 1 is total users, both from the lookup set, then one
	 * column per metric that survives pruning; e.g. 3 kept metrics give 5 columns.
	 */
	public static CustomMultipleMetricSetTabularModel createModelWithUsersAndTime(
		MetricSetDefinition lookup_set_def,
		MetricSetDefinition set_def,
		MetricDefinition[] metrics,
		MetricSetMap summary_set_map )
	{
		// Unlike the CustomMetricSetTabularModel constructor, metrics must not be null here.
		metrics = CustomMetricSetTabularModel.pruneMetrics( metrics, set_def );
		MetricSetDefinition[] defs = new MetricSetDefinition[ metrics.length + 2 ];
		IMetricSet[] sets = new IMetricSet[defs.length];
		MetricDefinition[] column_metrics = new MetricDefinition[defs.length];
		String[] column_names = new String[defs.length];
		String[] column_descriptions = new String[defs.length];
		defs[0] = lookup_set_def;
		defs[1] = lookup_set_def;
		sets[0] = summary_set_map.getSet( lookup_set_def.getSetId() );
		sets[1] = summary_set_map.getSet( lookup_set_def.getSetId() );
		column_metrics[0] = PredefinedMetricDefinition.ELAPSED_TIME;
		column_metrics[1] = PredefinedMetricDefinition.TOTAL_USERS;
		for ( int c = 0; c < metrics.length; c++ )
		{
			defs[c+2] = set_def;
			column_metrics[c+2] = metrics[c];
			sets[c+2] = summary_set_map.getSet( set_def.getSetId() );
		}
		for ( int c = 0; c < column_metrics.length; c++ )
		{
			column_names[c] = column_metrics[c].getName();
			column_descriptions[c] = column_metrics[c].getDescription();
		}
		return new CustomMultipleMetricSetTabularModel(
			defs, sets, column_metrics,
			column_names, column_descriptions,
			lookup_set_def );
	}
	
	

	/**
	 * Returns the footer that is applied to the column ( presented last )
	 * @param column	The column to query
	 * @param context	The rendering context
	 * @return
	 */
	@Override
	public String getColumnFooter(
		int column,
		MetricRenderingContext context )
	{
		return null;
	}

	private MetricDefinition[] _metric_def;
	private String[] _column_title;
	private String[] _column_description;
	private int[] _column;
	private MetricSetDefinition[] _set_def;
	private IMetricSet[] _set;
	private int _lookup_set;
	private int[] _lookup_column;
	private int _lookup_metric_index;
}
