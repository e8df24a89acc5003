package org.obtetec.mimic4.importer.waveform;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.tuftsctsi.algorithms.NewcombBenford;

import com.ccsi.ecg.signalprocess.Algorithms;
import com.ccsi.math.MathFunctions;
import com.ccsi.signalprocess.Filters;

/**
 * Rules of the filters and numeric helpers that the normalizer and the analysis rest on.
 */
class NormalizeRulesTest
{
	@Test
	void filtersAreZeroPhaseKeepLengthAndPassDC()
	{
		// a symmetric pulse of 1000 uV on a 200 uV level, peak at sample 150
		int[] pulse = new int[301];
		for ( int i=0;i < pulse.length;i++ )
			pulse[i] = 200 + (int) Math.round(1000*Math.exp(-(i-150)*(i-150)/200.0));
		int[] copy = pulse.clone();
		int[][] filtered = {
			Filters.fwdBckFilterInt(Algorithms.getWideFilterA(500), Algorithms.getWideFilterB(500), pulse),
			Filters.fwdBckFilterInt(Algorithms.getFilterA(125), Algorithms.getFilterB(125), pulse) };
		for ( int[] out : filtered )
		{
			assertEquals(pulse.length, out.length);
			assertEquals(150, MathFunctions.getMax(out, 0, out.length-1)[1]);
			for ( int k=1;k < 100;k++ )
				assertEquals(out[150-k], out[150+k], 1);
			assertEquals(200, out[0], 1);
		}
		assertArrayEquals(copy, pulse);

		int[] dc = new int[50];
		java.util.Arrays.fill(dc, -750);
		int[] out = Filters.fwdBckFilterInt(Algorithms.getWideFilterA(250), Algorithms.getWideFilterB(250), dc);
		assertArrayEquals(dc, out);
	}

	@Test
	void windowsPastEitherEndAreClamped()
	{
		int[] x = {5, -3, 9, 2, 7};
		int[] copy = x.clone();
		// offsets count from the start passed in, so start + offset is the index
		assertArrayEquals(new int[] {9, 4}, MathFunctions.getMax(x, -2, 2));
		assertArrayEquals(new int[] {-3, 3}, MathFunctions.getMin(x, -2, 3));
		assertArrayEquals(new int[] {7, 1}, MathFunctions.getMax(x, 3, 10));
		assertArrayEquals(new int[] {7, -3}, MathFunctions.getMax(x, 7, 9));
		assertArrayEquals(new int[] {5, 5}, MathFunctions.getAbsMax(x, -5, 1));
		assertEquals(5, MathFunctions.getMean(x, 3, 99));
		assertEquals(1, MathFunctions.getMedian(x, -10, 1));
		assertEquals(7, MathFunctions.getMean(x, 4, 1));
		assertEquals(-40, Algorithms.localCorner(x, -40, -20));
		assertArrayEquals(copy, x);
	}

	@Test
	void medianLeavesItsInputUnchanged()
	{
		int[] candidates = {9, 1, 7, 3, 8, 2};
		assertEquals(5, MathFunctions.getMedian(candidates));
		assertEquals(3, MathFunctions.getMedian(candidates, 1, 3));
		assertArrayEquals(new int[] {9, 1, 7, 3, 8, 2}, candidates);
	}

	@Test
	void benfordCountsFirstDigits()
	{
		int[] x = {1, 12, 190, -2, 0, 35, 3000, 9, 99, 11};
		int[] d = NewcombBenford.getDistribution(x);
		assertArrayEquals(new int[] {1, 4, 1, 2, 0, 0, 0, 0, 0, 2}, d);
		assertArrayEquals(new int[] {1, 1, 1, 0, 0, 0, 0, 0, 0, 0}, NewcombBenford.getAdjustedDistribution(x, 2, 5));
		assertArrayEquals(d, NewcombBenford.getAdjustedDistribution(x, -3, 100));
		assertTrue(NewcombBenford.formatDistribution(d).startsWith("4,1,2,0,0,0,0,0,2;chi2="));
	}
}
