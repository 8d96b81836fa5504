/*
 * Wraps one cell's string value together with its column for report rendering. getValue
 * substitutes the HTML non-breaking space entity for a null or empty value, so empty cells still
 * render as a table cell.
 */
package com.dalvinia.datamodel;

import com.dalvinia.report.provider.ReportTableCell;
import com.dalvinia.report.provider.ReportTableColumn;

public class TabularDataCell implements ReportTableCell {
    private String _value;
    private ReportTableColumn _column;

    /**
     * Constructor.
     */
    public TabularDataCell(String value,ReportTableColumn column) {
        this._value = value;
        this._column = column;
    }

    /**
     * @{inheritDoc}
     */
    public String getValue() {
        if (_value == null || _value.length() == 0) {
            return "&nbsp;";
        }

        return _value;
    }

    /**
     * @{inheritDoc}
     */
    public ReportTableColumn getColumn() {
        return _column;
    }

}
