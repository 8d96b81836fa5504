package com.dalvinia.net.http.parsing;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A cache of re-usable SimpleDateFormat objects.
 */
public class HttpParsers
{
/****************************************************************************
* 
*  P U B L I C   A P I
* 
****************************************************************************/
    
    /**
     * Gets a date from a string, trying each of the configured date formats in turn.
     * 
     * @param date_str The date string to parse
     * @return The parsed date
     * @throws ParseException When no format can parse the string
     */
    public static Date parseDate(String date_str) throws ParseException 
    {
        ParseException last_error = null;
        for (int i = 0; i < FORMATTERS.length; i++) 
        {
            /*
              DateFormat is not thread-safe, so each shared formatter
              is used under its own lock.
            */
            DateFormat formatter = FORMATTERS[i];
            try
            {
                synchronized (formatter)
                {
                    // Returns on the first format that parses; order in the configured list sets
                    // priority.
                    return formatter.parse(date_str);
                }
            }
            catch (ParseException ex)
            {
                last_error = ex;
            }
        }
        // Only the last failure is thrown; with no usable formats last_error is null and this
        // throws NullPointerException.
        throw (last_error);
    }

    
/*************************************************************************************************
* 
*  V A R I A B L E S
* 
*************************************************************************************************/
    
    private static final DateFormat[] FORMATTERS;
    
    static
    {
        String[] date_styles = SystemProperties.getInstance().getHttpDateFormatStyles();
        List<DateFormat> list = new ArrayList<DateFormat>(date_styles.length);
        for (int i = 0; i < date_styles.length; i++)
        {
            try
            {
                // an optional locale follows the pattern, separated by 0x1D
                int pos = date_styles[i].lastIndexOf((char)0x1D);
                Locale locale = Locale.ENGLISH;
                String pattern = date_styles[i];
                if (pos >= 0)
                {
                    locale = new Locale(date_styles[i].substring(pos + 1));
                    pattern = date_styles[i].substring(0, pos);
                }
                list.add(new SimpleDateFormat(pattern, locale));
            }
            catch (IllegalArgumentException iae)
            {
                Debug.log.out("Invalid time pattern " + date_styles[i], iae);
            }
        }
        FORMATTERS = list.toArray(new DateFormat[list.size()]);
    }
    
}
