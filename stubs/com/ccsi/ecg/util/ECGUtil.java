// Stand-in for the missing library class com.ccsi.ecg.util.ECGUtil,
// written from the project's calls.
package com.ccsi.ecg.util;

import com.ccsi.math.MathFunctions;

/**
 * Sample and ms conversions; they hand on to com.ccsi.math.MathFunctions so both round alike.
 */
public class ECGUtil
{
	/**
	 * @param ms duration in milliseconds
	 * @param sampleRate samples per second
	 * @return samples, see com.ccsi.math.MathFunctions#msToSamples(int, int)
	 */
	public static int ms2Samples(int ms, int sampleRate)
	{
		return MathFunctions.msToSamples(ms, sampleRate);
	}

	/**
	 * @param samples number of samples (may be negative)
	 * @param sampleRate samples per second
	 * @return milliseconds, see com.ccsi.math.MathFunctions#samplesToMS(int, int)
	 */
	public static int sample2MS(int samples, int sampleRate)
	{
		return MathFunctions.samplesToMS(samples, sampleRate);
	}
}
