// Stand-in for the missing library class com.ccsi.util.Algorithms,
// written from the project's calls.
package com.ccsi.util;

/**
 * Caliper helpers. AtmAverage, qtinterval and qtcF hand on to com.imedicalsolutions.math.Algorithms,
 * so the calipers and the importers compute the same values.
 */
public class Algorithms
{
	/**
	 * @param data values (not changed)
	 * @param trimPercent percent of the values dropped at each end
	 * @return see com.imedicalsolutions.math.Algorithms#AtmAverage(int[], int)
	 */
	public static int AtmAverage(int[] data, int trimPercent)
	{
		return com.imedicalsolutions.math.Algorithms.AtmAverage(data, trimPercent);
	}

	/**
	 * Net-area axis of a pair of orthogonal leads: the angle of (sum of lead1, sum of lead2) over the
	 * clamped inclusive window [start, stop].
	 * @param lead1 horizontal component
	 * @param lead2 vertical component
	 * @param start first index of the window
	 * @param stop last index of the window (inclusive)
	 * @return angle in degrees, in (-180, 180]; 0 when both sums are 0 or a lead is empty
	 */
	public static double getAxis(int[] lead1, int[] lead2, int start, int stop)
	{
		int length = Math.min(lead1.length, lead2.length);
		if ( length == 0 )
			return 0.0;
		int lo = Math.max(0, Math.min(length-1, start));
		int hi = Math.max(lo, Math.min(length-1, stop));
		long sum1 = 0, sum2 = 0;
		for ( int i=lo;i <= hi;i++ )
		{
			sum1 += lead1[i];
			sum2 += lead2[i];
		}
		if ( sum1 == 0 && sum2 == 0 )
			return 0.0;
		return Math.toDegrees(Math.atan2(sum2, sum1));
	}

	/**
	 * @param rr RR interval in samples
	 * @param sampleRate samples per second
	 * @return see com.imedicalsolutions.math.Algorithms#qtinterval(int, int)
	 */
	public static int qtinterval(int rr, int sampleRate)
	{
		return com.imedicalsolutions.math.Algorithms.qtinterval(rr, sampleRate);
	}

	/**
	 * @param qt QT interval in samples
	 * @param rr RR interval in samples
	 * @param sampleRate samples per second
	 * @return see com.imedicalsolutions.math.Algorithms#qtcF(int, int, int)
	 */
	public static int qtcF(int qt, int rr, int sampleRate)
	{
		return com.imedicalsolutions.math.Algorithms.qtcF(qt, rr, sampleRate);
	}
}
