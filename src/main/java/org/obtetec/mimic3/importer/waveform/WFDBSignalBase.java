/*
 * Holds the state shared by the format readers: the header's signal info list, the decoded samples
 * keyed by lead, the source file name and a timer. Subclasses call setInfoList and then fill
 * signals_ and src_fname_ in load. The total and length queries find their lists through labels
 * taken from the info list.
 */
package org.obtetec.mimic3.importer.waveform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class WFDBSignalBase implements IWFDBSignal {
	
	/**
	 * Buffer unit for the subclasses, each of which scales it by its frame or byte-group size.
	 */
	protected static final int BUFFER_SIZE = 4096;
	
	protected String src_fname_ = null;
	protected String root_id_ = null;
	
	protected Date start_datetime_ = null;
	
	protected List<WFDBSignalInfo> sinfos_ = null;
	protected Map<String, List<Integer>> signals_ = null;
	
	protected Date perf_start_ = null;

	public WFDBSignalBase()
	{
		
	}
	
	@Override
	public String getRootID()
	{
		return root_id_;
	}
	
	@Override
	public int getNSignals()
	{
		if ( sinfos_ == null )
			return 0;
		
		return sinfos_.size();
	}
	
	@Override
	public void startTimer()
	{
		perf_start_ = new Date();
	}
	
	@Override
	public int getTotalSamples()
	{
		if ( signals_ == null )
			return 0;
		
		int total_samples = 0;
		for ( String l : getLabels() )
		{
			// Each label is trimmed and upper-cased to match the keys that load stores.
			total_samples += signals_.get(l.trim().toUpperCase()).size();
		}
		return total_samples;
	}
	
	@Override
	public long getTotalPerfMS()
	{
		if ( perf_start_ == null )
			return -1;
		
		Date enddttm = new Date();
		
		return enddttm.getTime()-perf_start_.getTime();
	}
	
	@Override
	public int getLength()
	{
		if ( signals_ == null )
			return 0;

		List<String> labels = getLabels();
		
		// The length is counted on the first signal only; a signal with more samples per frame
		// holds more values.
		return signals_.get(labels.get(0).trim().toUpperCase()).size();
	}
	
	@Override
	public Date getReferenceDate()
	{
		return start_datetime_;
	}

	@Override
	public void setInfoList(List<WFDBSignalInfo> infl)
	{
		sinfos_ = infl;
	}
	
	@Override
	public List<WFDBSignalInfo> getInfoList()
	{
		return sinfos_;
	}

	@Override
	public String getFilename()
	{
		return src_fname_;
	}

	@Override
	public List<String> getLabels() 
	{
		if ( sinfos_ == null )
			return null;
		
		List<String> labels = new ArrayList<String>();
		
		for ( WFDBSignalInfo inf : sinfos_ )
		{
			labels.add(inf.getID());
		}
		
		return labels;
	}

	@Override
	public int[] getSignal(String l) 
	{
		// Here the key is used exactly as given, unlike in the totals above, so callers pass the
		// stored form, such as the upper-cased ID.
		if (signals_ == null || signals_.size() == 0 ||  signals_.get(l) == null )
			return null;

		int[] sig = new int[signals_.get(l).size()];
		for ( int i = 0; i < signals_.get(l).size(); i++ )
			sig[i] = signals_.get(l).get(i);
		
		return sig;
	}

	@Override
	public abstract void load(String srcPath, List<WFDBSignalInfo> sinfos, Properties properties) throws IOException;
	
	@Override
	public String toString()
	{
		StringBuffer sbuf = new StringBuffer();
		// getInfoList must already be set, since its size and entries are read here.
		sbuf.append("["+getRootID()+"] signals "+getNSignals()+" start at "+getReferenceDate()+" N signals "+getInfoList().size());
		for ( WFDBSignalInfo si : getInfoList() )
		{
			sbuf.append("\n"+si.toString());
		}
		
		return sbuf.toString();
	}
}
