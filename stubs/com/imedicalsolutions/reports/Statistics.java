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
		Long count = counters_.get(key);
		counters_.put(key, count == null ? 1L : count+1);
	}

	/**
	 * @return counter name to count, in name order
	 */
	public Map<String, Long> getStatistics()
	{
		return counters_;
	}
}
