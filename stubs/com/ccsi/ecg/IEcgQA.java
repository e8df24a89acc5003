// Stand-in for the missing library interface com.ccsi.ecg.IEcgQA,
// written from the project's calls.
package com.ccsi.ecg;

/**
 * Quality of a lead's signal.
 */
public interface IEcgQA
{
	/**
	 * @return score 0..100: 0 for a flat signal, near 100 when noise is small against the signal
	 */
	int getTotalQA();

	/**
	 * @return signal amplitude in sample units (robust peak to peak)
	 */
	int getSignalStrength();

	/**
	 * @return high-frequency (noise) amplitude in sample units
	 */
	int getHiFreqStrength();
}
