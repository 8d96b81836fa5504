/*
 * Builds a performance trend table from a test case, with one row per page. Column 0 holds the
 * test case itself and each replay gets one further column. The constructor restores saved row
 * flags before extractData runs, so init keeps them. Each cell is either the page duration divided
 * by 1000 or the page's total size, depending on the chart type.
 */
package com.dalvinia.datamodel.analysis;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.PropertyMap;

public class PerformanceTrendDatasource extends DefaultTabularDatasource
	{
	// PerformanceTrendDatasource.CONSTRUCT
	public PerformanceTrendDatasource(int type, PropertyMap propertyMap, HTTPTestCase testcase)
		{
		_type = type;
		_testcase = testcase;
		restoreProperties(propertyMap);
		extractData();
		}
	
	// void.EXTRACTDATA
	private void extractData()
		{
		// With 3 replays this gives 4 columns labelled 0 to 3.
		int num_columns = 1 + _testcase.getNumberReplays();
		String[] column_labels = new String[num_columns];
		for (int i = 0; i < num_columns; i++)
			{
			column_labels[i] = Integer.toString(i);
			}
		String column_label = TextFactory.getText("Page");
		int num_rows = _testcase.getCompositeSize();
		String[] row_labels = new String[num_rows];
		for (int i = 0; i < num_rows; i++)
			{
			WebPage page = (WebPage)_testcase.childAt(i);
			row_labels[i] = _testcase.getTitle(page);
			}
		init(column_labels, column_label, row_labels);
		/**
		 * Data is indexed by row-major index.   
		 */
		Number[][] data = new Number[num_rows][num_columns];
		for (int row = 0; row < num_rows; row++)
			{
			// First column is the original page.
			WebPage page = (WebPage)_testcase.childAt(row);
			data[row][0] = getValue(page);
			for (int col = 1; col < num_columns; col++)
				{
				// Subsequent columns are the replay columns.
				WebPage page2 = null;
				try
					{
					// Replay index is col - 1 because column 0 holds the test case's own page.
					HTTPTestCase testcase_replay = _testcase.getReplayTestcase(col - 1);
					page2 = (WebPage)testcase_replay.childAt(row);
					data[row][col] = getValue(page2);
					}
				catch (IndexOutOfBoundsException ex)
					{
					// The replay has no page at this row.
					data[row][col] = null;
					}
				}
			}
		setData(data);
		}

	// Float.GETVALUE
	private Float getValue(WebPage page)
		{
		if (_type == PerformanceTrendChart.TYPE_DURATION)
			{
			// Example: a duration of 2500 becomes 2.5; any other type yields the total size.
			return(page.getDuration() / 1000.0f);
			}
		return((float)page.getTotalSize());
		}

	/* (non-Javadoc)
	 * @see com.dalvinia.datamodel.analysis.DefaultTabularDatasource#getSelectionItem(int, int)
	 */
	// Object.GETSELECTIONITEM
	public Object getSelectionItem(int row, int col)
		{
		// Returns the test case's own page for the row regardless of column, even for replay
		// cells.
		return(_testcase.childAt(row));
		}

	// Object.GETPARENTITEM
	public Object getParentItem()
		{
		return(_testcase);
		}
	
	// int.GETTYPE
	public int getType()
		{
		return(_type);
		}
	
	private HTTPTestCase _testcase;
	private int _type;
	}
