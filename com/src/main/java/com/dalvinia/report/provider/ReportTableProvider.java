/*
 * A report table as lists of columns and rows, plus a footer flag.
 */
package com.dalvinia.report.provider;

import java.util.List;

public interface ReportTableProvider
{
    List<ReportTableColumn> getColumns();
    List<ReportTableRow> getRows();
    boolean hasFooter();
}
