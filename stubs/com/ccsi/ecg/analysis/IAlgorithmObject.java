// Stand-in for the missing library interface com.ccsi.ecg.analysis.IAlgorithmObject,
// written from the project's calls.
package com.ccsi.ecg.analysis;

import com.ccsi.measurements.IQrstFeatureList;

/**
 * An algorithm run on a dataset with the measurements made so far.
 */
public interface IAlgorithmObject
{
	/**
	 * @param dataset the ECG, lead or signal to measure
	 * @param measurements measurements made so far (not changed)
	 * @return the new measurements
	 * @throws IllegalArgumentException when the data or a needed measurement is missing
	 */
	IQrstFeatureList execute(IAlgorithmDataset dataset, IQrstFeatureList measurements) throws IllegalArgumentException;
}
