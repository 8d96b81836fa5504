/*
 * Checked PerformanceMonitorException that checkSampleDefinition, createSample and populateSample
 * declare for a given sample group definition.
 */
package com.dalvinia.monitoring;

public class SampleDefinitionChangedException extends PerformanceMonitorException {

    public SampleDefinitionChangedException() {
        super();
    }

    public SampleDefinitionChangedException(String message) {
        super(message);
    }

    public SampleDefinitionChangedException(Throwable cause) {
        super(cause);
    }

    public SampleDefinitionChangedException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 4299048489790947884L;

}
