/*
 * Builds a table row from decoded cell values by pairing each value with the provider's column at
 * the same index.
 */
package com.dalvinia.report.provider.storage;

import com.dalvinia.datamodel.TabularDataCell;
import com.dalvinia.report.provider.ReportTableCell;
import com.dalvinia.report.provider.ReportTableProvider;
import com.dalvinia.report.provider.ReportTableRow;

import java.util.ArrayList;
import java.util.List;

/**
 * ReportTableRow for use with storage, based on TabularDataCell
 *
 */
public class RestoredReportTableRow implements ReportTableRow
{
    /**
     * The provider must already hold at least na.length columns; otherwise
     * prov.getColumns().get(i) throws IndexOutOfBoundsException. Extra columns beyond na.length
     * are left without cells.
     */
    public RestoredReportTableRow(ReportTableProvider prov, String[] na)
    {
        for(int i = 0; i < na.length; i++)
            _cells.add(new TabularDataCell(na[i], prov.getColumns().get(i)));
    }

    @Override
    public List<ReportTableCell> getCells()
    {
        return _cells;
    }

    public ArrayList<ReportTableCell> _cells = new ArrayList<ReportTableCell>();
}
