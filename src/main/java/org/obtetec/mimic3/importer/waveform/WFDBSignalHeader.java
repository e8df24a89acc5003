/*
 * Reads a signal header file. WFDBHeaderBase.load parses the record line, and each following
 * signal line becomes a WFDBSignalInfo built with the header's sample rate and start time.
 * initialize resets the list at the start of each load. The data readers take this list as their
 * info list.
 */
package org.obtetec.mimic3.importer.waveform;

import com.imedicalsolutions.configuration.ConfigurationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class WFDBSignalHeader extends WFDBHeaderBase {

	private List<WFDBSignalInfo> signals_ = null;
	
	public WFDBSignalHeader()
	{
	}
	
	@Override
	protected void initialize()
	{
		signals_ = new ArrayList<WFDBSignalInfo>();
	}
	
	@Override
	protected void handleLine(String line)
	{
		// A check for direct callers; load already skips comment lines and stops at the first
		// blank line.
		if ( line == null || line.trim().length() == 0 || line.trim().startsWith("#") )
			return;
		
		WFDBSignalInfo sinfo = new WFDBSignalInfo();
		// The date and rate are ready here because load parses the record line before any signal
		// line.
		sinfo.setReferenceDate(getReferenceDate());
		sinfo.load(getSamplerate(), line );
		
		signals_.add(sinfo);
	}
	
	public List<WFDBSignalInfo> getSignalList()
	{
		return signals_;
	}
	
	public WFDBSignalInfo getSignalInfo(String id)
	{
		for ( WFDBSignalInfo sinfo : signals_ )
		{
			// IDs match case-insensitively after trimming, and null is returned when none matches.
			if ( sinfo.getID().trim().toUpperCase().equals(id.trim().toUpperCase() ))
			{
				return sinfo;
			}
		}
		
		return null;
	}
	
	public int getFormat()
	{
		// The first signal's format stands for the whole record, so the list must not be empty.
		return signals_.get(0).getFormat();
	}
	
	@Override
	public String toString()
	{
		return "["+getRecordName()+"] "+getNSegments()+" "+getSamplerate()+" "+getSamplesPerSignal()+" start at "+getReferenceDate()+" N "+getSignalList().size();
	}
	
	public static void main(String[] args) throws Exception
	{		
		try
		{
			ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
	    	Properties properties = cfg_mgr.getProperties();

			String fname = args[1];
	    	
	    	WFDBSignalHeader header =  new WFDBSignalHeader();
			header.load(fname, properties);
	    	
	    	System.out.println("Loaded - "+header.toString());
	    	
	    	for ( WFDBSignalInfo sinfo : header.getSignalList() ) 
	    	{
	    		System.out.println("Signal - "+sinfo.toString());
	    	}
	    	
		}
		catch ( Exception err )
		{
			err.printStackTrace();
		}
	}
}
