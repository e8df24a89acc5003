// Stand-in for the missing library interface com.ccsi.ecg.IPatientEcg,
// written from the project's calls.
package com.ccsi.ecg;

import com.ccsi.ecg.exceptions.ECGDataNotAvailableException;

import java.util.List;

/**
 * A recording of several leads with its beats.
 */
public interface IPatientEcg
{
	/**
	 * @param leadId lead id (exact case)
	 * @return the live lead, or null when absent
	 * @throws ECGDataNotAvailableException when the lead data cannot be had
	 */
	IEcgLead getLead(String leadId) throws ECGDataNotAvailableException;

	/**
	 * @return a copy of the lead ids in insertion order
	 */
	List<String> getLeadIDs();

	/**
	 * @return the same as getLeadIDs()
	 */
	List<String> getLeadIds();

	/**
	 * @return sample rate of the processed ECG leads (the beat time base)
	 */
	int getSampleRate();

	/**
	 * @return the beats, or null when none were set
	 */
	IBeatAnnotationList getBeatAnnotations();
}
