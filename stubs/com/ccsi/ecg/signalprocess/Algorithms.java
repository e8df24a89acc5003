// Stand-in for the missing library class com.ccsi.ecg.signalprocess.Algorithms,
// written from the project's calls.
package com.ccsi.ecg.signalprocess;

import com.ccsi.ecg.util.DataSegment;
import com.ccsi.math.MathFunctions;
import com.ccsi.signalprocess.Filters;

/**
 * Filter design for a sample rate, activity envelopes and the corner search.
 * <p>
 * Filters are 2nd-order Butterworth sections designed by the bilinear transform with pre-warping, in
 * the {a, b} form of com.ccsi.signalprocess.Filters; a cutoff is held below 0.4 of the sample rate.
 * Envelopes are the same length as their input, aligned sample for sample (centred windows, no delay),
 * in the units of the signal, and leave the input unchanged.
 */
public class Algorithms
{
	// low-pass cutoff of the wide (diagnostic) filter, Hz
	private static final double WIDE_LOWPASS_HZ = 150.0;
	// low-pass cutoff of the normal (monitoring) filter, Hz
	private static final double NORMAL_LOWPASS_HZ = 40.0;
	// window of getActivity(int[],int,int), ms
	private static final int DEFAULT_WINDOW_MS = 30;

	/**
	 * @param sampleRate samples per second
	 * @return denominator of the wide filter: low-pass at 150 Hz (at most 0.4*sampleRate)
	 */
	public static double[] getWideFilterA(int sampleRate)
	{
		return butterworth(WIDE_LOWPASS_HZ, sampleRate)[0];
	}

	/**
	 * @param sampleRate samples per second
	 * @return numerator of the wide filter, see {@link #getWideFilterA(int)}
	 */
	public static double[] getWideFilterB(int sampleRate)
	{
		return butterworth(WIDE_LOWPASS_HZ, sampleRate)[1];
	}

	/**
	 * @param sampleRate samples per second
	 * @return denominator of the normal filter: low-pass at 40 Hz (at most 0.4*sampleRate)
	 */
	public static double[] getFilterA(int sampleRate)
	{
		return butterworth(NORMAL_LOWPASS_HZ, sampleRate)[0];
	}

	/**
	 * @param sampleRate samples per second
	 * @return numerator of the normal filter, see {@link #getFilterA(int)}
	 */
	public static double[] getFilterB(int sampleRate)
	{
		return butterworth(NORMAL_LOWPASS_HZ, sampleRate)[1];
	}

	/**
	 * Activity: the local total variation, i.e. the sum of |x[i+1]-x[i-1]|/2 over a centred window.
	 * It peaks on the steep parts of the QRS.
	 * @param signal samples (not changed)
	 * @param sampleRate samples per second
	 * @param resolution signal resolution (the result stays in signal units)
	 * @param window window length in samples (at least 1)
	 * @return non-negative activity, same length as signal
	 */
	public static int[] getActivity(int[] signal, int sampleRate, int resolution, int window)
	{
		double[] d = derivative(signal);
		for ( int i=0;i < d.length;i++ )
			d[i] = Math.abs(d[i]);
		return toInt(movingSum(d, window));
	}

	/**
	 * @param signal samples (not changed)
	 * @param sampleRate samples per second
	 * @param resolution signal resolution
	 * @return {@link #getActivity(int[], int, int, int)} over a 30 ms window
	 */
	public static int[] getActivity(int[] signal, int sampleRate, int resolution)
	{
		return getActivity(signal, sampleRate, resolution, MathFunctions.msToSamples(DEFAULT_WINDOW_MS, sampleRate));
	}

	/**
	 * Derivative activity for the QRS offset: 1.3*|x[i+1]-x[i-1]| + 1.1*|x[i+2]-2x[i]+x[i-2]|, near 0 on
	 * a flat segment; the two samples at each end are 0.
	 * @param signal samples (not changed)
	 * @param sampleRate samples per second
	 * @param resolution signal resolution
	 * @return non-negative activity, same length as signal
	 */
	public static int[] get12DiffActivity(int[] signal, int sampleRate, int resolution)
	{
		double[] act = new double[signal.length];
		for ( int i=2;i < signal.length-2;i++ )
			act[i] = 1.3*Math.abs((long) signal[i+1] - signal[i-1])
				   + 1.1*Math.abs((long) signal[i+2] - 2L*signal[i] + signal[i-2]);
		return toInt(act);
	}

	/**
	 * Energy activity: sqrt(window * sum of d[i]^2 over a centred window), d the centred derivative.
	 * This is the RMS slope times the window, so a steady slope gives the same value as
	 * {@link #getActivity(int[], int, int, int)}; it peaks at the steepest part of the QRS.
	 * @param signal samples (not changed)
	 * @param sampleRate samples per second
	 * @param resolution signal resolution
	 * @param window window length in samples (at least 1)
	 * @return non-negative activity, same length as signal
	 */
	public static int[] getSquareActivity(int[] signal, int sampleRate, int resolution, int window)
	{
		return getSquareActivity(signal, sampleRate, resolution, window, 1);
	}

	/**
	 * @param signal samples (not changed), e.g. a magnitude over several leads
	 * @param sampleRate samples per second
	 * @param resolution signal resolution
	 * @param window window length in samples
	 * @param nLeads leads the signal combines: the result is divided by sqrt(nLeads)
	 * @return {@link #getSquareActivity(int[], int, int, int)} divided by sqrt(nLeads)
	 */
	public static int[] getSquareActivity(int[] signal, int sampleRate, int resolution, int window, int nLeads)
	{
		double[] d = derivative(signal);
		for ( int i=0;i < d.length;i++ )
			d[i] = d[i]*d[i];
		double[] e = movingSum(d, window);
		double scale = Math.max(1, window)/(double) Math.max(1, nLeads);
		for ( int i=0;i < e.length;i++ )
			e[i] = Math.sqrt(e[i]*scale);
		return toInt(e);
	}

	/**
	 * Signed energy activity for pulse waves (ABP, PLETH). The signal is smoothed by a zero-phase
	 * 2nd-order Butterworth low-pass at lowpassHz; with d its centred derivative and s the centred
	 * window sum of d*|d|, the result is gain*sign(s)*sqrt(|s|*window/nLeads), clamped to
	 * +-maxValue*resolution. The upstroke gives a positive bump peaking at the steepest rise, the
	 * decline a negative one. The gain keeps the shape of the integer envelope of coarse signals such as
	 * integer mmHg.
	 * @param signal samples (not changed)
	 * @param sampleRate samples per second
	 * @param resolution signal resolution
	 * @param window window length in samples
	 * @param nLeads leads the signal combines
	 * @param lowpassHz low-pass cutoff, Hz (no smoothing when not positive)
	 * @param gain factor applied to the envelope
	 * @param maxValue clamp of the result, in units of resolution (none when not positive)
	 * @return signed activity, same length as signal
	 */
	public static int[] getSquareActivity(int[] signal, int sampleRate, int resolution, int window,
										  int nLeads, int lowpassHz, int gain, int maxValue)
	{
		int[] smooth = signal;
		if ( lowpassHz > 0 )
		{
			double[][] lp = butterworth(lowpassHz, sampleRate);
			smooth = Filters.fwdBckFilterInt(lp[0], lp[1], signal);
		}
		double[] d = derivative(smooth);
		for ( int i=0;i < d.length;i++ )
			d[i] = d[i]*Math.abs(d[i]);
		double[] e = movingSum(d, window);
		double scale = Math.max(1, window)/(double) Math.max(1, nLeads);
		double limit = ( maxValue > 0 ? (double) maxValue*Math.max(1, resolution) : Double.MAX_VALUE );
		for ( int i=0;i < e.length;i++ )
			e[i] = Math.max(-limit, Math.min(limit, gain*Math.signum(e[i])*Math.sqrt(Math.abs(e[i])*scale)));
		return toInt(e);
	}

	/**
	 * Corner of the clamped window [start, stop]: the sample farthest from the chord joining the two
	 * window ends (see com.ccsi.ecg.util.DataSegment#getCornerLocation()).
	 * @param signal samples (not changed)
	 * @param start first index of the window
	 * @param stop last index of the window (inclusive)
	 * @return absolute index of the corner; start itself when none is found (flat, straight, too short
	 *         or inverted window)
	 */
	public static int localCorner(int[] signal, int start, int stop)
	{
		return start + new DataSegment(signal, start, stop, "LEFT").getCornerLocation();
	}

	/**
	 * 2nd-order Butterworth low-pass section.
	 * @return {a, b}
	 */
	private static double[][] butterworth(double cutoffHz, int sampleRate)
	{
		double fc = Math.min(cutoffHz, 0.4*sampleRate);
		double k = Math.tan(Math.PI*fc/sampleRate);
		double norm = 1.0/(1.0 + Math.sqrt(2.0)*k + k*k);
		double[] a = {1.0, 2.0*(k*k - 1.0)*norm, (1.0 - Math.sqrt(2.0)*k + k*k)*norm};
		double[] b = {k*k*norm, 2.0*k*k*norm, k*k*norm};
		return new double[][] {a, b};
	}

	/**
	 * Centred derivative (x[i+1]-x[i-1])/2, one-sided at the ends.
	 */
	private static double[] derivative(int[] x)
	{
		double[] d = new double[x.length];
		if ( x.length < 2 )
			return d;
		d[0] = (double) x[1] - x[0];
		d[x.length-1] = (double) x[x.length-1] - x[x.length-2];
		for ( int i=1;i < x.length-1;i++ )
			d[i] = ((double) x[i+1] - x[i-1])/2.0;
		return d;
	}

	/**
	 * Sum over the centred window [i - window/2, i - window/2 + window - 1], cut at the array ends.
	 */
	private static double[] movingSum(double[] v, int window)
	{
		int w = Math.max(1, window);
		double[] prefix = new double[v.length+1];
		for ( int i=0;i < v.length;i++ )
			prefix[i+1] = prefix[i] + v[i];
		double[] sum = new double[v.length];
		for ( int i=0;i < v.length;i++ )
		{
			int lo = Math.max(0, i - w/2);
			int hi = Math.min(v.length, i - w/2 + w);
			sum[i] = prefix[hi] - prefix[lo];
		}
		return sum;
	}

	private static int[] toInt(double[] v)
	{
		int[] out = new int[v.length];
		for ( int i=0;i < v.length;i++ )
			out[i] = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(v[i])));
		return out;
	}
}
