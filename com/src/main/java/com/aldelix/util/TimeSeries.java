package com.aldelix.util;

import java.util.Vector;

/**
 * Samples ({@link Timed}) in the order they were taken, over the span of a {@link Timeable}.
 */
public class TimeSeries extends Timeable
{
    public TimeSeries()
    {
    }

    /**
     * Appends a sample.
     */
    public synchronized void add(Timed sample)
    {
        _vec.addElement(sample);
    }

    /**
     * @return the number of samples.
     */
    public synchronized int length()
    {
        return _vec.size();
    }

    public synchronized Timed elementAt(int index)
    {
        // Every element is expected to be a Timed; the cast fails otherwise.
        return (Timed)_vec.elementAt(index);
    }

    /**
     * @return the latest sample, or null when there is none.
     */
    public synchronized Timed getLastValue()
    {
        if (_vec.isEmpty())
            return null;
        return (Timed)_vec.lastElement();
    }

    /**
     * @return an enumeration of the samples in order.
     */
    public TimeSeriesEnumeration getDataVector()
    {
        // The enumeration reads the live vector, so it sees samples added later. After
        // extractSamples it goes on walking the extracted vector.
        return new TimeSeriesEnumeration(_vec);
    }

    /**
     * Removes all samples.
     */
    public synchronized void clearData()
    {
        _vec.removeAllElements();
    }

    /**
     * Takes all samples out of this series: they are returned in the vector that held them, and
     * this series goes on with <code>replacement</code>, emptied, as its (empty) vector.
     *
     * @param replacement vector to keep the next samples in; a new one is made when null.
     * @return the samples taken.
     */
    public synchronized Vector extractSamples(Vector replacement)
    {
        Vector samples = _vec;
        // Reusing the current vector would empty the very samples being returned, so a fresh
        // vector is made instead.
        if (replacement == null || replacement == samples)
            replacement = new Vector();
        else
            replacement.removeAllElements();
        _vec = replacement;
        return samples;
    }

    /**
     * The copy has its own vector holding the same samples.
     */
    public Object clone() throws CloneNotSupportedException
    {
        // Object.clone would leave both series sharing one vector. The copy is taken under the
        // lock so that no add lands halfway through it.
        TimeSeries clone = (TimeSeries)super.clone();
        synchronized (this)
        {
            clone._vec = (Vector)_vec.clone();
        }
        return clone;
    }

    /**
     * @serial the samples, oldest first.
     */
    protected Vector _vec = new Vector();
    /**
     * Changing this value makes previously serialized series unreadable.
     */
    static final long serialVersionUID = -3420871045631917316L;
}
