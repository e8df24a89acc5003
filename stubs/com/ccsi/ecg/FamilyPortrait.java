// Stand-in for the missing library class com.ccsi.ecg.FamilyPortrait,
// written from the project's calls.
package com.ccsi.ecg;

import com.ccsi.measurements.IQrstFeature;
import com.ccsi.measurements.IQrstFeatureList;
import com.ccsi.measurements.QrstFeatureList;

/**
 * A median beat: samples kept by reference, rate, resolution and its own measurements.
 */
public class FamilyPortrait extends EcgSignal implements IFamilyPortrait
{
	protected IQrstFeatureList measurements_ = new QrstFeatureList();

	/**
	 * @param signal beat samples (kept, not copied)
	 * @param sampleRate samples per second
	 * @param resolution microvolts (or units) per sample step
	 */
	public FamilyPortrait(int[] signal, int sampleRate, int resolution)
	{
		super(signal, sampleRate, resolution);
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
