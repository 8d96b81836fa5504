package com.dalvinia.datamodel;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/**
 * A wrapper class that straight-up provides an abbreviated view of the column data from the metrics in a user-specified manner.
 */
public class AbbreviatedTabularDataProvider implements TabularDataProvider {
    private TabularDataProvider _parent;
    private int _size_hint;

    /**
     * Uses the system property specified max length.
     */
    public AbbreviatedTabularDataProvider( TabularDataProvider parent) {
        this(parent,SystemProperties.getInstance().getReportTableRowsHint());
    }

    /**
     * Construct an abbreviated view.
     *
     * @param parent The parent (or backing) data provider.
     * @param size_hint A number in the range [0,inf)
     */
    public AbbreviatedTabularDataProvider( TabularDataProvider parent, int size_hint) {
        this._parent = parent;
        this._size_hint = size_hint;
    }

    /**
     * @{inheritDoc}
     *
     * Number of columns stay the same.
     */
    public int getNumberColumns() {
        return _parent.getNumberColumns();
    }

    /**
     * Measure of the 'thinning' performed to the parent provider.
     */
    public int getN() {
        // Returns the row stride, which is at least 1. Example: 1000 parent rows with a hint of
        // 100 gives 1000/100 - 1 = 9, so every 9th row is kept and 111 rows are shown. At or under
        // the hint, the stride is 1.
        int N;
        int parent_rows = _parent.getNumberRows();

        N = 1;
        // Divides by _size_hint, so this must only be reached with a positive hint; getNumberRows
        // and getValue check for that first.
        if (parent_rows/(N) > _size_hint) {
            // Needs abbreviation:
            N = Math.max(1,(parent_rows/_size_hint)-1);
        }

        return N;
    }

    /**
     * @{inheritDoc}
     *
     * Appropriately thins out the data.
     */
    public int getNumberRows() {
        int parent_rows = _parent.getNumberRows();

        if (_size_hint <= 0) {
            // No abbreviation:
            return parent_rows;
        }
        else {
            int N = getN();
            // Integer division makes every row index below this times N stay under parent_rows, so
            // getValue never reads past the parent.
            return parent_rows/N;
        }
    }

    /**
     * @{inheritDoc}
     *
     * Does not need to be modified.
     */
    public boolean isColumnNumeric(int column) {
        return _parent.isColumnNumeric(column);
    }

    /**
     * @{inheritDoc}
     *
     * Does not need to be modified.
     */
    public String getColumnTitle(int column,MetricRenderingContext context) {
        return _parent.getColumnTitle(column,context);
    }

    /**
     * @{inheritDoc}
     *
     * Does not need to be modified.
     */
    public String getColumnDescription(int column,MetricRenderingContext context) {
        return _parent.getColumnDescription(column,context);
    }

    /**
     * @{inheritDoc}
     *
     * Does not need to be modified.
     */
    public String getColumnFooter(int column,MetricRenderingContext context) {
        return _parent.getColumnFooter(column,context);
    }

    /**
     * @{inheritDoc}
     */
    public String getValue(int row, int column,MetricRenderingContext context) {
        if (_size_hint <= 0) {
            return _parent.getValue(row,column,context);
        }
        else {
            // Row r of the abbreviated view maps to parent row r*N, so the first parent row is
            // always kept.
            return _parent.getValue(row*getN(),column,context);
        }
    }
}
