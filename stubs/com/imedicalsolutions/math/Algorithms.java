// Stand-in for the missing library class com.imedicalsolutions.math.Algorithms,
// written from the project's calls.
package com.imedicalsolutions.math;

import java.util.Arrays;

/**
 * Trimmed mean and QT helpers. com.ccsi.util.Algorithms hands its AtmAverage, qtinterval and qtcF
 * on to this class.
 */
public class Algorithms
{
	// QTc (s) that qtinterval expects: QT = 0.41 s at RR = 1 s
	private static final double EXPECTED_QTC_S = 0.41;

	/**
	 * Alpha-trimmed mean with the same share trimmed at each end.
	 * @param data values (not changed)
	 * @param trimPercent percent of the values dropped at each end
	 * @return as {@link #AtmAverage(int[], int, int)} with trimPercent at both ends
	 */
	public static int AtmAverage(int[] data, int trimPercent)
	{
		return AtmAverage(data, trimPercent, trimPercent);
	}

	/**
	 * Alpha-trimmed mean: sorts a copy, drops floor(n*lowPercent/100) of the smallest and
	 * floor(n*highPercent/100) of the largest values, always keeping at least one, and averages the rest.
	 * @param data values (not changed)
	 * @param lowPercent percent of the values dropped at the low end
	 * @param highPercent percent of the values dropped at the high end
	 * @return rounded mean of the kept values; 0 for an empty array
	 */
	public static int AtmAverage(int[] data, int lowPercent, int highPercent)
	{
		if ( data.length == 0 )
			return 0;
		int[] sorted = Arrays.copyOf(data, data.length);
		Arrays.sort(sorted);
		int lo = (int) (((long) sorted.length*Math.max(0, lowPercent))/100);
		int hi = sorted.length - (int) (((long) sorted.length*Math.max(0, highPercent))/100);
		if ( hi <= lo )
		{
			lo = Math.min(lo, sorted.length-1);
			hi = lo+1;
		}
		long sum = 0;
		for ( int i=lo;i < hi;i++ )
			sum += sorted[i];
		return (int) Math.round((double) sum/(hi-lo));
	}

	/**
	 * Expected QT for a heart rate (Fridericia): QT = 0.41 s * cube root of RR in seconds.
	 * @param rr RR interval in samples
	 * @param sampleRate samples per second
	 * @return expected QT in samples, e.g. RR 400 samples at 500 Hz (0.8 s) gives 190 samples (380 ms);
	 *         0 when rr or sampleRate is not positive
	 */
	public static int qtinterval(int rr, int sampleRate)
	{
		if ( rr <= 0 || sampleRate <= 0 )
			return 0;
		return (int) Math.round(EXPECTED_QTC_S*Math.cbrt((double) rr/sampleRate)*sampleRate);
	}

	/**
	 * Fridericia-corrected QT: QTc = QT / cube root of RR in seconds.
	 * @param qt QT interval in samples
	 * @param rr RR interval in samples
	 * @param sampleRate samples per second
	 * @return QTc in samples; qt itself when rr or sampleRate is not positive
	 */
	public static int qtcF(int qt, int rr, int sampleRate)
	{
		if ( rr <= 0 || sampleRate <= 0 )
			return qt;
		return (int) Math.round(qt/Math.cbrt((double) rr/sampleRate));
	}
}
