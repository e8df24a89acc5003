// Stand-in for the missing library interface com.ccsi.ecg.util.IEcgMatchInfo,
// written from the project's calls.
package com.ccsi.ecg.util;

/**
 * Result of aligning a template on a signal (com.ccsi.math.Algorithms#AODAlignBeat).
 */
public interface IEcgMatchInfo
{
	/**
	 * @return index in the searched signal where the template's first sample aligns
	 */
	int getMatchOffset();

	/**
	 * @return area of difference in percent of the template's own area: 0 is identical, lower is better
	 */
	double getMatchLevel();

	/**
	 * @return vertical shift taken off the signal before comparing
	 */
	int getMatchVOffset();
}
