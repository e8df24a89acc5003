// Stand-in for the missing library class com.imedicalsolutions.util.IntegerComparator,
// written from the project's calls.
package com.imedicalsolutions.util;

import java.util.Comparator;

/**
 * Orders integers ascending.
 */
public class IntegerComparator implements Comparator<Integer>
{
	/** {@inheritDoc} */
	@Override
	public int compare(Integer a, Integer b)
	{
		return Integer.compare(a, b);
	}
}
