// Stand-in for the missing library interface com.ccsi.ecg.IEcgLead,
// written from the project's calls.
package com.ccsi.ecg;

/**
 * One lead of an ECG: its samples, label, units, median-beat album and quality.
 */
public interface IEcgLead extends IEcgSignal
{
	/**
	 * @return the lead id
	 */
	String getLeadLabel();

	/**
	 * @return the album of median beats, or null when none was set
	 */
	IFamilyAlbum getAlbum();

	/**
	 * @param album the album of median beats (null allowed)
	 */
	void setAlbum(IFamilyAlbum album);

	/**
	 * @return quality figures computed from the current samples (never null)
	 */
	IEcgQA getLeadQA();

	/**
	 * @param units free-text units of the samples, e.g. "uV"
	 */
	void setResolutionUnits(String units);

	/**
	 * @return units of the samples, or null
	 */
	String getResolutionUnits();
}
