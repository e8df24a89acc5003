// Stand-in for the missing library class com.ccsi.signalprocess.Filters,
// written from the project's calls.
package com.ccsi.signalprocess;

/**
 * Zero-phase IIR filtering.
 */
public class Filters
{
	/**
	 * Forward-backward (zero-phase) IIR filtering, as filtfilt: the signal is extended at both ends by
	 * an odd reflection of min(3*(taps-1), n-1) samples, filtered forward and then backward from
	 * steady-state initial conditions, and cut back to its length. The magnitude response is the square
	 * of the filter's, with no delay.
	 * @param a denominator coefficients, a[0] first (y[n] = sum b[k]x[n-k] - sum_{k>=1} a[k]y[n-k], over a[0])
	 * @param b numerator coefficients
	 * @param signal samples (not changed)
	 * @return filtered samples, rounded and clamped to int, same length as signal
	 */
	public static int[] fwdBckFilterInt(double[] a, double[] b, int[] signal)
	{
		int n = signal.length;
		int[] out = new int[n];
		if ( n == 0 )
			return out;
		int taps = Math.max(a.length, b.length);
		double[] an = new double[taps];
		double[] bn = new double[taps];
		for ( int k=0;k < taps;k++ )
		{
			an[k] = ( k < a.length ? a[k]/a[0] : 0.0 );
			bn[k] = ( k < b.length ? b[k]/a[0] : 0.0 );
		}
		int pad = Math.min(3*(taps-1), n-1);
		double[] x = new double[n + 2*pad];
		for ( int i=0;i < pad;i++ )
		{
			x[i] = 2.0*signal[0] - signal[pad-i];
			x[pad+n+i] = 2.0*signal[n-1] - signal[n-2-i];
		}
		for ( int i=0;i < n;i++ )
			x[pad+i] = signal[i];

		double[] zi = steadyState(an, bn);
		filter(an, bn, x, zi);
		reverse(x);
		filter(an, bn, x, zi);
		reverse(x);

		for ( int i=0;i < n;i++ )
			out[i] = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(x[pad+i])));
		return out;
	}

	/**
	 * Filters x in place (direct form II transposed), the state starting at zi*x[0].
	 */
	private static void filter(double[] a, double[] b, double[] x, double[] zi)
	{
		int m = zi.length;
		double[] z = new double[m];
		for ( int j=0;j < m;j++ )
			z[j] = zi[j]*x[0];
		for ( int k=0;k < x.length;k++ )
		{
			double xk = x[k];
			double y = b[0]*xk + ( m > 0 ? z[0] : 0.0 );
			for ( int j=0;j < m-1;j++ )
				z[j] = b[j+1]*xk + z[j+1] - a[j+1]*y;
			if ( m > 0 )
				z[m-1] = b[m]*xk - a[m]*y;
			x[k] = y;
		}
	}

	/**
	 * State of the filter after a long run of unit input: solves (I - A^T) zi = b[1:] - a[1:]*b[0], A the
	 * companion matrix of a. A singular system (e.g. a pole at 1) gives a zero state.
	 */
	private static double[] steadyState(double[] a, double[] b)
	{
		int m = a.length-1;
		double[][] mat = new double[m][m+1];
		for ( int i=0;i < m;i++ )
		{
			mat[i][i] = 1.0;
			mat[i][0] += a[i+1];
			if ( i+1 < m )
				mat[i][i+1] -= 1.0;
			mat[i][m] = b[i+1] - a[i+1]*b[0];
		}
		for ( int c=0;c < m;c++ )
		{
			int p = c;
			for ( int r=c+1;r < m;r++ )
				if ( Math.abs(mat[r][c]) > Math.abs(mat[p][c]) )
					p = r;
			if ( Math.abs(mat[p][c]) < 1e-12 )
				return new double[m];
			double[] t = mat[c]; mat[c] = mat[p]; mat[p] = t;
			for ( int r=0;r < m;r++ )
			{
				if ( r == c )
					continue;
				double f = mat[r][c]/mat[c][c];
				for ( int k=c;k <= m;k++ )
					mat[r][k] -= f*mat[c][k];
			}
		}
		double[] zi = new double[m];
		for ( int i=0;i < m;i++ )
			zi[i] = mat[i][m]/mat[i][i];
		return zi;
	}

	private static void reverse(double[] x)
	{
		for ( int i=0, j=x.length-1;i < j;i++, j-- )
		{
			double t = x[i]; x[i] = x[j]; x[j] = t;
		}
	}
}
