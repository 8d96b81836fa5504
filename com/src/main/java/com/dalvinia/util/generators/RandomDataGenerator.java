/*
 * Produces count random alphabetic or numeric strings by setting up a RandomGenerator from the
 * stored width, maximum width, prefix and suffix fields and passing keep_going on so a caller can
 * stop generation early.
 */
package com.dalvinia.util.generators;

import com.aldelix.util.RandomGenerator;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class to provide an ability to generate a random sequence of alphanumeric
 * values.
 *
 */
public class RandomDataGenerator extends DataGenerator
{
    public RandomDataGenerator (boolean alpha, int width, int max_width, String prefix, String suffix)
    {
        _alpha = alpha;
        _width = width;
        _max_width = max_width;
        _prefix = prefix;
        _suffix = suffix;
    }


    public List generate (int count, AtomicBoolean keep_going)
    {
        RandomGenerator rg = new RandomGenerator();
        // mode 0 is alphabetical, mode 1 is numeric
        if (_alpha)
            rg.setMode (0);
        else
            rg.setMode (1);

        // A null or empty prefix or suffix is passed on as null, so both cases reach the generator
        // in the same form.
        String prefix = _prefix;
        if ((prefix == null) || (prefix.length() < 1))
            prefix = null;
        String suffix = _suffix;
        if ((suffix == null) || (suffix.length() < 1))
            suffix = null;

        return rg.generate (_width, _max_width, count, prefix, suffix, keep_going );
    }

    public boolean _alpha;
    public int _width;
    public int _max_width;
    public String _prefix;
    public String _suffix;

    static final long serialVersionUID = 8570911117535959458L;
}
