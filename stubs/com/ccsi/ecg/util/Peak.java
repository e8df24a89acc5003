// Stand-in for the missing library class com.ccsi.ecg.util.Peak,
// written from the project's calls.
package com.ccsi.ecg.util;

/**
 * A deflection of a signal: its signed peak value and location within an interval.
 */
public class Peak
{
	protected int value_;
	protected int location_;
	protected int start_;
	protected int stop_;

	/**
	 * @param peakValue signed peak value
	 * @param peakLocation index of the peak
	 * @param startIndex first index of the interval
	 * @param stopIndex last index of the interval
	 * @param id label, not kept
	 */
	public Peak(int peakValue, int peakLocation, int startIndex, int stopIndex, String id)
	{
		value_ = peakValue;
		location_ = peakLocation;
		start_ = startIndex;
		stop_ = stopIndex;
	}

	/**
	 * @return index of the peak
	 */
	public int getPeakLocation()
	{
		return location_;
	}

	/**
	 * @return signed peak value
	 */
	public int getPeakValue()
	{
		return value_;
	}

	/**
	 * @return |peak value|
	 */
	public int getAbsPeakValue()
	{
		return Math.abs(value_);
	}

	/**
	 * @return first index of the interval
	 */
	public int getPeakStartIndex()
	{
		return start_;
	}

	/**
	 * @return last index of the interval
	 */
	public int getPeakStopIndex()
	{
		return stop_;
	}
}
