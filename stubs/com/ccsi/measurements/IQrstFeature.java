// Stand-in for the missing library interface com.ccsi.measurements.IQrstFeature,
// written from the project's calls.
package com.ccsi.measurements;

/**
 * One named measurement made by a caliper: a number (with optional units) or a text.
 */
public interface IQrstFeature
{
	/**
	 * @return the value; a text feature gives its text as a number when it is one, else 0
	 */
	int intValue();

	/**
	 * @param units units of the value, e.g. "samples", "ms", "bpm"; null for none
	 */
	void setUnits(String units);

	/**
	 * @return units of the value, or null
	 */
	String getUnits();

	/**
	 * @return name of the caliper that made the measurement
	 */
	String getCaliperName();

	/**
	 * @return the feature name, e.g. "GLOBAL QRSONSET" or "II STJ40"
	 */
	String getName();

	/**
	 * @return true for a number, false for a text feature
	 */
	boolean isNumeric();

	/**
	 * @return the value as text (the text itself for a text feature)
	 */
	String toString();
}
