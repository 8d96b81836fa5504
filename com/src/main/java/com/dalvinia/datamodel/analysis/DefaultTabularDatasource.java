/*
 * Holds a labelled table of numbers for a chart, with a graphable flag per row that is kept in a
 * property map. A subclass restores properties, then calls init with the labels, then calls
 * setData with a row-major array whose shape must match them. The accessors check indices against
 * the label arrays before reading. Restoring before init lets saved flags survive init.
 */
package com.dalvinia.datamodel.analysis;

import com.dalvinia.util.PropertyMap;

public abstract class DefaultTabularDatasource implements TabularDatasource
	{
	// void.INIT
	public void init(String[] column_labels, String label_column_label, String[] row_labels)
		{
		_column_labels = column_labels;
		_label_column_label = label_column_label;
		_row_labels = row_labels;
		if ((_row_graphable == null) || (_row_graphable.length != _row_labels.length))
			{
			// A restored array whose length differs from the row count is resized, keeping its
			// flags for the rows it covers.
			boolean[] restored = _row_graphable;
			_row_graphable = new boolean[_row_labels.length];
			for (int i = 0; i < _row_graphable.length; i++)
				{
				// Example: restored {false, true} with 4 rows gives {false, true, true, true}.
				_row_graphable[i] = ((restored != null) && (i < restored.length)) ? restored[i] : true;
				}
			}
		}

	// void.SETDATA
	/**
	 * Data is indexed row-major.  First index is row (0 is the first row).
	 * Second index is the column (0 is first column).
	 * @param data
	 */
	public void setData(Number[][] data)
		{
		// Shape is checked against the labels from init, so init must run first; only the first
		// row's length is compared with the column count.
		if (_column_labels.length != data[0].length)
			{
			throw(new IllegalArgumentException("The number of column labels must be equal to the number of columns in data array (row major)."));
			}
		if (_row_labels.length != data.length)
			{
			throw(new IllegalArgumentException("The number of row labels must be equal to the number of rows in data array (row major)."));
			}
		// The array is stored by reference, not copied.
		_data = data;
		}

	// Number.GETVALUEOBJECT
	public Number getValueObject(int row, int col) throws IllegalArgumentException
		{
		// Bounds come from the label arrays, which setData has matched to the data.
		if ((row < 0) || (row >= _row_labels.length))
			{
			throw(new IllegalArgumentException("Row " + row + " does not exist."));
			}
		if ((col < 0) || (col >= _column_labels.length))
			{
			throw(new IllegalArgumentException("Column " + col + " does not exist."));
			}
		return(_data[row][col]);
		}

	// String.GETVALUESTRING
	public String getValueString(int row, int col) throws IllegalArgumentException
		{
		if ((row < 0) || (row >= _row_labels.length))
			{
			throw(new IllegalArgumentException("Row " + row + " does not exist."));
			}
		if ((col < 0) || (col >= _column_labels.length))
			{
			throw(new IllegalArgumentException("Column " + col + " does not exist."));
			}
		// A null cell renders as an empty string instead of throwing.
		if (_data[row][col] == null)
			{
			return("");
			}
		return(_data[row][col].toString());
		}
	
	// int.GETNUMBERCOLUMNS
	public int getNumberColumns()
		{
		// Before init the labels are null and the count reads as zero.
		if (_column_labels == null)
			{
			return(0);
			}
		return(_column_labels.length);
		}

	// String.GETCOLUMNLABEL
	public String getColumnLabel(int col) throws IllegalArgumentException
		{
		if ((col < 0) || (col >= _column_labels.length))
			{
			throw(new IllegalArgumentException("Column " + col + " does not exist."));
			}
		return(_column_labels[col]);
		}
	
	// int.GETNUMBERROWS
	public int getNumberRows()
		{
		if (_row_labels == null)
			{
			return(0);
			}
		return(_row_labels.length);
		}
	
	// String.GETROWLABEL
	public String getRowLabel(int row) throws IllegalArgumentException
		{
		if ((row < 0) || (row >= _row_labels.length))
			{
			throw(new IllegalArgumentException("Row " + row + " does not exist."));
			}
		return(_row_labels[row]);
		}

	// String.GETLABELCOLUMNLABEL
	public String getLabelColumnLabel() throws IllegalArgumentException
		{
		return(_label_column_label);
		}
	
	// Object.GETSELECTIONITEM
	public Object getSelectionItem(int row, int col)
		{
		// The default selection item is the cell value itself; subclasses may return another
		// object.
		if ((row < 0) || (row >= _row_labels.length))
			{
			throw(new IllegalArgumentException("Row " + row + " does not exist."));
			}
		if ((col < 0) || (col >= _column_labels.length))
			{
			throw(new IllegalArgumentException("Column " + col + " does not exist."));
			}
		return(_data[row][col]);
		}
	
	// void.SETROWGRAPHABLE
	public void setRowGraphable(int row, boolean graphable)
		{
		if ((row < 0) || (row >= _row_labels.length))
			{
			throw(new IllegalArgumentException("Row " + row + " does not exist."));
			}
		// Only the in-memory flag changes; it reaches a property map when saveProperties runs.
		_row_graphable[row] = graphable;
		}
	
	// boolean.ISROWGRAPHABLE
	public boolean isRowGraphable(int row)
		{
		if ((row < 0) || (row >= _row_labels.length))
			{
			throw(new IllegalArgumentException("Row " + row + " does not exist."));
			}
		return(_row_graphable[row]);
		}

	// Object.GETPARENTITEM
	public Object getParentItem()
		{
		return(null);
		}
	
	// void.RESTOREPROPERTIES
	public void restoreProperties(PropertyMap propertyMap)
		{
		// A null map leaves the current flags untouched.
		if (propertyMap != null)
			{
			// Replaces the flags with whatever the map holds, possibly null; init then rebuilds
			// them when they are null or do not match the row count.
			_row_graphable = propertyMap.getBooleanArray(PROPERTY_GRAPHABLE_STATE);
			}
		}

	// void.SAVEPROPERTIES
	public void saveProperties(PropertyMap propertyMap)
		{
		// The map must not be null here, unlike in restoreProperties.
		propertyMap.setBooleanArray(PROPERTY_GRAPHABLE_STATE, _row_graphable);
		}

	private String[] _column_labels;
	private String _label_column_label;
	private String[] _row_labels;
	/**
	 * Cells may be null; there is one row per row label and one column per column label.
	 */
	private Number[][] _data;
	private boolean[] _row_graphable;
	
	/**
	 * Key for the graphable flags in the property map.
	 */
	private static final String PROPERTY_GRAPHABLE_STATE = "graphable.state";
	}
