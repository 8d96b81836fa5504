package com.aldelix.io.filefilters;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;

/**
 * <code>SuffixFilter</code> accepts the files whose name ends with the given suffix, e.g.
 * ".dat" or "-release". The comparison is case sensitive.
 */
public class SuffixFilter implements FilenameFilter, Serializable
{
    /**
     * @param suffix File names to accept end with this.
     */
    public SuffixFilter(String suffix)
    {
        if (suffix == null)
            throw new NullPointerException("suffix");
        _suffix = suffix;
    }

    /**
     * Tests if a specified file should be included in a file
     * list.
     */
    public boolean accept(File dir, String name)
    {
        // dir is ignored. A name equal to the suffix is accepted, and an empty suffix accepts
        // every name.
        return name.endsWith(_suffix);
    }

    private final String _suffix;
    private static final long serialVersionUID = 1L;
}
