/*
 * One table cell: its display value and the column it belongs to.
 */
package com.dalvinia.report.provider;

public interface ReportTableCell
{
    String getValue();

    ReportTableColumn getColumn();
}
