package com.dalvinia.net;

import com.dalvinia.net.http.HttpTransactionMetrics;

/**
 * The size and time a transaction's network speed is taken from, read from its metrics. By
 * default the whole size of the transaction (request and response) is taken over the duration of
 * the response; subclasses choose other sizes and times.
 */
public abstract class SpeedMeasurement {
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
        // Time is the response duration alone while the size counts the request too; a subclass
        // changing one should check the other still matches.
        return metrics.getResponseDuration();
    }
}
