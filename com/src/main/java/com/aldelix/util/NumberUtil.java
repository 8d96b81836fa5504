package com.aldelix.util;

import java.text.DecimalFormat;

/**
 * Formats numbers for display: counts with grouping, fractions as percentages, byte sizes and
 * transfer speeds. Formats follow the default locale.
 * <p>
 * Byte sizes and byte speeds step by 1024 (B, KB, MB, GB, TB); bit speeds step by 1000 (bps,
 * Kbps, Mbps, Gbps). The unit is separated from the number by a space unless a separator is
 * given, e.g. a non-breaking space or "&amp;nbsp;" for HTML.
 */
public class NumberUtil
{
    private static final String BitsPS_SUFFIX = "bps";
    public static final String KbitsPS_SUFFIX = "Kbps";
    public static final String MbitsPS_SUFFIX = "Mbps";
    public static final String GbitsPS_SUFFIX = "Gbps";

    private static final String[] BITS_PS_SUFFIXES = { BitsPS_SUFFIX, KbitsPS_SUFFIX, MbitsPS_SUFFIX, GbitsPS_SUFFIX };
    private static final String[] BYTES_SUFFIXES = { "B", "KB", "MB", "GB", "TB" };
    private static final String[] BYTES_PS_SUFFIXES = { "B/s", "KB/s", "MB/s", "GB/s", "TB/s" };

    private static final String DEFAULT_UNITS_SEPARATOR = " ";

    /**
     * @return the value with digit grouping, e.g. "12,345".
     */
    public static String formatInteger(long value)
    {
        // A new DecimalFormat is made each call because the class is not thread-safe. The grouping
        // symbol comes from the default locale.
        return new DecimalFormat("#,##0").format(value);
    }

    /**
     * @return the value, rounded to a whole number, with digit grouping.
     */
    public static String formatInteger(Number value)
    {
        // This uses DecimalFormat's default HALF_EVEN rounding, e.g. 2.5 gives "2" and 3.5 gives
        // "4".
        return new DecimalFormat("#,##0").format(value);
    }

    /**
     * @return a whole percentage with the percent sign, e.g. 45 gives "45%".
     */
    public static String formatIntegerAsPercent(int percent)
    {
        return formatInteger(percent) + "%";
    }

    /**
     * @return the fraction as a whole percentage, e.g. 0.456 gives "46%".
     */
    public static String formatFractionAsPercent(float fraction)
    {
        // The percent pattern multiplies by 100 before rounding, e.g. 0.456 gives 45.6 and so
        // "46%".
        return new DecimalFormat("#,##0%").format(fraction);
    }

    /**
     * @return the fraction as a percentage with one decimal digit, e.g. 0.4567 gives "45.7%".
     */
    public static String formatFractionAsPercent1DecimalDigit(float fraction)
    {
        return new DecimalFormat("#,##0.0%").format(fraction);
    }

    /**
     * @return the fraction as a percentage with a decimal digit only when it is not zero, e.g.
     * 0.9 gives "90%" and 0.999 gives "99.9%".
     */
    public static String formatFractionAsPercent1DecimalDigitOptional(float fraction)
    {
        return new DecimalFormat("#,##0.#%").format(fraction);
    }

    /**
     * @return the fraction as a percentage with two decimal digits, e.g. 0.4567 gives "45.67%".
     */
    public static String formatFractionAsPercent2DecimalDigit(float fraction)
    {
        return new DecimalFormat("#,##0.00%").format(fraction);
    }

    /**
     * @return milliseconds shown as seconds with up to three decimal digits, e.g. 1500 gives "1.5".
     */
    public static String formatDurationMillisAsSeconds(long millis)
    {
        // For example, 1234567 gives "1,234.567".
        return new DecimalFormat("#,##0.###").format(millis / 1000.0);
    }

    /**
     * @return a byte count with its unit, e.g. 512 gives "512 B" and 1536 gives "1.5 KB".
     */
    public static String formatBytes(double bytes)
    {
        return formatBytes(bytes, DEFAULT_UNITS_SEPARATOR);
    }

    /**
     * @return a byte count with its unit after the given separator.
     */
    public static String formatBytes(double bytes, String units_separator)
    {
        return formatScaled(bytes, 1024, BYTES_SUFFIXES, new StringBuffer(), units_separator).toString();
    }

    /**
     * Appends a speed in bits per second, scaled by 1000, e.g. 1500000 gives "1.5 Mbps".
     *
     * @return the buffer appended to.
     */
    public static StringBuffer formatBitsTransferSpeed(double bits_per_second, StringBuffer buffer, String units_separator)
    {
        return formatScaled(bits_per_second, 1000, BITS_PS_SUFFIXES, buffer, units_separator);
    }

    /**
     * Appends a speed in bytes per second, scaled by 1024, e.g. 1536 gives "1.5 KB/s".
     *
     * @return the buffer appended to.
     */
    public static StringBuffer formatBytesTransferSpeed(double bytes_per_second, StringBuffer buffer, String units_separator)
    {
        return formatScaled(bytes_per_second, 1024, BYTES_PS_SUFFIXES, buffer, units_separator);
    }

    /**
     * Divides the value by the step until it is below the step or the largest unit is reached.
     * The smallest unit is shown without decimals, the others with one decimal digit at most.
     */
    static StringBuffer formatScaled(double value, double step, String[] suffixes, StringBuffer buffer, String units_separator)
    {
        if (buffer == null)
            buffer = new StringBuffer();
        int unit = 0;
        // The absolute value is used, so negative values scale too. For example, 1536 with step
        // 1024 gives 1.5 and "KB". Past the last unit the number just grows, e.g. 5e15 bytes gives
        // "4,547.5 TB".
        while (Math.abs(value) >= step && unit < suffixes.length - 1)
        {
            value /= step;
            unit++;
        }
        // The unit is chosen before rounding, so 1023.7 bytes shows as "1,024 B" and 1048575 bytes
        // as "1,024 KB".
        DecimalFormat format = new DecimalFormat(unit == 0 ? "#,##0" : "#,##0.#");
        buffer.append(format.format(value));
        // A null separator falls back to a plain space.
        buffer.append(units_separator == null ? DEFAULT_UNITS_SEPARATOR : units_separator);
        buffer.append(suffixes[unit]);
        return buffer;
    }
}
