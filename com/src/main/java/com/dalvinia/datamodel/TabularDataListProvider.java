/*
 * Adapts a TabularDataProvider to the report table interfaces. getColumns builds the column list
 * once, on first call, and caches it. getRows creates a fresh list of TabularDataRow objects on
 * each call; these share that cached column list and read cell values from the provider. The
 * footer flag is computed as a side effect of building the columns.
 */
package com.dalvinia.datamodel;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.report.provider.ReportTableColumn;
import com.dalvinia.report.provider.ReportTableProvider;
import com.dalvinia.report.provider.ReportTableRow;

import java.util.ArrayList;

/**
 * A utility class to wrap an instance of class TabularDataProvider to create an instance of ReportTableProvider.
 */
public class TabularDataListProvider implements ReportTableProvider {
    private TabularDataProvider _provider;

    /**
     * When set, it must hold at least one entry per provider column, or getColumns throws
     * ArrayIndexOutOfBoundsException.
     */
    private ReportTableColumn.Alignment[] _alignment = null;

    private ArrayList<ReportTableColumn> _columns;

    private boolean _has_footer;
    private MetricRenderingContext _context;

    /**
     * Constructor.
     */
    public TabularDataListProvider(TabularDataProvider provider,MetricRenderingContext context) {
        this._provider = provider;
        this._context = context;
    }

    /**
     * Explicitly set the column alignments.  If called at all, it should be performed immediately after construction and
     * before any other method is called.
     */
    public void setColumnAlignment( ReportTableColumn.Alignment[] alignment) {
        // Alignments set after the first getColumns or getRows call have no effect, since the
        // column list is already cached.
        _alignment = alignment;
    }

    public ArrayList<ReportTableColumn> getColumns() {
        if (_columns == null) {
            _has_footer = false;
            int c;
            int columns = _provider.getNumberColumns();
            ArrayList<ReportTableColumn> list = new ArrayList<ReportTableColumn>(columns);

            for(c=0;c<columns;c++) {
                String s = _provider.getColumnFooter(c,_context);

                ReportTableColumn.Alignment alignment;

                // Without explicit alignments, numeric columns are right aligned and all others
                // left aligned.
                if (_alignment == null) {
                    if (_provider.isColumnNumeric(c)) {
                        alignment = ReportTableColumn.Alignment.RIGHT;
                    }
                    else {
                        alignment = ReportTableColumn.Alignment.LEFT;
                    }

                    list.add(new TabularDataColumn(_provider.getColumnTitle(c,_context),alignment,s,_provider.getColumnDescription(c,_context)));
                }
                else {
                    alignment = _alignment[c];
                    list.add(new TabularDataColumn(_provider.getColumnTitle(c,_context),alignment,s,_provider.getColumnDescription(c,_context)));
                }

                // One non-null footer is enough to mark the whole table as having a footer; empty
                // strings count as footers here.
                if (s != null) {
                    _has_footer = true;
                }
            }

            _columns = list;
        }

        return _columns;
    }

    public ArrayList<ReportTableRow> getRows() {
        // Ensures _columns is built before the rows receive it.
        getColumns();

        int r;
        int rows;

        rows = _provider.getNumberRows();

        // Fill up a list of rows:
        ArrayList<ReportTableRow> list = new ArrayList<ReportTableRow>(rows);

        for(r=0;r<rows;r++) {
            list.add(new TabularDataRow(r,_provider,_columns,_context));
        }

        return list;
    }

    /**
     * @{inheritDoc}
     */
    public boolean hasFooter() {
        // Stays false until getColumns or getRows has run.
        return _has_footer;
    }
}
