// Stand-in for the missing library interface com.ccsi.ecg.IEcgSignal,
// written from the project's calls.
package com.ccsi.ecg;

/**
 * Samples of one signal with their rate and resolution.
 */
public interface IEcgSignal
{
	/**
	 * @return a copy of the stored samples
	 */
	int[] getSignalData();

	/**
	 * @return samples per second
	 */
	int getSampleRate();

	/**
	 * @return microvolts (or units) per sample step
	 */
	int getResolution();
}
