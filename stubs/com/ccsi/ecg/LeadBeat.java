// Stand-in for the missing library class com.ccsi.ecg.LeadBeat,
// written from the project's calls.
package com.ccsi.ecg;

/**
 * A lead's beat signal with the lead's quality figures.
 */
public class LeadBeat
{
	protected String lead_id_ = null;
	protected int[] signal_ = null;
	protected int total_qa_ = 0;
	protected int signal_strength_ = 0;

	/**
	 * @param leadId lead id
	 * @param signal beat samples (kept, not copied)
	 * @param totalQA total quality score of the lead
	 * @param signalStrength signal strength of the lead
	 */
	public LeadBeat(String leadId, int[] signal, int totalQA, int signalStrength)
	{
		lead_id_ = leadId;
		signal_ = signal;
		total_qa_ = totalQA;
		signal_strength_ = signalStrength;
	}

	/**
	 * @return the beat samples given to the constructor
	 */
	public int[] getSignal()
	{
		return signal_;
	}

	/**
	 * @return total quality score
	 */
	public int getTotalQA()
	{
		return total_qa_;
	}

	/**
	 * @return signal strength
	 */
	public int getSignalStrength()
	{
		return signal_strength_;
	}
}
