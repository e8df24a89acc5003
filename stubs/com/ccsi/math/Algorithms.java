// Stand-in for the missing library class com.ccsi.math.Algorithms,
// written from the project's calls.
package com.ccsi.math;

import java.util.ArrayList;
import java.util.List;

import com.ccsi.ecg.util.IEcgMatchInfo;

/**
 * Template alignment and line crossings.
 */
public class Algorithms
{
	/**
	 * Slides a template over a signal and keeps the placement with the smallest area of difference.
	 * At each placement o the signal window is shifted by v = mean(window) - mean(template), and the level
	 * is 100 * sum|template[i] - (signal[o+i] - v)| / max(1, sum|template[i] - mean(template)|).
	 * @param fragment template (not changed)
	 * @param signal searched signal (not changed)
	 * @param start first placement tried (clamped at 0)
	 * @return the best placement, the first on ties; never null. When the template does not fit, the
	 *         offset is signal.length and the level Double.MAX_VALUE.
	 */
	public static IEcgMatchInfo AODAlignBeat(int[] fragment, int[] signal, int start)
	{
		int m = fragment.length;
		int bestoffset = signal.length;
		double bestlevel = Double.MAX_VALUE;
		int bestvoffset = 0;
		if ( m == 0 )
			return new MatchInfo(bestoffset, bestlevel, bestvoffset);

		long tsum = 0;
		for ( int v : fragment )
			tsum += v;
		double tmean = (double) tsum/m;
		double tarea = 0.0;
		for ( int v : fragment )
			tarea += Math.abs(v - tmean);
		tarea = Math.max(1.0, tarea);

		for ( int o=Math.max(0, start);o <= signal.length - m;o++ )
		{
			long ssum = 0;
			for ( int i=0;i < m;i++ )
				ssum += signal[o+i];
			double voffset = (double) ssum/m - tmean;
			double diff = 0.0;
			for ( int i=0;i < m;i++ )
				diff += Math.abs(fragment[i] - (signal[o+i] - voffset));
			double level = 100.0*diff/tarea;
			if ( level < bestlevel )
			{
				bestlevel = level;
				bestoffset = o;
				bestvoffset = (int) Math.round(voffset);
			}
		}
		return new MatchInfo(bestoffset, bestlevel, bestvoffset);
	}

	/**
	 * Crossings of the signal's (rounded) mean line, both ways. A crossing needs the signal to go from at
	 * least h below the mean to at least h above it, or back, with h a twentieth of the signal's range,
	 * so small wobbles about the line do not count. The crossing is the first sample on the other side.
	 * @param signal samples (not changed)
	 * @return sample indices of the crossings, in order; empty for a flat or empty signal
	 */
	public static List<Integer> getLineCrossings(int[] signal)
	{
		List<Integer> crossings = new ArrayList<Integer>();
		if ( signal.length == 0 )
			return crossings;
		int mean = MathFunctions.getMean(signal);
		double h = MathFunctions.getRange(signal)/20.0;
		int side = 0;
		int across = -1;
		for ( int i=0;i < signal.length;i++ )
		{
			double v = signal[i] - mean;
			int s = ( v > 0 ? 1 : ( v < 0 ? -1 : 0 ) );
			if ( s == side )
				across = -1;
			else if ( s != 0 && across < 0 )
				across = i;
			if ( s != 0 && Math.abs(v) >= h )
			{
				if ( side != 0 && s != side )
					crossings.add(across);
				side = s;
				across = -1;
			}
		}
		return crossings;
	}

	/**
	 * The result of {@link Algorithms#AODAlignBeat(int[], int[], int)}.
	 */
	private static class MatchInfo implements IEcgMatchInfo
	{
		protected int offset_;
		protected double level_;
		protected int voffset_;

		MatchInfo(int offset, double level, int voffset)
		{
			offset_ = offset;
			level_ = level;
			voffset_ = voffset;
		}

		@Override
		public int getMatchOffset()
		{
			return offset_;
		}

		@Override
		public double getMatchLevel()
		{
			return level_;
		}

		@Override
		public int getMatchVOffset()
		{
			return voffset_;
		}
	}
}
