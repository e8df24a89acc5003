// Stand-in for the missing library class com.ccsi.ecg.BeatAnnotation,
// written from the project's calls.
package com.ccsi.ecg;

/**
 * One beat: a sample index and a type code (1 = normal).
 */
public class BeatAnnotation implements IBeatAnnotation
{
	protected long beat_time_ = 0;
	protected int beat_type_ = 0;

	/**
	 * @param beatTime sample index of the beat
	 * @param beatType type code, 1 for a normal beat
	 */
	public BeatAnnotation(long beatTime, int beatType)
	{
		beat_time_ = beatTime;
		beat_type_ = beatType;
	}

	/**
	 * @return sample index of the beat
	 */
	public long getBeatTime()
	{
		return beat_time_;
	}

	/**
	 * @return sample index of the beat as an int
	 */
	public int getIntBeatTime()
	{
		return (int)beat_time_;
	}

	/**
	 * @return "N" for a normal beat, else the type code
	 */
	public String getBeatLabelString()
	{
		return (beat_type_ == 1) ? "N" : String.valueOf(beat_type_);
	}

	/**
	 * @return type code
	 */
	public int getBeatType()
	{
		return beat_type_;
	}
}
