// Stand-in for the missing library class com.ccsi.ecg.diagnosis.caliper.qrs.TWaveMxCaliper,
// written from the project's calls.
package com.ccsi.ecg.diagnosis.caliper.qrs;

import com.ccsi.ecg.IEcgSignal;
import com.ccsi.math.MathFunctions;
import com.ccsi.measurements.IQrstFeatureList;
import com.ccsi.measurements.QrstFeatureList;

/**
 * T-wave amplitude of one lead's median beat: "&lt;lead&gt; T AMP", the signed extreme (uV) above
 * the baseline before QRS onset, between T onset (or QRS offset + 60 ms) and T offset (or 250 ms
 * later when there is none). Landmarks are read as in {@link QRSMxCaliper}.
 */
public class TWaveMxCaliper extends QRSMxCaliper
{
	/**
	 * Caliper for 500 samples per second at 1 uV per step.
	 */
	public TWaveMxCaliper()
	{
	}

	/**
	 * @param signal the median beat
	 * @param id lead id, prefix of the product
	 * @param measurements QRS onset/offset and T onset/offset in samples
	 * @return the T amplitude, or null when the beat or a valid QRS onset/offset is missing
	 */
	@Override
	public IQrstFeatureList execute(IEcgSignal signal, String id, IQrstFeatureList measurements)
	{
		int[] x = (signal == null) ? null : signal.getSignalData();
		int onset = landmark(measurements, id, "QRSONSET");
		int offset = landmark(measurements, id, "QRSOFFSET");
		if ( x == null || onset < 1 || offset <= onset || offset >= x.length )
			return null;
		int from = landmark(measurements, id, "TONSET");
		if ( from <= offset )
			from = offset+MathFunctions.msToSamples(60, sample_rate_);
		int to = landmark(measurements, id, "TOFFSET");
		if ( to <= from )
			to = from+MathFunctions.msToSamples(250, sample_rate_);
		from = Math.min(from, x.length-1);
		to = Math.min(to, x.length-1);
		double base = baseline(x, onset);
		int ext = from;
		for ( int i = from; i <= to; i++ )
			if ( Math.abs(x[i]-base) > Math.abs(x[ext]-base) )
				ext = i;
		IQrstFeatureList mmx = new QrstFeatureList();
		mmx.add(feature(id+" T AMP", (int)Math.round((x[ext]-base)*resolution_), "uV"));
		return mmx;
	}
}
