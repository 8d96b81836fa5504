package com.dalvinia.net;

import com.dalvinia.net.http.HttpTransactionMetrics;

/**
 * Implements speed calculation based on both the request and response phases of
 * the HTTP transaction.
 */
public class EffectiveSpeedMeasurement extends SpeedMeasurement {
    public static final EffectiveSpeedMeasurement INSTANCE =
            new EffectiveSpeedMeasurement();

    @Override
    protected long getTimeMs(HttpTransactionMetrics metrics) {
        // Request time is added to the time computed by the parent, so the same size is spread
        // over a longer interval and the speed comes out lower than download-only.
        return metrics.getRequestDuration() + super.getTimeMs(metrics);
    }
}
