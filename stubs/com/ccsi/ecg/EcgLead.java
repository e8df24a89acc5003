// Stand-in for the missing library class com.ccsi.ecg.EcgLead,
// written from the project's calls.
package com.ccsi.ecg;

import java.util.Arrays;

/**
 * One lead: samples kept by reference, rate, resolution, units and an optional album. Quality is
 * computed from the samples each time it is asked for, so in-place edits are seen.
 */
public class EcgLead extends EcgSignal implements IEcgLead
{
	protected String label_ = null;
	protected String units_ = null;
	protected IFamilyAlbum album_ = null;

	/**
	 * @param leadLabel lead id
	 * @param signal samples (kept, not copied)
	 * @param resolution microvolts (or units) per sample step
	 * @param sampleRate samples per second
	 */
	public EcgLead(String leadLabel, int[] signal, int resolution, int sampleRate)
	{
		super(signal, sampleRate, resolution);
		label_ = leadLabel;
	}

	/**
	 * @return the lead id
	 */
	public String getLeadLabel()
	{
		return label_;
	}

	/**
	 * @return the album, or null
	 */
	public IFamilyAlbum getAlbum()
	{
		return album_;
	}

	/**
	 * @param album the album (null allowed)
	 */
	public void setAlbum(IFamilyAlbum album)
	{
		album_ = album;
	}

	/**
	 * Signal strength is the 95th minus the 5th percentile of the samples; high-frequency strength
	 * the same spread of what is left after removing the mean of the two neighbours
	 * (x[i] - (x[i-1]+x[i+1])/2); total is 100*(1 - hifreq/strength), within 0..100, and 0 for a
	 * flat signal.
	 * @return quality figures of the current samples
	 */
	public IEcgQA getLeadQA()
	{
		int n = (signal_ == null) ? 0 : signal_.length;
		int strength = spread(signal_ == null ? new int[0] : signal_.clone());
		int[] hf = new int[Math.max(0, n-2)];
		for ( int i = 1; i < n-1; i++ )
			hf[i-1] = 2*signal_[i]-signal_[i-1]-signal_[i+1];
		int hifreq = (spread(hf)+1)/2;
		int total = (strength == 0) ? 0 : (int)Math.max(0, Math.min(100, Math.round(100.0*(strength-hifreq)/strength)));
		return new LeadQA(total, strength, hifreq);
	}

	/**
	 * @param units free-text units of the samples
	 */
	public void setResolutionUnits(String units)
	{
		units_ = units;
	}

	/**
	 * @return units of the samples, or null
	 */
	public String getResolutionUnits()
	{
		return units_;
	}

	/** 95th minus 5th percentile; sorts the array given. */
	protected static int spread(int[] v)
	{
		if ( v.length == 0 )
			return 0;
		Arrays.sort(v);
		return v[(int)(0.95*(v.length-1))]-v[(int)(0.05*(v.length-1))];
	}

	/** Quality figures of one lead. */
	protected static class LeadQA implements IEcgQA
	{
		protected int total_, strength_, hifreq_;

		protected LeadQA(int total, int strength, int hifreq)
		{
			total_ = total;
			strength_ = strength;
			hifreq_ = hifreq;
		}

		public int getTotalQA()
		{
			return total_;
		}

		public int getSignalStrength()
		{
			return strength_;
		}

		public int getHiFreqStrength()
		{
			return hifreq_;
		}
	}
}
