/*
 * Holds the columns and rows of a restored table in two lists, filled by addColumn and addRow in
 * call order. The getters return those same lists, not copies.
 */
package com.dalvinia.report.provider.storage;

import com.dalvinia.report.provider.ReportTableColumn;
import com.dalvinia.report.provider.ReportTableProvider;
import com.dalvinia.report.provider.ReportTableRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Table provider for use in restoring a table from a storage
 * provider
 *
 */
public class RestoredReportTableProvider implements ReportTableProvider
{
    @Override
    public List<ReportTableColumn> getColumns()
    {
        return _columns;
    }

    public void addColumn(ReportTableColumn col)
    {
        _columns.add(col);
    }

    @Override
    public List<ReportTableRow> getRows()
    {
        return _rows;
    }

    public void addRow(ReportTableRow row)
    {
        _rows.add(row);
    }

    @Override
    public boolean hasFooter()
    {
        return false;
    }


    /**
     * Package-private, so classes in this package can reach the lists directly.
     */
    List<ReportTableColumn> _columns = new ArrayList<ReportTableColumn>();
    List<ReportTableRow> _rows       = new ArrayList<ReportTableRow>();
}
