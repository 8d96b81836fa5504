/*
 * Holds one marker's label, value and color; LineChart draws it on the range axis of _yaxis_index
 * when _y_axis is set, otherwise on the domain axis.
 */
package com.dalvinia.chart;

import java.awt.Color;

public class MarkerDescriptor
{
    String _description;
    Number _value;
    Color _color;
    int _yaxis_index;

    public MarkerDescriptor(String description, Number value, Color color, boolean y_axis, int yaxis_index)
    {
        _description = description;
        _value = value;
        _color = color;
        _y_axis = y_axis;
        _yaxis_index = yaxis_index;
    }

    boolean _y_axis = true;
}
