package com.dalvinia.net;

/**
 * Defines the different network speed options available to the user.
 */
public class NetworkSpeedSetting implements Comparable<NetworkSpeedSetting> {
    private final String _name;
    /**
     * Speed is in bits per second; Double.POSITIVE_INFINITY stands for unlimited.
     */
    private final double _download_speed;

    /**
     * Creates a new setting.
     * 
     * @param name Name of this speed setting
     * @param downloadSpeed The maximum download speed in bits/second
     */
    public NetworkSpeedSetting(String name, double downloadSpeed) {
        _name = name;
        _download_speed = downloadSpeed;
    }

    /**
     * @return The name of this network speed option, in the active locale
     */
    public String getName() {
        return _name;
    }

    /**
     * {@inheritDoc}
     */
    public int compareTo(NetworkSpeedSetting other) {
        // Ordering is by speed alone, so a sorted set keeps only one setting per speed regardless
        // of name, and unlimited sorts last.
        return Double.compare(_download_speed, other._download_speed);
    }

    /**
     * @return The maximum download speed, in bits per second
     */
    public double getDownloadSpeedBitsPerSec() {
        return _download_speed;
    }

    /**
     * Note: this will return Integer.MAX_VALUE if the speed was
     * "greater than Integer.MAX_VALUE", and 0 for an unlimited speed.
     * 
     * @return The maximum download speed, in bits per second. Use this method
     *         only for legacy code relying on the old signed 32-bit "int"
     *         representation of network speeds.
     */
    @Deprecated
    public int getOldDownloadSpeedBitsPerSec() {
        //
        // unlimited speed is represented as 0
        //
        if (_download_speed == Double.POSITIVE_INFINITY)
            return 0;
        // A narrowing cast from double to int clamps anything above Integer.MAX_VALUE to
        // Integer.MAX_VALUE and truncates any fraction.
        return (int) _download_speed;
    }

    /**
     * Objects are considered equal if the download speed values are exactly
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        // Only the speed is compared, never the name, which matches compareTo.
        return ((obj instanceof NetworkSpeedSetting))
                && (((NetworkSpeedSetting) obj)._download_speed == _download_speed);
    }

    /**
     * Hash the object according to the uniqueness required by the
     * {@link #equals(Object)} method.
     */
    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(_download_speed);
        // This uses the same bit folding as Double.hashCode, mixed with the class hash.
        return ((int) (bits ^ (bits >>> 32))) ^ NetworkSpeedSetting.class.hashCode();
    }
}
