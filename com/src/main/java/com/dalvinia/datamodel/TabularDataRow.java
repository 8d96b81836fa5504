/*
 * Represents one row of a TabularDataProvider as report cells. Each getCells call fetches every
 * value from the provider again and pairs column c's value with entry c of the shared column list.
 * That list must hold at least as many columns as the provider reports.
 */
package com.dalvinia.datamodel;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.report.provider.ReportTableCell;
import com.dalvinia.report.provider.ReportTableColumn;
import com.dalvinia.report.provider.ReportTableRow;

import java.util.ArrayList;

public class TabularDataRow implements ReportTableRow {
    private int _row;
    private TabularDataProvider _provider;
    private ArrayList<ReportTableColumn> _columns;
    private MetricRenderingContext _context;

    /**
     * Constructor.
     */
    public TabularDataRow(int rowIndex,TabularDataProvider provider, ArrayList<ReportTableColumn> columns,MetricRenderingContext context) {
        this._row = rowIndex;
        this._provider = provider;
        this._columns = columns;
        this._context = context;
    }

    /**
     * @{inheritDoc}
     */
    public ArrayList<ReportTableCell> getCells() {
        int c;
        int columns = _provider.getNumberColumns();

        // Fill up the list of cells:
        ArrayList<ReportTableCell> list = new ArrayList<ReportTableCell>(columns);

        for(c=0;c<columns;c++) {
            // Values are not cached here, so later provider changes show up in the next call.
            list.add(new TabularDataCell(_provider.getValue(_row, c,_context),_columns.get(c)));
        }

        return list;
    }
}
