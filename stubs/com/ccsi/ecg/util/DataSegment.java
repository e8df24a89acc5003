// Stand-in for the missing library class com.ccsi.ecg.util.DataSegment,
// written from the project's calls.
package com.ccsi.ecg.util;

/**
 * A window of a signal searched for a corner (a wave onset or offset).
 * <p>
 * The window [start, stop] is inclusive and clamped to the array; it is copied, so gap filling never
 * changes the caller's array. Corner locations count from the start that was passed in. The corner is
 * the sample farthest from the chord joining the two ends of the window, i.e. with the largest
 * |chord - value| ("sag"); the positive corner only considers samples below the chord (sag &gt; 0), the
 * knee of a flat stretch turning into a rising edge or of a falling edge turning flat.
 */
public class DataSegment
{
	protected int[] data_;
	protected int offset_;

	/**
	 * @param data signal (not changed)
	 * @param start first index of the window
	 * @param stop last index of the window (inclusive)
	 * @param side "LEFT" (an onset) or "RIGHT" (an offset); the corner search is the same for both
	 */
	public DataSegment(int[] data, int start, int stop, String side)
	{
		if ( data.length == 0 )
		{
			data_ = new int[0];
			return;
		}
		int lo = Math.max(0, Math.min(data.length-1, start));
		int hi = Math.max(lo, Math.min(data.length-1, stop));
		data_ = new int[hi-lo+1];
		System.arraycopy(data, lo, data_, 0, data_.length);
		offset_ = lo - start;
	}

	/**
	 * Fills the gaps of the contour seen from the left: where the curve drops below the level at the
	 * gap's left edge and later comes back to it, the dip is bridged by a straight line. A drop that
	 * never comes back is left as it is. Each call works on the result of the call before.
	 */
	public void fillLeftGaps()
	{
		fillGaps(data_);
	}

	/**
	 * Fills the gaps of the contour seen from the right, as {@link #fillLeftGaps()} with the window
	 * read from right to left.
	 */
	public void fillRightGaps()
	{
		reverse(data_);
		fillGaps(data_);
		reverse(data_);
	}

	/**
	 * @return corner offset from the start passed in; 0 when no corner is found (flat or straight
	 *         window, fewer than 3 samples)
	 */
	public int getCornerLocation()
	{
		return corner(false);
	}

	/**
	 * @return offset of the sample farthest below the chord, from the start passed in; 0 when no
	 *         sample lies below it
	 */
	public int getPositiveCornerLocation()
	{
		return corner(true);
	}

	private int corner(boolean positive)
	{
		int n = data_.length;
		int best = -1;
		double bestsag = 0.0;
		for ( int i=1;i < n-1;i++ )
		{
			double chord = data_[0] + ((double) data_[n-1] - data_[0])*i/(n-1);
			double sag = chord - data_[i];
			if ( !positive )
				sag = Math.abs(sag);
			if ( sag > bestsag )
			{
				bestsag = sag;
				best = i;
			}
		}
		return ( best < 0 ? 0 : offset_ + best );
	}

	private static void fillGaps(int[] x)
	{
		for ( int i=1;i < x.length;i++ )
		{
			if ( x[i] >= x[i-1] )
				continue;
			int j = i+1;
			while ( j < x.length && x[j] < x[i-1] )
				j++;
			if ( j == x.length )
				continue;
			for ( int k=i;k < j;k++ )
				x[k] = (int) Math.round(x[i-1] + ((double) x[j] - x[i-1])*(k-i+1)/(j-i+1));
			i = j;
		}
	}

	private static void reverse(int[] x)
	{
		for ( int i=0, j=x.length-1;i < j;i++, j-- )
		{
			int t = x[i]; x[i] = x[j]; x[j] = t;
		}
	}
}
