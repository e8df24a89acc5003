// Stand-in for the missing library class org.tuftsctsi.algorithms.NewcombBenford,
// written from the project's calls.
package org.tuftsctsi.algorithms;

import java.util.Locale;

/**
 * First-digit (Newcomb-Benford) distribution of a signal's sample values.
 */
public class NewcombBenford
{
	/**
	 * @param signal samples (not changed)
	 * @return the distribution over the whole signal, see {@link #getAdjustedDistribution(int[], int, int)}
	 */
	public static int[] getDistribution(int[] signal)
	{
		return getAdjustedDistribution(signal, 0, signal.length);
	}

	/**
	 * Counts the first significant digit of |x| over a sub-range of the signal.
	 * @param signal samples (not changed)
	 * @param start first index (clamped at 0)
	 * @param stop index after the last one (exclusive, clamped at signal.length)
	 * @return int[10]: [k] for k = 1..9 counts the samples whose first digit is k, [0] counts the zeros
	 */
	public static int[] getAdjustedDistribution(int[] signal, int start, int stop)
	{
		int[] counts = new int[10];
		for ( int i=Math.max(0, start);i < Math.min(signal.length, stop);i++ )
		{
			long v = Math.abs((long) signal[i]);
			while ( v >= 10 )
				v /= 10;
			counts[(int) v]++;
		}
		return counts;
	}

	/**
	 * @param distribution counts as returned by {@link #getAdjustedDistribution(int[], int, int)}
	 * @return "n1,n2,...,n9;chi2=x": the counts of digits 1 to 9 and the chi-square distance of those
	 *         counts from Benford's law P(k) = log10(1+1/k) (0 when there are none)
	 */
	public static String formatDistribution(int[] distribution)
	{
		StringBuilder text = new StringBuilder();
		long total = 0;
		for ( int k=1;k < 10;k++ )
		{
			total += distribution[k];
			text.append(k > 1 ? "," : "").append(distribution[k]);
		}
		double chi2 = 0.0;
		for ( int k=1;k < 10 && total > 0;k++ )
		{
			double expected = total*Math.log10(1.0 + 1.0/k);
			chi2 += (distribution[k] - expected)*(distribution[k] - expected)/expected;
		}
		return text.append(";chi2=").append(String.format(Locale.ROOT, "%.3f", chi2)).toString();
	}
}
