package com.dalvinia.net;

import com.dalvinia.net.http.HttpTransactionMetrics;

/**
 * Calculates the network speed a transaction achieved from its metrics. By default the whole
 * size of the transaction (request and response) is taken over the duration of the response;
 * subclasses choose other sizes and times.
 */
public abstract class SpeedMeasurement {
    /**
     * @return the speed in bits per second, or {@link Double#NaN} when the time is not positive
     */
    public double getSpeed(HttpTransactionMetrics metrics) {
        long time_ms = getTimeMs(metrics);
        if (time_ms <= 0)
            return Double.NaN;
        return getSize(metrics) * 8 * 1000.0 / time_ms;
    }

    /**
     * @return the number of bytes counted, in bytes
     */
    protected long getSize(HttpTransactionMetrics metrics) {
        return metrics.getSize();
    }

    /**
     * @return the time the bytes took, in milliseconds
     */
    protected long getTimeMs(HttpTransactionMetrics metrics) {
        return metrics.getResponseDuration();
    }
}
