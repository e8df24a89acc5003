// Stand-in for the missing library class com.ccsi.ecg.analysis.saecg.FamilyAlbumGenerator,
// written from the project's calls.
package com.ccsi.ecg.analysis.saecg;

import com.ccsi.ecg.FamilyAlbum;
import com.ccsi.ecg.FamilyPortrait;
import com.ccsi.ecg.IBeatAnnotation;
import com.ccsi.ecg.IBeatAnnotationList;
import com.ccsi.ecg.IEcgLead;
import com.ccsi.ecg.IFamilyAlbum;
import com.ccsi.math.MathFunctions;
import com.ccsi.measurements.IQrstFeature;
import com.ccsi.measurements.QrstFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Forms the median beat ("portrait") of a lead's dominant beat family. A portrait is one second
 * long (sample rate samples) with the fiducial at 0.4 s. The family is chosen from the beat list
 * once per list (normal beats, not premature, with a previous and a next beat, whose second fits in
 * the signal; at most 300, evenly spread) and, with alignment on, each member is moved by up to
 * 10 ms to best correlate with the provisional median over the fiducial +-60 ms, and members
 * correlating below 0.9 leave the family when 3 stay. Members and shifts are kept and reused for
 * every later lead given the same beat list, so all leads' portraits share length, fiducial and
 * members. Only the dominant family is formed.
 */
public class FamilyAlbumGenerator
{
	public static final int MAX_MEMBERS = 300;

	protected boolean align_beats_ = false;
	protected IBeatAnnotationList beats_ = null;
	protected int sample_rate_ = 0;
	protected int[] members_ = new int[0];
	protected int prev_rr_ = 0;
	protected int post_rr_ = 0;

	/**
	 * Generator without alignment.
	 */
	public FamilyAlbumGenerator()
	{
	}

	/**
	 * @param align true to align the members on the provisional median beat
	 */
	public void setAlignBeats(boolean align)
	{
		align_beats_ = align;
	}

	/**
	 * Album measurements (units "samples"): GLOBAL FIDUCIAL (index of the fiducial in the
	 * portrait), MEAN RR (of the beat list), MEAN PREV RR and MEAN POST RR (of the members).
	 * @param lead the lead; beat times are sample indices into its signal
	 * @param beats the beats
	 * @return the album with its one portrait, or null with fewer than 3 family members
	 */
	public IFamilyAlbum makeFamilyAlbum(IEcgLead lead, IBeatAnnotationList beats)
	{
		int[] x = (lead == null) ? null : lead.getSignalData();
		if ( x == null || x.length == 0 || beats == null || beats.size() < 3 || lead.getSampleRate() <= 0 )
			return null;
		int sr = lead.getSampleRate();
		int pre = (int)Math.round(0.4*sr);
		if ( beats != beats_ || sr != sample_rate_ )
			chooseMembers(x, sr, pre, beats);
		if ( members_.length < 3 )
			return null;
		int[] portrait = new int[sr];
		int[] column = new int[members_.length];
		for ( int j = 0; j < sr; j++ )
		{
			for ( int k = 0; k < members_.length; k++ )
				column[k] = x[Math.max(0, Math.min(x.length-1, members_[k]-pre+j))];
			Arrays.sort(column);
			portrait[j] = column[column.length/2];
		}
		IFamilyAlbum album = new FamilyAlbum();
		album.addPortrait(new FamilyPortrait(portrait, sr, lead.getResolution()));
		album.addMeasurement(feature("GLOBAL FIDUCIAL", pre));
		album.addMeasurement(feature("MEAN RR", beats.getMeanRRInterval()));
		album.addMeasurement(feature("MEAN PREV RR", prev_rr_));
		album.addMeasurement(feature("MEAN POST RR", post_rr_));
		return album;
	}

	/**
	 * Chooses (and aligns) the family members; sets members_ (fiducial sample of each member),
	 * prev_rr_ and post_rr_.
	 */
	protected void chooseMembers(int[] x, int sr, int pre, IBeatAnnotationList beats)
	{
		beats_ = beats;
		sample_rate_ = sr;
		List<IBeatAnnotation> list = beats.getAnnotationList();
		int[] rr = beats.getRRIntervals();
		int[] sorted = rr.clone();
		Arrays.sort(sorted);
		int median_rr = sorted[sorted.length/2];
		List<Integer> cand = new ArrayList<Integer>();
		for ( int i = 1; i < list.size()-1; i++ )
		{
			long t = list.get(i).getBeatTime();
			if ( list.get(i).getBeatType() == 1 && rr[i-1] >= 0.8*median_rr && t-pre >= 0 && t-pre+sr <= x.length )
				cand.add(i);
		}
		int n = Math.min(cand.size(), MAX_MEMBERS);
		int[] idx = new int[n];
		int[] pos = new int[n];
		for ( int k = 0; k < n; k++ )
		{
			idx[k] = cand.get((int)((long)k*cand.size()/n));
			pos[k] = list.get(idx[k]).getIntBeatTime();
		}
		if ( align_beats_ && n >= 3 )
		{
			int w = MathFunctions.msToSamples(60, sr), lag = Math.max(1, MathFunctions.msToSamples(10, sr));
			int[] template = new int[2*w+1];
			int[] column = new int[n];
			for ( int j = -w; j <= w; j++ )
			{
				for ( int k = 0; k < n; k++ )
					column[k] = x[pos[k]+j];
				Arrays.sort(column);
				template[j+w] = column[n/2];
			}
			List<Integer> keep = new ArrayList<Integer>();
			for ( int k = 0; k < n; k++ )
			{
				double best = -2;
				int shift = 0;
				for ( int l = -lag; l <= lag; l++ )
				{
					double c = correlation(x, pos[k]+l-w, template);
					if ( c > best )
					{
						best = c;
						shift = l;
					}
				}
				pos[k] += shift;
				if ( best >= 0.9 )
					keep.add(k);
			}
			if ( keep.size() >= 3 && keep.size() < n )
			{
				int[] i0 = idx, p0 = pos;
				idx = new int[keep.size()];
				pos = new int[keep.size()];
				for ( int k = 0; k < idx.length; k++ )
				{
					idx[k] = i0[keep.get(k)];
					pos[k] = p0[keep.get(k)];
				}
			}
		}
		members_ = pos;
		long prev = 0, post = 0;
		for ( int i : idx )
		{
			prev += rr[i-1];
			post += rr[i];
		}
		prev_rr_ = (idx.length == 0) ? 0 : (int)(prev/idx.length);
		post_rr_ = (idx.length == 0) ? 0 : (int)(post/idx.length);
	}

	/**
	 * @return Pearson correlation of x[start..start+t.length) with t, 0 when either is flat
	 */
	protected static double correlation(int[] x, int start, int[] t)
	{
		double mx = 0, mt = 0;
		for ( int j = 0; j < t.length; j++ )
		{
			mx += x[start+j];
			mt += t[j];
		}
		mx /= t.length;
		mt /= t.length;
		double sxt = 0, sxx = 0, stt = 0;
		for ( int j = 0; j < t.length; j++ )
		{
			sxt += (x[start+j]-mx)*(t[j]-mt);
			sxx += (x[start+j]-mx)*(x[start+j]-mx);
			stt += (t[j]-mt)*(t[j]-mt);
		}
		return (sxx == 0 || stt == 0) ? 0 : sxt/Math.sqrt(sxx*stt);
	}

	/** @return a feature of this generator in samples */
	protected static IQrstFeature feature(String name, int value)
	{
		IQrstFeature f = new QrstFeature("FamilyAlbumGenerator", name, value);
		f.setUnits("samples");
		return f;
	}
}
