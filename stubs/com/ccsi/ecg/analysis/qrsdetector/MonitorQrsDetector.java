// Stand-in for the missing library class com.ccsi.ecg.analysis.qrsdetector.MonitorQrsDetector,
// written from the project's calls.
package com.ccsi.ecg.analysis.qrsdetector;

/**
 * Detector for one monitor lead, or for a pulse envelope (ABP or PLETH activity). A signed lead is
 * handled as in {@link QrsDetector}; a signal with no negative sample is taken as an envelope whose
 * own 100 ms smoothing is thresholded (slow pulses would lose their energy through the slope).
 * The refractory period is 250 ms.
 */
public class MonitorQrsDetector extends QrsDetector
{
	/**
	 * Detector with a 250 ms refractory period.
	 */
	public MonitorQrsDetector()
	{
		refractory_ms_ = 250;
	}

	/**
	 * @return the slope energy of a signed lead, or the 100 ms smoothed envelope
	 */
	@Override
	protected double[] envelope(int[] x, int sr)
	{
		for ( int v : x )
			if ( v < 0 )
				return super.envelope(x, sr);
		return smooth(toDouble(x), ms(100, sr));
	}
}
