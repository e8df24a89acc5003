// Stand-in for the missing library class com.ccsi.ecg.diagnosis.caliper.qrs.GlobalOnsetOffsetCaliper,
// written from the project's calls.
package com.ccsi.ecg.diagnosis.caliper.qrs;

import org.obtetec.ecg.diagnosis.caliper.qrs.MIMICGlobalOnsetOffsetCaliper;

/**
 * Global QRS/T/P onsets and offsets from the leads' median beats. The project's
 * MIMICGlobalOnsetOffsetCaliper has exactly this caliper's members (setECGLeads, setResolution,
 * setSamplerate, execute(signal, id, measurements, tqa, strength), getActivitySignal), so this one
 * hands everything on to it.
 */
public class GlobalOnsetOffsetCaliper extends MIMICGlobalOnsetOffsetCaliper
{
	/**
	 * Caliper with the default lead set.
	 */
	public GlobalOnsetOffsetCaliper()
	{
	}
}
