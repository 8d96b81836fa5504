package com.dalvinia.datamodel.metrics;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;

/**
 * Presents the columns of a SimpleMetricSetTabularModel through an index map, so callers can
 * select and reorder metrics by definition rather than by position.
 */
public class CustomMetricSetTabularModel extends SimpleMetricSetTabularModel
{
	/**
	 * Construct a CustomMetricSetTabularModel that provides access to a subset/reordering of
	 * the data. The metrics parameter can be used to specify columns must appear in a given
	 * order without knowing the definition()s' numbers.
	 *
	 * @param set_def
	 * @param metric_set
	 * @param metrics	The metrics to present, or null for all metrics of the set definition.
	 */
	public CustomMetricSetTabularModel(
		MetricSetDefinition set_def,
		IMetricSet metric_set,
		MetricDefinition[] metrics )
	{
		this( set_def, metric_set, metrics, null );
	}
	
	/**
	 * Construct a CustomMetricSetTabularModel that provides access to a subset/reordering of
	 * the data. The metrics parameter can be used to specify columns must appear in a given
	 * order without knowing the definition()s' numbers.
	 *
	 * @param set_def
	 * @param metric_set
	 * @param metrics	The metrics to present, or null for all metrics of the set definition.
	 * @param titles	Custom column titles, or null to use the default titles.
	 */
	public CustomMetricSetTabularModel(
		MetricSetDefinition set_def,
		IMetricSet metric_set,
		MetricDefinition[] metrics,
		String[] titles )
	{
		super( set_def, metric_set );
		if ( metrics != null )
		{
			// Metrics unknown to the set are removed first, so every _column_index entry built
			// from them resolves to a real column.
			metrics = pruneMetrics( metrics, set_def );
		}
		init_metrics( metrics, set_def );
		// Titles are indexed by presented column, so a non-null array should match the length of
		// the metrics array after pruning.
		_titles = titles;
	}

	/**
	 * Prune out any MetricDefinitions that aren't resolvable in a given MetricSetDefinition.
	 * @param metrics	The list of metrics to prune. Must not be null.
	 * @param set_def	The set definition to use to prune the array.
	 *
	 * @return The metrics array to use. If no pruning takes place, it will be the same array
	 * instance passed in, otherwise a new array will be created containing a subset of the
	 * data. NOTE: the new array will always be smaller, and may have no elements.
	 */
	public static MetricDefinition[] pruneMetrics(
		MetricDefinition[] metrics,
		MetricSetDefinition set_def )
	{
		// The set is scanned twice, once to count and once to copy, so that an array of exactly
		// the right size can be allocated; e.g. 5 metrics with 2 unresolved give a new array of 3.
		int prune_count = 0;
		for ( MetricDefinition definition : metrics )
		{
			if ( set_def.findDefinitionIndex( definition ) == -1 )
			{
				prune_count++;
			}
		}
		if ( prune_count == 0 )
		{
			return metrics;
		}
		MetricDefinition[] new_metrics = new MetricDefinition[ metrics.length - prune_count ];
		int index = 0;
		for ( MetricDefinition definition : metrics )
		{
			if ( set_def.findDefinitionIndex( definition ) >= 0 )
			{
				new_metrics[index] = definition;
				index++;
			}
		}
		return new_metrics;
	}
	
	
	
	/**
	 * A null metrics array maps each column to itself, e.g. 4 definitions give {0,1,2,3}.
	 */
	private void init_metrics(
		MetricDefinition[] metrics,
		MetricSetDefinition set_def )
	{
		if ( metrics == null )
		{
			_column_index = new int[ set_def.getNumberDefinitions() ];
			for ( int c = 0; c < _column_index.length; c++ )
			{
				_column_index[c] = c;
			}
		}else
		{
			_column_index = new int[ metrics.length ];
			for ( int c = 0; c < _column_index.length; c++ )
			{
				// An unresolved definition leaves -1 in the map; later lookups through that column
				// would then pass -1 to the base model.
				_column_index[c] = _set_def.findDefinitionIndex( metrics[c] );
				if ( _column_index[c] == -1 )
				{
					Debug.log.out( 
						"CustomMetricSetTabularModel.CustomMetricSetTabularModel() - Unable to resolve definition: "
						+ metrics[c].getName() );
				}
			}
		}
	}
	
	/**
	 * Returns the definition that defines a given column, mapped through the custom column order.
	 *
	 * @param column	The column to query
	 *
	 * @return
	 */
	@Override
	public MetricDefinition getMetricDefinition(
		int column )
	{
		return _set_def.getDefinition( _column_index[column] );
	}

	/**
	 * Returns the number of columns presented by this model.
	 *
	 * @return
	 */
	@Override
	public int getNumberColumns()
	{
		return _column_index.length;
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
		return super.isColumnNumeric( _column_index[column] );
	}

	/**
	 * Returns the title that is applied to the column ( presented along
	 * with the column data ). Custom titles are rendered according to the context.
	 * @param column	The column to query
	 * @param context	The rendering context
	 * @return
	 */
	@Override
	public String getColumnTitle(
		int column,
		MetricRenderingContext context )
	{
		if ( _titles == null )
		{
			return super.getColumnTitle( _column_index[column], context );
		}
		return MetricRenderer.DEFAULT.renderDefaultString( _titles[column], context );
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
		// A copy of the report context is used for the description, so the caller's context is not
		// altered per column.
		if ( context instanceof ReportContext )
		{
			// get a per-column context
			context = new ReportContext( (ReportContext)context, false );
		}
		return super.getColumnDescription( _column_index[column], context );
	}


	/**
	 * Returns the value in cell (row,column).
	 * @param row		The row to query
	 * @param column	The column to query
	 * @param context	The rendering context
	 * @return
	 */
	@Override
	public String getValue(
		int row,
		int column,
		MetricRenderingContext context )
	{
		return super.getValue( row, _column_index[column], context );
	}
	/**
	 * Returns the value of the identified sample in the presented column
	 * @param sample	The sample to query
	 * @param column	The column to query
	 * @param context	The rendering context
	 * @return
	 */
	@Override
	public String getValue(
		ISample sample,
		int column,
		MetricRenderingContext context )
	{
		return super.getValue( sample, _column_index[column], context );
	}
	
	/**
	 * Associate footers with the headers
	 * @param footers
	 */
	public void setFooters(
		String[] footers )
	{
		_footers = footers;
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
		// Custom footers are indexed by presented column; base footers are mapped through
		// _column_index, like titles and values.
		if ( _footers == null )
		{
			return super.getColumnFooter( _column_index[column], context );
		}
		return _footers[ column ];
	}
	
	private int[]               _column_index;
	private String[]            _titles;
	private String[]            _footers;
}
