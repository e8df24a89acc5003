// Stand-in for the missing library class com.imedicalsolutions.ecg.util.ECGUtil,
// written from the project's calls.
package com.imedicalsolutions.ecg.util;

/**
 * Resampling of ECG signals.
 */
public class ECGUtil
{
	/**
	 * Resamples by linear interpolation at the true rate ratio: the result holds
	 * length*targetSampleRate/sampleRate samples, output sample j taken at input position
	 * j*sampleRate/targetSampleRate. The input is not changed.
	 * @param signal samples at sampleRate
	 * @param sampleRate rate of the input
	 * @param targetSampleRate rate of the output
	 * @return the resampled signal
	 */
	public static int[] upSample(int[] signal, int sampleRate, int targetSampleRate)
	{
		int n = (int)((long)signal.length*targetSampleRate/sampleRate);
		int[] out = new int[n];
		for ( int j = 0; j < n; j++ )
		{
			double t = (double)j*sampleRate/targetSampleRate;
			int i = (int)t;
			double f = t-i;
			int next = (i+1 < signal.length) ? signal[i+1] : signal[i];
			out[j] = (int)Math.round(signal[i]+f*(next-signal[i]));
		}
		return out;
	}
}
