package com.dalvinia.datamodel.analysis;

/**
 * This interface provides the abstraction to the data that drives
 * the chart.  The data is a table of rows and columns with row and
 * column labels.  Table values are numbers.   They can be null.
 */
public interface TabularDatasource extends ChartDatasource
	{
	// int.GETNUMBERCOLUMNS
	public int getNumberColumns();
	
	// String.GETCOLUMNLABEL
	public String getColumnLabel(int col) throws IllegalArgumentException;
	
	// int.GETNUMBERROWS
	public int getNumberRows();
	
	// String.GETROWLABEL
	public String getRowLabel(int row) throws IllegalArgumentException;
	
	// String.GETLABELCOLUMNLABEL
	public String getLabelColumnLabel() throws IllegalArgumentException;
	
	// Number.GETVALUEOBJECT
	public Number getValueObject(int row, int col) throws IllegalArgumentException;
	
	// String.GETVALUESTRING
	public String getValueString(int row, int col) throws IllegalArgumentException;
	
	// Object.GETSELECTIONITEM
	/**
	 * Return an object associated with this row and col.  Selecting this row/column
	 * in a JTable will cause this object to be returned as is so that an appropriate
	 * tree selection can be made.   A null object can be returned if a selection
	 * change is not desired.
	 * @param row
	 * @param col
	 * @return
	 */
	public Object getSelectionItem(int row, int col);
	
	// Object.GETPARENTITEM
	/**
	 * A parent object that may be used to select the parent tree node
	 * of the tree.  A null object can return if a parent should not be selected.
	 * @return
	 */
	public Object getParentItem();
	
	// void.SETROWGRAPHABLE
	public void setRowGraphable(int row, boolean graphable);
	
	// boolean.ISROWGRAPHABLE
	public boolean isRowGraphable(int row);
	}
