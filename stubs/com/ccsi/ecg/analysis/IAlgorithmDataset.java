// Stand-in for the missing library interface com.ccsi.ecg.analysis.IAlgorithmDataset,
// written from the project's calls.
package com.ccsi.ecg.analysis;

import com.ccsi.ecg.IEcgLead;
import com.ccsi.ecg.IEcgSignal;
import com.ccsi.ecg.IPatientEcg;

/**
 * The data handed to an algorithm, by key ("service.data.type.ecg", ".lead", ".signal").
 */
public interface IAlgorithmDataset
{
	/**
	 * @param key data key
	 * @return the ECG, or null when the dataset has none under that key
	 */
	IPatientEcg getECG(String key);

	/**
	 * @param key data key
	 * @return the lead, or null when the dataset has none under that key
	 */
	IEcgLead getECGLead(String key);

	/**
	 * @param key data key
	 * @return the signal, or null when the dataset has none under that key
	 */
	IEcgSignal getECGSignal(String key);
}
