/*
 * Reads one metric's latest value, either as a Number or as a primitive double.
 */
package com.dalvinia.monitoring;

public interface IMetricAccessor {

    public abstract Number getLastValue() throws SampleDefinitionChangedException;

    public abstract double getLastDoubleValue() throws SampleDefinitionChangedException;

}
