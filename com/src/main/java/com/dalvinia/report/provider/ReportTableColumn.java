/*
 * Describes a report table column: its name, optional description, alignment and footer text.
 */
package com.dalvinia.report.provider;

public interface ReportTableColumn
{
    String getName();

    boolean hasDescription();
    String getDescription();

    Alignment getAlignment();
    boolean isRightAligned();
    boolean isCenterAligned();

    String getFooter();

    public enum Alignment {
         LEFT,  CENTER,  RIGHT
     }
}
