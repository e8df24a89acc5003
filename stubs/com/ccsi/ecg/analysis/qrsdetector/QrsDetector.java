// Stand-in for the missing library class com.ccsi.ecg.analysis.qrsdetector.QrsDetector,
// written from the project's calls.
package com.ccsi.ecg.analysis.qrsdetector;

import com.ccsi.ecg.BeatAnnotation;
import com.ccsi.ecg.BeatAnnotationList;
import com.ccsi.ecg.IBeatAnnotationList;
import com.ccsi.math.MathFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * QRS detector for a multi-lead VCG magnitude, after Pan and Tompkins: an energy envelope (squared
 * slope of the smoothed signal, integrated over 120 ms, centred so it has no delay), adaptive
 * signal and noise peak levels learnt over the first 2 s, a refractory period, a T-wave check
 * within 360 ms and a search back at 1.66 mean RR with half the threshold. Each detection is moved
 * to the sample of largest |x - local median| within 75 ms, which is the R peak of a VCG magnitude.
 */
public class QrsDetector
{
	protected int refractory_ms_ = 200;

	/**
	 * Detector with a 200 ms refractory period.
	 */
	public QrsDetector()
	{
	}

	/**
	 * Finds the beats of a signal. Levels are relative, so the resolution does not change the
	 * result.
	 * @param signal samples (not changed)
	 * @param samplerate samples per second
	 * @param resolution units per sample step
	 * @return the beats (type 1, time = sample index of the R peak) in time order; empty for a
	 * flat, empty or null signal
	 */
	public IBeatAnnotationList findBeatAnnotations(int[] signal, int samplerate, int resolution)
	{
		IBeatAnnotationList beats = new BeatAnnotationList();
		if ( signal == null || samplerate <= 0 || signal.length < 3 )
			return beats;
		int half = ms(75, samplerate);
		for ( int p : detect(envelope(signal, samplerate), samplerate) )
			beats.add(new BeatAnnotation(refine(signal, p, half), 1));
		return beats;
	}

	/**
	 * @return energy envelope: squared 20 ms slope of the 20 ms smoothed signal, smoothed over 120 ms
	 */
	protected double[] envelope(int[] x, int sr)
	{
		double[] s = smooth(toDouble(x), ms(20, sr));
		int k = ms(10, sr);
		double[] d = new double[s.length];
		for ( int i = k; i < s.length-k; i++ )
			d[i] = (s[i+k]-s[i-k])*(s[i+k]-s[i-k]);
		return smooth(d, ms(120, sr));
	}

	/**
	 * Adaptive thresholding of the envelope's peaks.
	 * @return envelope peak indices of the beats, in order
	 */
	protected List<Integer> detect(double[] env, int sr)
	{
		int refr = ms(refractory_ms_, sr);
		List<Integer> cand = new ArrayList<Integer>();
		for ( int i = 1; i < env.length-1; i++ )
		{
			if ( !(env[i] > env[i-1] && env[i] >= env[i+1]) )
				continue;
			int last = cand.isEmpty() ? -1 : cand.get(cand.size()-1);
			if ( last < 0 || i-last >= refr )
				cand.add(i);
			else if ( env[i] > env[last] )
				cand.set(cand.size()-1, i);
		}
		double spk = 0, npk = 0;
		int learn = Math.min(env.length, 2*sr);
		for ( int i = 0; i < learn; i++ )
		{
			spk = Math.max(spk, env[i]);
			npk += env[i]/learn;
		}
		double thr = npk+0.25*(spk-npk);
		List<Integer> beats = new ArrayList<Integer>();
		List<Integer> rrs = new ArrayList<Integer>();
		for ( int c = 0; c < cand.size(); c++ )
		{
			int p = cand.get(c);
			int last = beats.isEmpty() ? -1 : beats.get(beats.size()-1);
			long rr_sum = 0;
			for ( int r : rrs )
				rr_sum += r;
			double rr = rrs.isEmpty() ? 0 : (double)rr_sum/rrs.size();
			if ( last >= 0 && rr > 0 && p-last > 1.66*rr )
			{
				int best = -1;
				for ( int j = c-1; j >= 0 && cand.get(j) > last+refr; j-- )
					if ( env[cand.get(j)] > thr/2 && (best < 0 || env[cand.get(j)] > env[best]) )
						best = cand.get(j);
				if ( best >= 0 )
				{
					spk = 0.25*env[best]+0.75*spk;
					addBeat(beats, rrs, best);
					last = best;
				}
			}
			boolean twave = last >= 0 && p-last < ms(360, sr) && env[p] < 0.5*env[last];
			if ( env[p] > thr && !twave )
			{
				spk = 0.125*env[p]+0.875*spk;
				addBeat(beats, rrs, p);
			}
			else
				npk = 0.125*env[p]+0.875*npk;
			thr = npk+0.25*(spk-npk);
		}
		return beats;
	}

	/** Adds a beat and keeps the last 8 RR intervals. */
	protected static void addBeat(List<Integer> beats, List<Integer> rrs, int p)
	{
		if ( !beats.isEmpty() )
			rrs.add(p-beats.get(beats.size()-1));
		if ( rrs.size() > 8 )
			rrs.remove(0);
		beats.add(p);
	}

	/**
	 * @return index of the largest |x - median| within half samples of p
	 */
	protected static int refine(int[] x, int p, int half)
	{
		int lo = Math.max(0, p-half), hi = Math.min(x.length-1, p+half);
		int[] w = Arrays.copyOfRange(x, lo, hi+1);
		Arrays.sort(w);
		long med = w[w.length/2];
		int best = lo;
		for ( int i = lo; i <= hi; i++ )
			if ( Math.abs(x[i]-med) > Math.abs(x[best]-med) )
				best = i;
		return best;
	}

	/**
	 * @return centred moving mean over w samples, the window cut at the edges
	 */
	protected static double[] smooth(double[] x, int w)
	{
		double[] sum = new double[x.length+1];
		for ( int i = 0; i < x.length; i++ )
			sum[i+1] = sum[i]+x[i];
		double[] y = new double[x.length];
		for ( int i = 0; i < x.length; i++ )
		{
			int lo = Math.max(0, i-w/2), hi = Math.min(x.length, i-w/2+w);
			y[i] = (sum[hi]-sum[lo])/(hi-lo);
		}
		return y;
	}

	/** @return the samples as doubles */
	protected static double[] toDouble(int[] x)
	{
		double[] y = new double[x.length];
		for ( int i = 0; i < x.length; i++ )
			y[i] = x[i];
		return y;
	}

	/** @return ms in samples, at least 1 */
	protected static int ms(int ms, int sr)
	{
		return Math.max(1, MathFunctions.msToSamples(ms, sr));
	}
}
