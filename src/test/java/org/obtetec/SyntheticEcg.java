package org.obtetec;

import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

/**
 * Synthetic signals with known beats for the tests. R peaks come at 0.6 s and every rr seconds
 * after; the QRS is piecewise linear from 40 ms before to 40 ms after the R peak, so its onset and
 * offset are exact.
 */
public class SyntheticEcg
{
	/** @return R peak times in samples */
	public static int[] beats(int sr, double secs, double rr)
	{
		// The last beat must fall at least 0.6 s before the end. For secs 10 and rr 0.8:
		// (8.8/0.8)+1 = 12 beats, at 0.6 to 9.4 s.
		int n = (int)((secs-1.2)/rr)+1;
		int[] b = new int[n];
		for ( int i = 0; i < n; i++ )
			b[i] = (int)Math.round((0.6+i*rr)*sr);
		return b;
	}

	/**
	 * @param scale 1 for a lead II-like beat (R 1200 uV), negative for an inverted one
	 * @return ECG in uV with P and T waves and Gaussian noise
	 */
	public static int[] ecg(int sr, double secs, double rr, double scale, double noise, long seed)
	{
		// Vertices of the QRS as (seconds from R, uV). Outside -40..+40 ms no segment matches, so
		// the QRS adds 0 there.
		double[][] qrs = { { -0.04, 0 }, { -0.028, -100 }, { 0, 1200 }, { 0.025, -300 }, { 0.04, 0 } };
		Random rnd = new Random(seed);
		int[] x = new int[(int)(secs*sr)];
		for ( int i = 0; i < x.length; i++ )
		{
			double d = phase(i, sr, secs, rr), v = 0;
			for ( int k = 0; k+1 < qrs.length; k++ )
				if ( d >= qrs[k][0] && d < qrs[k+1][0] )
					v = qrs[k][1]+(qrs[k+1][1]-qrs[k][1])*(d-qrs[k][0])/(qrs[k+1][0]-qrs[k][0]);
			// Only the QRS takes the size of scale. P stays 150 uV from -200 to -100 ms, and T is
			// 350 uV from 140 to 400 ms with only the sign of scale.
			v = scale*v+bump(d, -0.2, -0.1, 150)+bump(d, 0.14, 0.4, 350*Math.signum(scale));
			// The seeded Random makes the same seed give the same noise.
			x[i] = (int)Math.round(v+noise*rnd.nextGaussian());
		}
		return x;
	}

	/** @return arterial pressure in mmHg: upstroke 150-300 ms after R, dicrotic notch at 450 ms */
	public static int[] abp(int sr, double secs, double rr)
	{
		int[] x = new int[(int)(secs*sr)];
		for ( int i = 0; i < x.length; i++ )
		{
			// u is the time since 150 ms after the nearest R, wrapped into one RR interval.
			double u = phase(i, sr, secs, rr)-0.15;
			if ( u < 0 )
				u += rr;
			// From 0 to 150 ms it rises from 82 to 120 (82+19*2), then falls linearly to 95 at 300
			// ms. A 3 mmHg notch bump follows up to 350 ms, then it decays from 95 toward 82.
			// Every piece meets the next.
			double v = (u < 0.15) ? 82+19*(1-Math.cos(Math.PI*u/0.15)) : (u < 0.3) ? 120-25*(u-0.15)/0.15
				: (u < 0.35) ? 95+bump(u, 0.3, 0.35, 3) : 82+13*Math.exp(-(u-0.35)/0.25);
			// Held at 82 before 0.75 s, the first upstroke (0.6 s R + 0.15 s).
			x[i] = (int)Math.round(i < 0.75*sr ? 82 : v);
		}
		return x;
	}

	/** @return a pulse 100 to 500 ms after each R, and a 0.25 Hz respiration, in counts */
	public static int[][] plethResp(int sr, double secs, double rr)
	{
		int[][] x = new int[2][(int)(secs*sr)];
		for ( int i = 0; i < x[0].length; i++ )
		{
			// A half-sine peaking at 400 counts 300 ms after R.
			x[0][i] = (int)Math.round(bump(phase(i, sr, secs, rr), 0.1, 0.5, 400));
			// A 4 s period, 2000 samples at 500 Hz.
			x[1][i] = (int)Math.round(300*Math.sin(2*Math.PI*0.25*i/sr));
		}
		return x;
	}

	/** @return seconds from the nearest R peak */
	static double phase(int i, int sr, double secs, double rr)
	{
		double t = (double)i/sr-0.6;
		// The beat index is clamped to 0..last, so samples before the first or after the last R
		// are measured from those beats.
		return t-rr*Math.max(0, Math.min((int)((secs-1.2)/rr), Math.round(t/rr)));
	}

	static double bump(double d, double from, double to, double amp)
	{
		// A half-sine, open at both ends: 0 outside (from, to) and amp at the midpoint.
		return (d > from && d < to) ? amp*Math.sin(Math.PI*(d-from)/(to-from)) : 0;
	}

	/**
	 * Writes a segment as the normalizer leaves it (.xml.gz): leads II, V and ABP at 500 Hz,
	 * 10 s, RR 0.8 s, every wave and the pulse scaled by scale.
	 */
	public static void writeSegment(File f, double scale, long seed) throws Exception
	{
		ECG ecg = new ECG();
		ecg.setSignalData("II", ecg(500, 10, 0.8, scale, 10, seed), 500, 1);
		// The seed+1 gives V noise that differs from II.
		ecg.setSignalData("V", ecg(500, 10, 0.8, -0.6*scale, 10, seed+1), 500, 1);
		int[] abp = abp(500, 10, 0.8);
		for ( int i = 0; i < abp.length; i++ )
			abp[i] = (int)Math.round(82+scale*(abp[i]-82));
		ecg.setSignalData("ABP", abp, 500, 1);
		new XMLWriter().print(ecg, new PrintWriter(new GZIPOutputStream(new FileOutputStream(f))));
	}
}
