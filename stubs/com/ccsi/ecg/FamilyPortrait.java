// Stand-in for the missing library class com.ccsi.ecg.FamilyPortrait,
// written from the project's calls.
package com.ccsi.ecg;

import com.ccsi.measurements.IQrstFeature;
import com.ccsi.measurements.IQrstFeatureList;
import com.ccsi.measurements.QrstFeatureList;

/**
 * A median beat: samples kept by reference, rate, resolution and its own measurements.
 */
public class FamilyPortrait implements IFamilyPortrait
{
	protected int[] signal_ = null;
	protected int sample_rate_ = 0;
	protected int resolution_ = 1;
	protected IQrstFeatureList measurements_ = new QrstFeatureList();

	/**
	 * @param signal beat samples (kept, not copied)
	 * @param sampleRate samples per second
	 * @param resolution microvolts (or units) per sample step
	 */
	public FamilyPortrait(int[] signal, int sampleRate, int resolution)
	{
		signal_ = signal;
		sample_rate_ = sampleRate;
		resolution_ = resolution;
	}

	/**
	 * @return the stored sample array itself
	 */
	public int[] getSignalData()
	{
		return signal_;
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

	/**
	 * @return the live measurement list
	 */
	public IQrstFeatureList getMeasurements()
	{
		return measurements_;
	}

	/**
	 * @param feature feature to add, replacing one of the same name
	 */
	public void addMeasurement(IQrstFeature feature)
	{
		measurements_.add(feature);
	}

	/**
	 * @param features features to add
	 */
	public void addMeasurement(IQrstFeatureList features)
	{
		measurements_.add(features);
	}
}
