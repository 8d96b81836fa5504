package com.aldelix.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Name/value pairs kept in the order they were first put, e.g. the lines of a preferences file
 * that is to be written back in its original order. Names are compared with equals.
 */
public class NameValuePairArray
{
    public NameValuePairArray()
    {
    }

    /**
     * Sets the value of a name. A new name goes after all others; a name already present keeps
     * its place and gets the new value.
     */
    public void put(Object name, Object value)
    {
        // This is a linear search, so put and getValue take time in proportion to the number of
        // names. A null name is matched like any other.
        int index = _names.indexOf(name);
        if (index >= 0)
            _values.set(index, value);
        else
        {
            _names.add(name);
            _values.add(value);
        }
    }

    /**
     * @return the value of the name, or null if it has none.
     */
    public Object getValue(Object name)
    {
        int index = _names.indexOf(name);
        // Null comes back both for an absent name and for a name whose value is null.
        return index >= 0 ? _values.get(index) : null;
    }

    /**
     * @return the names in their order.
     */
    public Enumeration<Object> keys()
    {
        return Collections.enumeration(_names);
    }

    /**
     * Both lists always have the same length, and index i of each forms one pair.
     */
    private final ArrayList<Object> _names = new ArrayList<Object>();
    private final ArrayList<Object> _values = new ArrayList<Object>();
}
