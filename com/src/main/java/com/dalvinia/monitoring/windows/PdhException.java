/*
 * Exception for Windows Performance Data Helper failures that carries the raw status code. With no
 * caller message, the text comes from a resource bundle keyed by the code in hex. toString always
 * adds the code, and getDisplayMessage uses the code only when there is no message text.
 */
package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class PdhException extends PerformanceMonitorException
{
    /**
     * The Windows Performance Data Helper error code associated with this exception.
     */
    public final int ERROR_CODE;
    private static final long serialVersionUID = 2392037929603493847L;
    
    /**
     * Known PDH status values, written as signed ints because their top bit is set.
     */
    public static final int PDH_CSTATUS_NO_OBJECT = 0xc0000bb8;
    public static final int PDH_CSTATUS_NO_COUNTER = 0xc0000bb9;
    public static final int PDH_NO_DATA = 0x800007d5;
    
    public PdhException(int error_code, String msg)
    {
        super( findMessage(msg, error_code) );
        ERROR_CODE = error_code;
    }
    
    public PdhException(int error_code, String msg, Throwable cause)
    {
        super( findMessage(msg, error_code), cause );
        ERROR_CODE = error_code;
    }
    
    /**
     * A given message is trimmed. Otherwise the bundle named after this class is searched with the
     * lowercase hex code without "0x" as the key, so PDH_NO_DATA looks up "800007d5". A missing
     * bundle or key leaves the message null.
     */
    private static String findMessage(String given, int error_code)
    {
        String result = given;
        if (result == null)
        {
            try
            {
                ResourceBundle prop = ResourceBundle.getBundle(PdhException.class.getName());
                result = prop.getString(Integer.toHexString(error_code));
            }
            catch (MissingResourceException ex)
            {
                //leave result as null
            }
        }
        else
        {
            result = result.trim();
        }
        return result;
    }
    
    @Override
    public String toString()
    {
        // The code is always appended, even when the message already came from the bundle.
        return super.toString()+", "+errorCodeMessage();
    }
    
    /**
     * Falls back to text like "Error code=0xc0000bb8" when neither the caller nor the bundle gave
     * a message.
     */
    public String getDisplayMessage()
    {
        String result = getMessage();
        if (result == null)
            result = errorCodeMessage();
        return result;
    }
    
    private String errorCodeMessage()
    {
        return "Error code=0x"+Integer.toHexString(ERROR_CODE);
    }
}
