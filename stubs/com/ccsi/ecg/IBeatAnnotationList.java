// Stand-in for the missing library interface com.ccsi.ecg.IBeatAnnotationList,
// written from the project's calls.
package com.ccsi.ecg;

import java.util.List;

/**
 * Beats of an ECG in time order.
 */
public interface IBeatAnnotationList
{
	/**
	 * @return number of beats
	 */
	int size();

	/**
	 * @param beat beat to add (kept in time order)
	 */
	void add(IBeatAnnotation beat);

	/**
	 * @return the beats in time order
	 */
	List<IBeatAnnotation> getAnnotationList();

	/**
	 * @return mean RR interval in samples, 0 with fewer than 2 beats
	 */
	int getMeanRRInterval();

	/**
	 * @return successive RR intervals in samples
	 */
	int[] getRRIntervals();

	/**
	 * @return RR intervals between successive normal beats, or null when there are none
	 */
	int[] getNormalRRSeries();
}
