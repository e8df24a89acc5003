// Stand-in for the missing library interface com.ccsi.ecg.IEcgSignal,
// written from the project's calls.
package com.ccsi.ecg;

/**
 * Samples of one signal with their rate and resolution.
 */
public interface IEcgSignal
{
	/**
	 * @return the stored sample array itself (not a copy)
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
