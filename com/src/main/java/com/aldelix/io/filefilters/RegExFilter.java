package com.aldelix.io.filefilters;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <code>RegExFilter</code> checks the name of the file
 * against the indicated regular expression.
 */

public class RegExFilter implements FilenameFilter, Serializable
{
    /**
     * Creates a new <code>RegExFilter</code> using <code>pattern</code> as
     * an inclusive pattern to match against file names.
     *
     * @param pattern File names to accept.
     */
    public RegExFilter(Pattern pattern)
    {
        // Defaults to requiring that the whole name match.
        this(pattern, true);
    }

    /**
     * Creates a new <code>RegExFilter</code> using <code>pattern</code> as
     * a pattern to match against file names.
     *
     * @param pattern        Pattern of file names to accept
     * @param matchesIncluded Whether a file name must match <code>pattern</code> entirely,
     *                        or need only contain a match of <code>pattern</code>.
     */
    public RegExFilter(Pattern pattern, boolean matchesIncluded)
    {
        if (pattern == null)
            throw new NullPointerException("pattern");
        _pattern = pattern;
        _match = matchesIncluded;
    }

    /**
     * Tests if a specified file should be included in a file
     * list.
     */
    public boolean accept(File dir, String name)
    {
        //	Check the expression against the file name
        Matcher matcher = _pattern.matcher(name);
        // When _match is false, a match anywhere in the name is enough; for example, "log" accepts
        // "a.log.txt".
        if (!_match)
        {
            return matcher.find();
        }
        else
        {
            // When _match is true, the full name must match; for example, "log" accepts only
            // "log".
            return matcher.matches();
        }
    }

    /**
     * Pattern is Serializable, so this filter can be serialized along with it.
     */
    private final Pattern _pattern;

    private final boolean _match;
    private static final long serialVersionUID = -4200836258070161035L;
}
