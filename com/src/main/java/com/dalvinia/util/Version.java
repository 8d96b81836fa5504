package com.dalvinia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Represents a version number string, broken up into
 * hierarchical components.  Fully implements Comparable
 * interface for sorting, etc.
 *
 */
public class Version implements Comparable<Version>
{
    /**
     * Construct a version object from a string.
     *
     * @param v the version string, in "##.##.##" form (perioid-delimited
     *             list of numbers
     */
    public Version (String v)
    {
        _elements = buildComponentsFromString (v);
    }

    /**
     * private constructor for internal use
     *
     * @param elements version elements to use
     */
    @SuppressWarnings ("SameParameterValue")
    private Version (IntegerOrString elements[])
    {
        _elements = elements;
    }

    /**
     * Construct a generated version from component integers
     *
     * @param components elements of the version
     */
    public Version (Integer... components)
    {
        _elements = new IntegerOrString[components.length];
        for (int i = 0; i < components.length; i++)
            _elements[i] = new IntegerOrString (components[i]);
    }

    /**
     * Convert from a fixed precision "indent" number to logical version. <br/>
     * Examples:
     * <ul>
     *     <li>22500 converts to version 2.2</li>
     * </ul>
     * @param fixed fixed precision "indent"
     * @return a <code>Version</code> object from the input.
     */
    public static Version fromFixedPrecisionInteger (int fixed)
    {
        // Only the ten-thousands digit and the thousands digit are kept, e.g. 22500 gives 2 and 2;
        // lower digits are dropped.
        return new Version (fixed / 10000, (fixed / 1000) % 10);
    }

    /**
     * Build version components from a string.
     *
     * @param v the version string, in "##.##.##" form (perioid-delimited
     *             list of numbers
     * @return the array of components, parsed from the string
     */
    private static IntegerOrString[] buildComponentsFromString (String v)
    {
        // Empty pieces are skipped, so "1..2" gives two components, and an empty string gives a
        // version with no components.
        StringTokenizer toks = new StringTokenizer (v, ".");
        List<IntegerOrString> l = new ArrayList<IntegerOrString>();
        while (toks.hasMoreTokens()) {
            String s = toks.nextToken();
            l.add (new IntegerOrString (s));
        }
        return l.toArray (new IntegerOrString[l.size()]);
    }

    /**
     * check for all components of this version being numeric (as opposed to
     * having a non-numeric component)
     *
     * @return <code>true</code> if all components of the version are numeric
     */
    public boolean isAllNumeric ()
    {
        for (IntegerOrString element : _elements) {
            if (element.integer == null) return false;
        }

        return true;
    }

    /**
     * Compare a version with this version, returning a value that indicates if
     * this version is more or is less than the other one
     *
     * @param other the other Version
     * @return negative integer if this version is lower (i.e. older)
     *         than the other Version; positive integer if this version is higher
     */
    public int compareTo (Version other)
    {
        IntegerOrString mine, theirs;
        int d;

        // The shorter version is padded with zeros, so "1.0" equals "1" and "1.0.1" is greater
        // than "1".
        for (int i = 0; i < Math.max (getComponents()
            .size(), other.getComponents().size()); i++) {
            mine = getComponent (i);
            theirs = other.getComponent (i);
            d = mine.compareTo (theirs);
            if (d != 0) return d;
        }
        return 0;
    }

    /**
     * Get a single component of the Version.
     *
     * @param n the index of the component to retrieve
     * @return the value of the indexed component, or zero if there is
     *         no such component
     */
    public IntegerOrString getComponent (int n)
    {
        if (n < getComponents().size())
            return getComponents().get (n);
        return new IntegerOrString (0);
    }

    /**
     * Get the ordered list of components within the Version.
     *
     * @return the list of components within this object,
     *         in the order represented by the Version
     */
    public List<IntegerOrString> getComponents ()
    {
        return Collections.unmodifiableList (Arrays.asList (_elements));
    }

    /**
     * Check to see if two Versions are equal.
     *
     * @param other the other Version to compare against
     * @return true if this Version and the other are the same
     */
    public boolean equals (Object other)
    {
        return ((other instanceof Version) && (compareTo ((Version) other) == 0));
    }

    /**
     * Generate a hash code for this version.
     *
     * @return a generated hash code for this object
     */
    public int hashCode ()
    {
        // Components are summed so that order does not matter.
        int hash = 0;
        for (int i = 0; i < getComponents().size(); i++) {
            hash += getComponents().get (i).hashCode();
        }
        return hash;
    }

    /**
     * Get a string version of this Version
     */
    public String toString ()
    {
        StringBuilder builder = new StringBuilder();
        if (_elements.length == 0) return "";
        builder.append (_elements[0]);
        for (int i = 1; i < _elements.length; i++) {
            builder.append ('.');
            builder.append (_elements[i]);
        }
        return builder.toString();
    }

    /**
     * Take the first few elements of the version, padding with zeros
     * if this version has fewer elements.
     *
     * @param size number of elements to keep
     * @return shortened version
     */
    public Version take (int size)
    {
        // The same zero element is shared by every padded slot; this is fine because it cannot be
        // changed.
        IntegerOrString[] result = new IntegerOrString[size];
        Arrays.fill (result, new IntegerOrString (0));
        for (int i = 0; i < size && i < _elements.length; i++)
            result[i] = _elements[i];
        return new Version (result);
    }

    /**
     * element of a version number that comes as either a string or
     * an integer (string is used if the value is non-numeric)
     */
    public static class IntegerOrString implements Comparable<IntegerOrString>
    {
        /**
         * create an element from an integer
         *
         * @param integer value
         */
        public IntegerOrString (Integer integer)
        {
            // Numeric elements always have both fields set; string elements may have a null
            // integer.
            if (integer == null) throw new NullPointerException();
            this.integer = integer;
            this.string = integer.toString();
        }

        /**
         * create an element from a string
         *
         * @param string value
         */
        public IntegerOrString (String string)
        {
            this.string = string;
            Integer integer = null;
            try {
                // Values such as "beta" stay string-only and sort after every numeric element.
                integer = Integer.valueOf (string);
            } catch (NumberFormatException ex) {
                // will be passed on - presume non-numeric is intended
            }
            this.integer = integer;
        }

        /**
         * comparison is in following order <br/>
         * <ol>
         * <li>integer (numeric)</li>
         * <li>non-integer (string)</li>
         * </ol>
         */
        public int compareTo (IntegerOrString rhs)
        {
            // Numbers sort before strings, and strings are compared by Java string order.
            if ((this.integer != null) && (rhs.integer != null))
                return this.integer.compareTo (rhs.integer);

            if (this.integer != null) return -1;

            if (rhs.integer != null) return 1;

            return this.string.compareTo (rhs.string);
        }

        public String toString ()
        {
            return string;
        }

        public boolean equals (Object other)
        {
            return (other instanceof IntegerOrString) && (compareTo ((IntegerOrString) other) == 0);
        }

        public int hashCode ()
        {
            // Returns the number itself, so the hash of 5 and of "5" is the same, which agrees
            // with equals.
            if (integer == null)
                return string.hashCode();
            return integer;
        }

        public final String string; // element in string form
        public final Integer integer; // null if non-numeric
    }


    private IntegerOrString _elements[];

    private static final long serialVersionUID = 490446108449872276L;
}
