// Stand-in for the missing library class com.imedicalsolutions.util.Formatter,
// written from the project's calls.
package com.imedicalsolutions.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and number formatting.
 */
public class Formatter
{
	/**
	 * @param pattern SimpleDateFormat pattern, e.g. yyyy-MM-dd HH:mm:ss
	 * @param date date to format
	 * @return the formatted date, or "null" for no date
	 */
	public static String formatDate(String pattern, Date date)
	{
		if ( date == null )
			return "null";
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * @param pattern SimpleDateFormat pattern
	 * @param value text to parse; trailing text is ignored
	 * @return the date, or null when the text is missing or does not match the pattern
	 */
	public static Date stringToDate(String pattern, String value)
	{
		if ( value == null )
			return null;
		try
		{
			return new SimpleDateFormat(pattern).parse(value.trim());
		}
		catch ( ParseException err )
		{
			return null;
		}
	}

	/**
	 * @param value number to format
	 * @param pattern '*' for the integer digits, one '*' per decimal after the '.', e.g. "*.***"
	 * @return the number with that many decimals
	 */
	public static String format(double value, String pattern)
	{
		int dot = pattern.indexOf('.');
		int decimals = ( dot < 0 ? 0 : pattern.length()-dot-1 );
		return String.format(Locale.ROOT, "%."+decimals+"f", value);
	}
}
