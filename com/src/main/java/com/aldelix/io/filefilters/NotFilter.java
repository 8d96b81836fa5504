package com.aldelix.io.filefilters;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;

/**
 * This file filter wraps another file filter and negates
 * its results.
 */
public class NotFilter implements Serializable, FilenameFilter
{
    /**
     * @param filter Filter to negate.
     */
    public NotFilter(FilenameFilter filter)
    {
        // Fails at construction, not later in accept, when no filter is given.
        if (filter == null)
            throw new NullPointerException();
        _filter = filter;
    }

    /**
     * Tests if a specified file should be included in a file
     * list.
     */
    public boolean accept(File dir, String name)
    {
        // Returns the exact opposite of the wrapped filter's result; dir and name are passed
        // through unchanged.
        return !_filter.accept(dir, name);
    }

    /**
     * Wrapped file filter.
     */
    private final FilenameFilter _filter;
    private static final long serialVersionUID = -7701213178694754367L;
}
