// Stand-in for the missing library class com.imedicalsolutions.util.TimeSeriesBuffer,
// written from the project's calls.
package com.imedicalsolutions.util;

import com.imedicalsolutions.math.MathFunctions;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

/**
 * Ring of the most recent timed values, with their median, mean and standard deviation.
 */
public class TimeSeriesBuffer implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected Date[] dates_ = null;
	protected double[] values_ = null;
	protected int count_ = 0;
	protected int next_ = 0;

	/**
	 * @param bufferSize how many values the window holds
	 * @param date time of the first value
	 * @param value the first value, which the caller adds: the window starts empty
	 */
	public TimeSeriesBuffer(int bufferSize, Date date, double value)
	{
		dates_ = new Date[bufferSize];
		values_ = new double[bufferSize];
	}

	/**
	 * Adds a value, dropping the oldest when the window is full.
	 * @param date its time
	 * @param value the value
	 */
	public void add(Date date, double value)
	{
		dates_[next_] = date;
		values_[next_] = value;
		next_ = (next_+1)%values_.length;
		count_ = Math.min(count_+1, values_.length);
	}

	/**
	 * @return the mean of the window
	 */
	public double doubleMean()
	{
		return MathFunctions.getMean(Arrays.copyOf(values_, count_));
	}

	/**
	 * @return the median of the window; for an even count the mean of the two middle values
	 */
	public double doubleMedian()
	{
		return MathFunctions.getMedian(Arrays.copyOf(values_, count_));
	}

	/**
	 * @return the population standard deviation of the window, 0 for fewer than 2 values
	 */
	public double standardDeviation()
	{
		if ( count_ < 2 )
			return 0.0;
		double mean = doubleMean();
		double sum = 0;
		for ( int i=0; i<count_; i++ )
			sum += (values_[i]-mean)*(values_[i]-mean);
		return Math.sqrt(sum/count_);
	}

	/**
	 * @return the window's size, time span and statistics
	 */
	public String toString()
	{
		Date first = dates_[count_ < values_.length ? 0 : next_];
		Date last = dates_[(next_+values_.length-1)%values_.length];
		return "TimeSeriesBuffer["+count_+" of "+values_.length+"] from "+first+" to "+last
			+" median "+doubleMedian()+" mean "+doubleMean()+" stddev "+standardDeviation();
	}
}
