// Stand-in for the missing library's common base of leads and median beats (EcgLead,
// FamilyPortrait), written from the project's calls.
package com.ccsi.ecg;

/**
 * Samples kept by reference, with their rate and resolution; callers get a copy, so no caller
 * changes a lead's samples.
 */
public class EcgSignal implements IEcgSignal
{
	protected int[] signal_ = null;
	protected int sample_rate_ = 0;
	protected int resolution_ = 1;

	/**
	 * @param signal samples (kept, not copied)
	 * @param sampleRate samples per second
	 * @param resolution microvolts (or units) per sample step
	 */
	public EcgSignal(int[] signal, int sampleRate, int resolution)
	{
		signal_ = signal;
		sample_rate_ = sampleRate;
		resolution_ = resolution;
	}

	/**
	 * @return a copy of the stored samples
	 */
	public int[] getSignalData()
	{
		return ( signal_ == null ) ? null : signal_.clone();
	}

	/**
	 * @return samples per second
	 */
	public int getSampleRate()
	{
		return sample_rate_;
	}

	/**
	 * @return microvolts (or units) per sample step
	 */
	public int getResolution()
	{
		return resolution_;
	}
}
