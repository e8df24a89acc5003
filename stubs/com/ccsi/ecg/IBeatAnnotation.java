// Stand-in for the missing library interface com.ccsi.ecg.IBeatAnnotation,
// written from the project's calls.
package com.ccsi.ecg;

/**
 * One detected beat.
 */
public interface IBeatAnnotation
{
	/**
	 * @return beat time as a sample index
	 */
	long getBeatTime();

	/**
	 * @return beat time as an int sample index
	 */
	int getIntBeatTime();

	/**
	 * @return short label drawn at the beat ("N" for a normal beat)
	 */
	String getBeatLabelString();

	/**
	 * @return beat type code (1 = normal)
	 */
	int getBeatType();
}
