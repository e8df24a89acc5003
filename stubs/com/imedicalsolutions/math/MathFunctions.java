// Stand-in for the missing library class com.imedicalsolutions.math.MathFunctions,
// written from the project's calls.
package com.imedicalsolutions.math;

import java.util.Arrays;

/**
 * Mean and median of double values. com.ccsi.math.MathFunctions hands its int versions on to these.
 */
public class MathFunctions
{
	/**
	 * @param data values (not changed)
	 * @return arithmetic mean, NaN for no values
	 */
	public static double getMean(double[] data)
	{
		double sum = 0.0;
		for ( double v : data )
			sum += v;
		return sum/data.length;
	}

	/**
	 * @param data values (not changed: a copy is sorted)
	 * @return the middle value; for an even count the average of the two middle values; NaN for no values
	 */
	public static double getMedian(double[] data)
	{
		if ( data.length == 0 )
			return Double.NaN;
		double[] sorted = Arrays.copyOf(data, data.length);
		Arrays.sort(sorted);
		int mid = sorted.length/2;
		if ( sorted.length % 2 == 1 )
			return sorted[mid];
		return (sorted[mid-1] + sorted[mid])/2.0;
	}
}
