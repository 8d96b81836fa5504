/*
 * One report table row, given as its list of cells.
 */
package com.dalvinia.report.provider;

import java.util.List;

public interface ReportTableRow
{
    List<ReportTableCell> getCells();
}
