/*
 * Holds the fixed description of one report column: name, alignment, optional footer and optional
 * description, as built by TabularDataListProvider.
 */
package com.dalvinia.datamodel;

import com.dalvinia.report.provider.ReportTableColumn;

public class TabularDataColumn implements ReportTableColumn {
    private String _name;
    private String _footer;
    private String _description;
    private Alignment _alignment;

    /**
     * Constructor.
     */
    public TabularDataColumn(String name, Alignment alignment, String footer, String description) {
        this._name = name;
        this._alignment = alignment;
        this._footer = footer;
        this._description = description;
    }

    /**
     * @{inheritDoc}
     */
    public String getName() {
        if (_name == null) {
            // A null name is rejected only when read, not in the constructor.
            throw new IllegalArgumentException();
        }

        return _name;
    }

    /**
     * @{inheritDoc}
     */
    public boolean hasDescription() {
        // An empty description counts as absent here, though getDescription still returns it as
        // stored.
        return _description != null && _description.length() > 0;
    }

    /**
     * @{inheritDoc}
     */
    public String getDescription() {
        return _description;
    }

    /**
     * @{inheritDoc}
     */
    public boolean isRightAligned() {
        // A null alignment is neither right nor center aligned.
        return _alignment == Alignment.RIGHT;
    }

    /**
     * @{inheritDoc}
     */
    public boolean isCenterAligned() {
        return _alignment == Alignment.CENTER;
    }

    /**
     * @{inheritDoc}
     */
    public String getFooter() {
        return _footer;
    }

    /**
     * @{inheritDoc}
     */
    public Alignment getAlignment() {
        return _alignment;
    }

}
