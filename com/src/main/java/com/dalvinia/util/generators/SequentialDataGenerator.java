package com.dalvinia.util.generators;

import com.aldelix.util.SequenceGenerator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class to provide an ability to generate a sequence of whole
 * numbers within a defined range
 *
 */
public class SequentialDataGenerator extends DataGenerator
{
    public SequentialDataGenerator (boolean fill, long start, long end, long increment,
                                    String prefix, String suffix)
    {
        _fill = fill;
        _l_start = start; _l_end = end; _l_increment = increment;
        _prefix = prefix; _suffix = suffix;
    }

    public List generate (int count, AtomicBoolean keep_going)
    {
        // count is ignored; the range start, end and increment decide how many values there are.
        return new SequenceGenerator().generate (_l_start, _l_end, _l_increment, _fill, _prefix, _suffix, keep_going);
    }

    private void readObject (ObjectInputStream s) throws ClassNotFoundException, IOException
    {
        s.defaultReadObject();
        // if start, end and increment are all set, this is an old version
        if ((_start != -1) && (_end != -1) && (_increment != -1)) {
            _l_start = _start;
            _l_end = _end;
            _l_increment = _increment;
            _start = -1;
            _end = -1;
            _increment = -1;
        }
    }

    public boolean _fill;
    // Deprecated Integer version of start end increment, but still needed for backward combatabilty for saved suites
    @Deprecated
    private int _start = -1;
    @Deprecated
    private int _end = -1;
    @Deprecated
    private int _increment = -1;
    // Long based start, end and increment
    public long _l_start = -1;
    public long _l_end = -1;
    public long _l_increment = -1;
    public String _prefix;
    public String _suffix;
    private static final long serialVersionUID = 6889561638266475925L;
}
