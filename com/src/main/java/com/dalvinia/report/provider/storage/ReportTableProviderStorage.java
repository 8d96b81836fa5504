/*
 * Flattens a table provider into string entries of a property map and rebuilds an equivalent
 * provider from them. store writes one count entry under the table prefix, one encoded four-field
 * record per column and one encoded cell array per row, all keyed by table name and zero-based
 * index. load rebuilds columns and then rows from the same keys into a
 * RestoredReportTableProvider. load takes the counts as arguments and does not read the count
 * entry.
 */
package com.dalvinia.report.provider.storage;

import com.dalvinia.datamodel.TabularDataColumn;
import com.dalvinia.report.provider.ReportTableColumn;
import com.dalvinia.report.provider.ReportTableColumn.Alignment;
import com.dalvinia.report.provider.ReportTableProvider;
import com.dalvinia.report.provider.ReportTableRow;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.StringUtils;

import java.io.IOException;

/**
 * Helper class that can store an instance of a table provider as
 * a set of strings that can be inserted into a property map.
 *
 */
public class ReportTableProviderStorage
{
    public static void store(ReportTableProvider prov, String table_name, PropertyMap storage)
    {
        int row_count    = prov.getRows().size();
        int column_count = prov.getColumns().size();
        // The value holds the row count, then the column count, e.g. "3,5" for 3 rows and 5
        // columns.
        storage.setString(PROPERTY_PREFIX_TABLE + table_name, row_count + "," + column_count);
        int col_index = 0;
        for(ReportTableColumn col : prov.getColumns())
        {
            // Record layout is name, description, footer, alignment name; load reads these
            // positions back and passes them to TabularDataColumn as name, alignment, footer,
            // description.
            String[] na = new String[4];
            na[0] = col.getName();
            na[1] = col.getDescription();
            // A null description or footer is stored as an empty string, so load returns empty
            // text rather than null.
            na[1] = na[1] != null ? na[1] : "";
            na[2] = col.getFooter();
            na[2] = na[2] != null ? na[2] : "";
            Alignment alignment = col.getAlignment();
            // A missing alignment is stored as LEFT, so the Alignment.valueOf call in load always
            // gets the name of a constant.
            alignment = alignment != null ? alignment : Alignment.LEFT;
            na[3] = alignment.name();
            String key = buildColumnKey(table_name, col_index);
            storage.setString(key, StringUtils.encodeArray(na));
            col_index++;
        }
        // The counter restarts at 0 and serves as the row index, so row keys run from 0 to rows-1,
        // matching the loop in load.
        col_index = 0;
        for(ReportTableRow row : prov.getRows())
        {
            // Only cell values are kept; each cell's column is re-linked by position when the row
            // is rebuilt.
            String[] na = new String[row.getCells().size()];
            for(int i = 0; i < row.getCells().size(); ++i)
                na[i] = row.getCells().get(i).getValue();
            String key = buildRowKey(table_name, col_index);
            storage.setString(key, StringUtils.encodeArray(na));
            col_index++;
        }
    }

    public static ReportTableProvider load(String table_name, PropertyMap storage, int column_count, int row_count) throws IOException
    {
        RestoredReportTableProvider prov = new RestoredReportTableProvider();
        // Columns are added before rows because RestoredReportTableRow looks up each cell's column
        // by index in the provider being built.
        for(int i = 0; i < column_count; ++i)
        {
            String key       = buildColumnKey(table_name, i);
            String[] na      = StringUtils.decodeArray(storage.getString(key));
            ReportTableColumn col = new TabularDataColumn(na[0], Alignment.valueOf(na[3]), na[2], na[1]);
            prov.addColumn(col);
        }
        for(int i = 0; i < row_count; ++i)
        {
            String key       = buildRowKey(table_name, i);
            String[] na      = StringUtils.decodeArray(storage.getString(key));
            ReportTableRow row = new RestoredReportTableRow(prov, na);
            prov.addRow(row);
        }
        return prov;
    }

    /**
     * For example, table "t" and row 2 give "ROW.t.2"; column keys follow the same pattern with
     * the column prefix.
     */
    private static String buildRowKey(String table_name, int row_index)
    {
        return PROPERTY_PREFIX_ROW + table_name + "." + row_index;
    }

    private static String buildColumnKey(String table_name, int col_index)
    {
        return PROPERTY_PREFIX_COLUMN + table_name + "." + col_index;
    }

    private static final String PROPERTY_PREFIX_TABLE   = "TABLE.";
    private static final String PROPERTY_PREFIX_COLUMN  = "COLUMN.";
    private static final String PROPERTY_PREFIX_ROW     = "ROW.";
}
