// Stand-in for the missing library class com.imedicalsolutions.reports.Statistics,
// written from the project's calls.
package com.imedicalsolutions.reports;

import java.util.Map;
import java.util.TreeMap;

/**
 * Named counters that start at 0.
 */
public class Statistics
{
	protected Map<String, Long> counters_ = new TreeMap<String, Long>();

	/**
	 * Adds one to a counter.
	 * @param key counter name
	 */
	public void incStatistic(String key)
	{
		counters_.merge(key, 1L, Long::sum);
	}

	/**
	 * @return counter name to count, in name order
	 */
	public Map<String, Long> getStatistics()
	{
		return counters_;
	}
}
