/*
 * Checked exception raised by monitoring code when a counter cannot be created, resolved or
 * evaluated. Its four constructors mirror those of Exception.
 */
package com.dalvinia.monitoring;

public class PerformanceMonitorException
    extends Exception
{
    public PerformanceMonitorException() {
        super();
    }

    public PerformanceMonitorException(String message) {
        super(message);
    }

    public PerformanceMonitorException(Throwable cause) {
        super(cause);
    }

    public PerformanceMonitorException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = -3369093864629890943L;
}
