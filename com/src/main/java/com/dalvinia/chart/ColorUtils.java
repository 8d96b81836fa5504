/*
 * Turns a colour into a six-digit HTML hex code with a leading '#'. Alpha is ignored.
 */
package com.dalvinia.chart;

import java.awt.Color;

public class ColorUtils
{
	public static String getHtmlColorCode(Color c)
	{
		StringBuilder result = new StringBuilder(7);
		
		result.append('#');
		String red_value = Integer.toHexString(c.getRed());
		
		// toHexString does not pad, so single-digit channels get a leading zero. For example,
		// Color(10, 255, 0) gives "a", "ff" and "0", which become "#0aff00".
		if(red_value.length() == 1)
		{
			result.append('0');
		}

		result.append(red_value);
		String green_value = Integer.toHexString(c.getGreen());
		
		if(green_value.length() == 1)
		{
			result.append('0');
		}

		result.append(green_value);
		String blue_value = Integer.toHexString(c.getBlue());
		
		if(blue_value.length() == 1)
		{
			result.append('0');
		}

		result.append(blue_value);
		return result.toString();
	}
}
