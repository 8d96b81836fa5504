/*
 * Converts ASCII hex digits stored as bytes into an int. parseHexBytes walks a slice of the array
 * from the most significant digit, asks getHexValue for each digit's value, and rejects any value
 * that cannot fit in a signed int. Either method throws NumberFormatException on bad input.
 */
package com.dalvinia.util;

public class HexValueParser
{
    public static int parseHexBytes(byte[] hex_bytes)
    {
        return parseHexBytes(hex_bytes, 0, hex_bytes.length);
    }

    public static int parseHexBytes(byte[] hex_bytes, int offset, int byte_count)
    {
        // Eight digits fit only when the leading digit is 0-7, so "7FFFFFFF" passes while
        // "80000000" is rejected; more than eight digits always fail.
        if (byte_count > 8 || (byte_count==8 && getHexValue(hex_bytes[offset]) > 7))
        {
            throw new NumberFormatException("The hex-string exceeds the capacity of an Integer: " + new String(hex_bytes, offset, byte_count));
        }

        // Each digit is weighted by 16 to the power of its distance from the last digit; for "1A"
        // that is 1*16 + 10 = 26.
        int power = byte_count - 1;
        int sum = 0;
        for (int i=0; i<byte_count; i++)
        {
            if (power == 0)
            {
                sum += getHexValue(hex_bytes[offset+i]);
            }
            else
            {
                // Math.pow returns a double, so the compound assignment converts the double sum
                // back to int.
                sum += getHexValue(hex_bytes[offset+i]) * Math.pow(16, power);
            }
            power--;
        }
        return sum;
    }

    public static int getHexValue(byte hex_value)
    {
        // Accepts '0'-'9', 'a'-'f' and 'A'-'F'; lowercase and uppercase letters both map to 10-15.
        if (hex_value >= ASCII_0 && hex_value <= ASCII_9)
        {
            return hex_value - ASCII_0;
        }
        else if (hex_value >= ASCII_ma && hex_value <= ASCII_mf)
        {
            return 10 + (hex_value -ASCII_ma);
        }
        else if (hex_value >= ASCII_A && hex_value <= ASCII_F)
        {
            return 10 + (hex_value -ASCII_A);
        }
        throw new NumberFormatException("The parameter is not a hex character: " + hex_value);
    }


    private static final byte ASCII_0 = 0x30;
    private static final byte ASCII_9 = 0x39;
    private static final byte ASCII_ma = 0x61;
    private static final byte ASCII_mf = 0x66;
    private static final byte ASCII_A = 0x41;
    private static final byte ASCII_F = 0x46;
}
