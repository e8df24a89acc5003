// Stand-in for the missing library class com.ccsi.math.MathFunctions,
// written from the project's calls.
package com.ccsi.math;

/**
 * Integer signal helpers.
 * <p>
 * Windows are inclusive, [start, stop], and clamped to the array: a window reaching past either end is
 * cut at the end, and an inverted window is the single sample at the clamped start. No method throws
 * on a window or changes its input array. Windowed {value, offset} results count the offset from the
 * start that was passed in, so start + offset is always the sample index. Conversions between samples
 * and ms truncate toward zero.
 */
public class MathFunctions
{
	/**
	 * @param ms duration in milliseconds
	 * @param sampleRate samples per second
	 * @return ms*sampleRate/1000, truncated; e.g. 20 ms at 500 Hz is 10 samples
	 */
	public static int msToSamples(int ms, int sampleRate)
	{
		return (int) (((long) ms*sampleRate)/1000);
	}

	/**
	 * @param samples number of samples (may be negative)
	 * @param sampleRate samples per second
	 * @return samples*1000/sampleRate, truncated
	 */
	public static int samplesToMS(int samples, int sampleRate)
	{
		return (int) (((long) samples*1000)/sampleRate);
	}

	/**
	 * @param data signal
	 * @param start first index of the window
	 * @param stop last index of the window (inclusive)
	 * @return {largest value, its first index - start}; {0, 0} for an empty array
	 */
	public static int[] getMax(int[] data, int start, int stop)
	{
		return extreme(data, start, stop, 1, false);
	}

	/**
	 * @param data signal
	 * @param start first index of the window
	 * @param stop last index of the window (inclusive)
	 * @return {smallest (signed) value, its first index - start}; {0, 0} for an empty array
	 */
	public static int[] getMin(int[] data, int start, int stop)
	{
		return extreme(data, start, stop, -1, false);
	}

	/**
	 * @param data signal
	 * @param start first index of the window
	 * @param stop last index of the window (inclusive)
	 * @return {largest absolute value (never negative), its first index - start}; {0, 0} for an empty array
	 */
	public static int[] getAbsMax(int[] data, int start, int stop)
	{
		return extreme(data, start, stop, 1, true);
	}

	/**
	 * @param data values
	 * @return mean of all values, rounded; 0 for an empty array
	 */
	public static int getMean(int[] data)
	{
		return getMean(data, 0, data.length-1);
	}

	/**
	 * @param data signal
	 * @param start first index of the window
	 * @param stop last index of the window (inclusive)
	 * @return mean over the clamped window, rounded; 0 for an empty array
	 */
	public static int getMean(int[] data, int start, int stop)
	{
		return (int) Math.round(com.imedicalsolutions.math.MathFunctions.getMean(window(data, start, stop)));
	}

	/**
	 * @param data values (not reordered)
	 * @return median, the rounded average of the two middle values for an even count; 0 for an empty array
	 */
	public static int getMedian(int[] data)
	{
		return getMedian(data, 0, data.length-1);
	}

	/**
	 * @param data signal (not reordered)
	 * @param start first index of the window
	 * @param stop last index of the window (inclusive)
	 * @return median over the clamped window, as {@link #getMedian(int[])}
	 */
	public static int getMedian(int[] data, int start, int stop)
	{
		return (int) Math.round(com.imedicalsolutions.math.MathFunctions.getMedian(window(data, start, stop)));
	}

	/**
	 * @param data values
	 * @return largest minus smallest value; 0 for an empty array
	 */
	public static int getRange(int[] data)
	{
		return getMax(data, 0, data.length-1)[0] - getMin(data, 0, data.length-1)[0];
	}

	/**
	 * @param data values
	 * @return population standard deviation (divides by n); 0 for an empty array
	 */
	public static double getStandardDeviation(int[] data)
	{
		if ( data.length == 0 )
			return 0.0;
		double[] values = window(data, 0, data.length-1);
		double mean = com.imedicalsolutions.math.MathFunctions.getMean(values);
		double sum = 0.0;
		for ( double v : values )
			sum += (v - mean)*(v - mean);
		return Math.sqrt(sum/values.length);
	}

	/**
	 * @param value a number
	 * @return -1, 0 or +1
	 */
	public static int sign(int value)
	{
		return Integer.signum(value);
	}

	/**
	 * Copies the clamped window [start, stop] as doubles.
	 */
	private static double[] window(int[] data, int start, int stop)
	{
		if ( data.length == 0 )
			return new double[0];
		int lo = clamp(start, data.length);
		int hi = Math.max(lo, clamp(stop, data.length));
		double[] values = new double[hi-lo+1];
		for ( int i=lo;i <= hi;i++ )
			values[i-lo] = data[i];
		return values;
	}

	/**
	 * Finds the first largest of sign*value (or of |value|) in the clamped window.
	 */
	private static int[] extreme(int[] data, int start, int stop, int sign, boolean abs)
	{
		if ( data.length == 0 )
			return new int[] {0, 0};
		int lo = clamp(start, data.length);
		int hi = Math.max(lo, clamp(stop, data.length));
		int best = lo;
		long bestv = key(data[lo], sign, abs);
		for ( int i=lo+1;i <= hi;i++ )
		{
			long v = key(data[i], sign, abs);
			if ( v > bestv )
			{
				best = i;
				bestv = v;
			}
		}
		int value = ( abs ? (int) Math.min(Integer.MAX_VALUE, bestv) : data[best] );
		return new int[] {value, best-start};
	}

	private static long key(int value, int sign, boolean abs)
	{
		return ( abs ? Math.abs((long) value) : (long) sign*value );
	}

	private static int clamp(int index, int length)
	{
		return Math.max(0, Math.min(length-1, index));
	}
}
