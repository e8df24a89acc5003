// Stand-in for the missing library class com.ccsi.ecg.BeatAnnotationList,
// written from the project's calls.
package com.ccsi.ecg;

import java.util.ArrayList;
import java.util.List;

/**
 * Beats in time order, with RR intervals in samples.
 */
public class BeatAnnotationList implements IBeatAnnotationList
{
	protected List<IBeatAnnotation> beats_ = new ArrayList<IBeatAnnotation>();

	/**
	 * @return number of beats
	 */
	public int size()
	{
		return beats_.size();
	}

	/**
	 * @param beat beat to add; the list is kept in time order
	 */
	public void add(IBeatAnnotation beat)
	{
		int i = beats_.size();
		while ( i > 0 && beats_.get(i-1).getBeatTime() > beat.getBeatTime() )
			i--;
		beats_.add(i, beat);
	}

	/**
	 * @return the beats in time order (the live list)
	 */
	public List<IBeatAnnotation> getAnnotationList()
	{
		return beats_;
	}

	/**
	 * @return mean RR interval in samples, 0 with fewer than 2 beats
	 */
	public int getMeanRRInterval()
	{
		int n = beats_.size();
		if ( n < 2 )
			return 0;
		return (int)((beats_.get(n-1).getBeatTime()-beats_.get(0).getBeatTime())/(n-1));
	}

	/**
	 * @return successive RR intervals in samples (empty with fewer than 2 beats)
	 */
	public int[] getRRIntervals()
	{
		int[] rr = new int[Math.max(0, beats_.size()-1)];
		for ( int i = 0; i < rr.length; i++ )
			rr[i] = (int)(beats_.get(i+1).getBeatTime()-beats_.get(i).getBeatTime());
		return rr;
	}

	/**
	 * @return RR intervals between successive beats that are both normal (type 1), or null when
	 * there are none
	 */
	public int[] getNormalRRSeries()
	{
		List<Integer> rr = new ArrayList<Integer>();
		for ( int i = 1; i < beats_.size(); i++ )
			if ( beats_.get(i).getBeatType() == 1 && beats_.get(i-1).getBeatType() == 1 )
				rr.add((int)(beats_.get(i).getBeatTime()-beats_.get(i-1).getBeatTime()));
		if ( rr.isEmpty() )
			return null;
		int[] series = new int[rr.size()];
		for ( int i = 0; i < series.length; i++ )
			series[i] = rr.get(i);
		return series;
	}

	/**
	 * @return number of beats and mean RR
	 */
	public String toString()
	{
		return "BeatAnnotationList "+size()+" beats, mean RR "+getMeanRRInterval()+" samples";
	}
}
