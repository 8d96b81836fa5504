package com.aldelix.param;

import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/**
 * Supports export of WPS dataset files in tabular formats.  This implementation does not handle
 * column formatting; all values are treated as strings or (if numeric) as numbers.
 */
public class DatasetExportProvider
	implements TabularDataProvider
{
	private boolean _numeric[];
	private DataSet _dataset;
	
	/**
	 * Default constructor.
	 * @param dataset The data set being exported.
	 */
	public DatasetExportProvider(DataSet dataset)
	{
		_dataset = dataset;
		
		// A column counts as numeric only if every row parses as a float; an empty dataset leaves
		// every column numeric.
		_numeric = new boolean[_dataset.getNumberFields()];
		for(int i = 0; i < _numeric.length; i++) {
			final int nrows = _dataset.getNumberRows();
			_numeric[i] = true;
			
			for(int j = 0; j < nrows; j++) {
				try {
					// getValue takes the column first and the row second.
					Float.parseFloat(_dataset.getValue(i, j));
				} catch(NumberFormatException e) {
					_numeric[i] = false;
					break;
				}
			}
		} // end for(i)
	} // end DatasetExportProvider(DataSet)
	
	public int getNumberColumns()
	{
		return _dataset.getNumberFields();
	}
	
	public int getNumberRows()
	{
		return _dataset.getNumberRows();
	}
	
	public boolean isColumnNumeric(int column)
	{
		return _numeric[column];
	}
	
	public String getColumnTitle(int column, MetricRenderingContext context)
	{
		return _dataset.getField(column);
	}
	
	public String getColumnDescription(int column, MetricRenderingContext context)
	{
		// Callers must not ask for descriptions; every column makes this call throw.
		throw new IllegalArgumentException("column descriptions not supported for datasets");
	}
	
	public String getColumnFooter(int column, MetricRenderingContext context)
	{
		return null;
	}
	
	public String getValue(int row, int column, MetricRenderingContext context)
	{
		// The argument order is swapped because the dataset indexes by column first, then row.
		return _dataset.getValue(column, row);
	}
} // end DatasetExportProvider
