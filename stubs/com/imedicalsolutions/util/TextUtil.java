// Stand-in for the missing library class com.imedicalsolutions.util.TextUtil,
// written from the project's calls.
package com.imedicalsolutions.util;

import com.imedicalsolutions.reports.Statistics;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * String splitting and replacing.
 */
public class TextUtil
{
	/**
	 * Splits a string at any of the delimiter characters; empty tokens are dropped.
	 * @param source text to split
	 * @param delimiter delimiter characters
	 * @return the tokens, in a list that may be changed
	 */
	public static List<String> parseString(String source, String delimiter)
	{
		List<String> tokens = new ArrayList<String>();
		StringTokenizer tok = new StringTokenizer(source, delimiter);
		while ( tok.hasMoreTokens() )
			tokens.add(tok.nextToken());
		return tokens;
	}

	/**
	 * Splits "k1:v1|k2:v2" into a map; each entry is cut at its first key/value delimiter and an
	 * entry without one is skipped.
	 * @param source text to split
	 * @param entry_delimiter delimiter between entries
	 * @param kv_delimiter delimiter between key and value
	 * @return key to value
	 */
	public static Map<String, String> parseMap(String source, String entry_delimiter, String kv_delimiter)
	{
		Map<String, String> map = new HashMap<String, String>();
		for ( String entry : parseString(source, entry_delimiter) )
		{
			int idx = entry.indexOf(kv_delimiter);
			if ( idx > 0 )
				map.put(entry.substring(0, idx), entry.substring(idx+kv_delimiter.length()));
		}
		return map;
	}

	/**
	 * Replaces every occurrence of a literal string, left to right.
	 * @param source text
	 * @param target literal text to find
	 * @param replacement text put in its place
	 * @return the new text
	 */
	public static String replaceString(String source, String target, String replacement)
	{
		return source.replace(target, replacement);
	}

	/**
	 * Removes control characters and the byte order mark.
	 * @param source text
	 * @return the text without them
	 */
	public static String removeInvalidCharacters(String source)
	{
		return source.replaceAll("[\\p{Cntrl}\\uFEFF]", "");
	}

	/**
	 * @param value text
	 * @return true for an integer: digits with an optional sign
	 */
	public static boolean isNumber(String value)
	{
		return value != null && value.matches("[+-]?\\d+");
	}

	/**
	 * Writes the counters as "name,count" lines.
	 * @param filename CSV file to write
	 * @param stats the counters
	 * @throws IOException when the file cannot be written
	 */
	public static void dumpCSVStats(String filename, Statistics stats) throws IOException
	{
		PrintWriter out = new PrintWriter(filename);
		for ( Map.Entry<String, Long> e : stats.getStatistics().entrySet() )
			out.println(e.getKey()+","+e.getValue());
		out.close();
	}
}
