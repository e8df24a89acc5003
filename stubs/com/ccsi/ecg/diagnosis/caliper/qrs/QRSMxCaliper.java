// Stand-in for the missing library class com.ccsi.ecg.diagnosis.caliper.qrs.QRSMxCaliper,
// written from the project's calls.
package com.ccsi.ecg.diagnosis.caliper.qrs;

import com.ccsi.ecg.IEcgSignal;
import com.ccsi.math.MathFunctions;
import com.ccsi.measurements.IQrstFeature;
import com.ccsi.measurements.IQrstFeatureList;
import com.ccsi.measurements.QrstFeature;
import com.ccsi.measurements.QrstFeatureList;

import java.util.ArrayList;
import java.util.List;

/**
 * QRS amplitudes and durations of one lead's median beat. Between QRS onset and offset the beat
 * less its baseline (mean of the 10 ms before onset) is cut at its zero crossings into waves of at
 * least MIN_WAVE_UV; R is the first positive wave, Q the negative wave before it and S the negative
 * wave just after it (with no positive wave, the largest negative wave is a QS).
 * Products, named "&lt;lead&gt; " + QRS MORPHOLOGY (text, e.g. "qRs": upper case from 500 uV), Q AMP,
 * R AMP, S AMP (signed uV, 0 when absent), Q DUR, R DUR, S DUR (ms), STJ40 and STJ60 (uV above
 * the baseline 40 and 60 ms after QRS offset).
 */
public class QRSMxCaliper
{
	public static final int MIN_WAVE_UV = 25;
	public static final int UPPER_CASE_UV = 500;

	protected int sample_rate_ = 500;
	protected int resolution_ = 1;

	/**
	 * Caliper for 500 samples per second at 1 uV per step.
	 */
	public QRSMxCaliper()
	{
	}

	/**
	 * @param sampleRate samples per second of the beats measured
	 */
	public void setSamplerate(int sampleRate)
	{
		sample_rate_ = sampleRate;
	}

	/**
	 * @param resolution microvolts per sample step of the beats measured
	 */
	public void setResolution(int resolution)
	{
		resolution_ = resolution;
	}

	/**
	 * @param signal the median beat
	 * @param id lead id, prefix of the products
	 * @param measurements onsets/offsets in samples: "&lt;id&gt; QRSONSET" when present and not
	 * negative, else "GLOBAL QRSONSET" (likewise QRSOFFSET)
	 * @return the products, or null when the beat or a valid QRS onset/offset is missing
	 */
	public IQrstFeatureList execute(IEcgSignal signal, String id, IQrstFeatureList measurements)
	{
		int[] x = (signal == null) ? null : signal.getSignalData();
		int onset = landmark(measurements, id, "QRSONSET");
		int offset = landmark(measurements, id, "QRSOFFSET");
		if ( x == null || onset < 1 || offset <= onset || offset >= x.length )
			return null;
		double base = baseline(x, onset);
		List<int[]> waves = new ArrayList<int[]>();
		int start = onset;
		for ( int i = onset+1; i <= offset+1; i++ )
		{
			if ( i <= offset && Math.signum(x[i]-base) == Math.signum(x[start]-base) )
				continue;
			int ext = start;
			for ( int j = start; j < i; j++ )
				if ( Math.abs(x[j]-base) > Math.abs(x[ext]-base) )
					ext = j;
			int amp = (int)Math.round((x[ext]-base)*resolution_);
			if ( Math.abs(amp) >= MIN_WAVE_UV )
				waves.add(new int[] { amp, ms(i-start) });
			start = i;
		}
		int r = -1;
		for ( int k = waves.size()-1; k >= 0; k-- )
			if ( waves.get(k)[0] > 0 )
				r = k;
		int[] q = null, rw = null, s = null;
		String morphology = "";
		if ( r >= 0 )
		{
			rw = waves.get(r);
			if ( r > 0 && waves.get(r-1)[0] < 0 )
				q = waves.get(r-1);
			if ( r+1 < waves.size() && waves.get(r+1)[0] < 0 )
				s = waves.get(r+1);
			morphology = letter("Q", q)+letter("R", rw)+letter("S", s);
		}
		else
		{
			for ( int[] w : waves )
				if ( q == null || w[0] < q[0] )
					q = w;
			morphology = (q == null) ? "" : letter("QS", q);
		}
		IQrstFeatureList mmx = new QrstFeatureList();
		mmx.add(new QrstFeature("QRSMxCaliper", id+" QRS MORPHOLOGY", morphology));
		for ( String w : new String[] { "Q", "R", "S" } )
		{
			int[] wave = w.equals("Q") ? q : w.equals("R") ? rw : s;
			mmx.add(feature(id+" "+w+" AMP", (wave == null) ? 0 : wave[0], "uV"));
			mmx.add(feature(id+" "+w+" DUR", (wave == null) ? 0 : wave[1], "ms"));
		}
		for ( int j : new int[] { 40, 60 } )
		{
			int i = Math.min(x.length-1, offset+MathFunctions.msToSamples(j, sample_rate_));
			mmx.add(feature(id+" STJ"+j, (int)Math.round((x[i]-base)*resolution_), "uV"));
		}
		return mmx;
	}

	/**
	 * @return "&lt;id&gt; name" when present and not negative, else "GLOBAL name", else -1
	 */
	protected static int landmark(IQrstFeatureList mmx, String id, String name)
	{
		if ( mmx == null )
			return -1;
		IQrstFeature f = mmx.get(id+" "+name);
		if ( f == null || f.intValue() < 0 )
			f = mmx.get("GLOBAL "+name);
		return (f == null) ? -1 : f.intValue();
	}

	/**
	 * @return mean of the 10 ms before (and at) the onset
	 */
	protected double baseline(int[] x, int onset)
	{
		int from = Math.max(0, onset-MathFunctions.msToSamples(10, sample_rate_));
		double sum = 0;
		for ( int i = from; i <= onset; i++ )
			sum += x[i];
		return sum/(onset-from+1);
	}

	/** @return samples in ms */
	protected int ms(int samples)
	{
		return (int)Math.round(samples*1000.0/sample_rate_);
	}

	/** @return a numeric feature of this caliper */
	protected IQrstFeature feature(String name, int value, String units)
	{
		IQrstFeature f = new QrstFeature(getClass().getSimpleName(), name, value);
		f.setUnits(units);
		return f;
	}

	/** @return the wave letter, upper case from UPPER_CASE_UV, or "" without the wave */
	protected static String letter(String name, int[] wave)
	{
		if ( wave == null )
			return "";
		return (Math.abs(wave[0]) >= UPPER_CASE_UV) ? name : name.toLowerCase();
	}
}
