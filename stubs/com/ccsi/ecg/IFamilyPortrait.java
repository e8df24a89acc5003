// Stand-in for the missing library interface com.ccsi.ecg.IFamilyPortrait,
// written from the project's calls.
package com.ccsi.ecg;

import com.ccsi.measurements.IQrstFeature;
import com.ccsi.measurements.IQrstFeatureList;

/**
 * A median (signal-averaged) beat with its own measurements.
 */
public interface IFamilyPortrait extends IEcgSignal
{
	/**
	 * @return the live measurement list (never null)
	 */
	IQrstFeatureList getMeasurements();

	/**
	 * @param feature feature to add, replacing one of the same name
	 */
	void addMeasurement(IQrstFeature feature);

	/**
	 * @param features features to add
	 */
	void addMeasurement(IQrstFeatureList features);
}
