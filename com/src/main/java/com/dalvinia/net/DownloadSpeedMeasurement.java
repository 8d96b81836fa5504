package com.dalvinia.net;

import com.dalvinia.net.http.HttpTransactionMetrics;

/**
 * Implements speed calculation based solely on the response (download) portion
 * of the HTTP transaction. The first response packet is ignored.
 */
public class DownloadSpeedMeasurement extends SpeedMeasurement {
    public static final DownloadSpeedMeasurement INSTANCE =
            new DownloadSpeedMeasurement();

    @Override
    protected long getSize(HttpTransactionMetrics metrics) {
        // The first response packet is left out of the size, which matches how getResponseDuration
        // is used as the time base.
        return metrics.getResponseSize()
                - metrics.getSizeOfFirstResponsePacket();
    }

    @Override
    protected long getTimeMs(HttpTransactionMetrics metrics) {
        return metrics.getResponseDuration();
    }
}
