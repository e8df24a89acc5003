/*
 * Parses a header file's record line into the record name, segment count, signal count, sample
 * rate, samples per signal, counter values and start time, then passes each later signal line to
 * the subclass through handleLine. load calls initialize before reading any line, so the subclass
 * can reset its per-line state. The fields set from the record line are read back by the getters,
 * and by handleLine implementations while the signal lines are processed. Subclasses supply
 * initialize, handleLine and toString.
 */
package org.obtetec.mimic3.importer.waveform;

import com.imedicalsolutions.util.Formatter;
import com.imedicalsolutions.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public abstract class WFDBHeaderBase {
	
	protected String src_fname_ = null;
	protected String record_name_ = null;
	protected int n_segments_ = 0;
	protected int n_signals_ = 0;
	/**
	 * Rate kept when the record line has no rate field; getSamplerate unboxes it.
	 */
	protected Double sample_rate_ = 62.5;
	/**
	 * Zero means no counter; hasCounter is true only for a positive value.
	 */
	protected int counter_feq_ = 0;
	protected int base_counter_ = 0;
	protected int nsamples_per_signal_ = 0;

	protected Date start_datetime_ = null;
	
	public WFDBHeaderBase()
	{
	}
	
	public String getRecordName()
	{
		return record_name_;
	}
	
	public int getNSegments()
	{
		return n_segments_;
	}
	
	public int getNSignals()
	{
		return n_signals_;
	}
	
	public double getSamplerate()
	{
		return sample_rate_;
	}
	
	public boolean hasCounter()
	{
		if ( getCounterFrequency() > 0 )
			return true;
		
		return false;
	}
	
	public int getCounterFrequency()
	{
		return counter_feq_;
	}
	
	public int getBaseCounter()
	{
		return base_counter_;
	}

	public int getSamplesPerSignal()
	{
		return nsamples_per_signal_;
	}
	
	public Date getReferenceDate()
	{
		return start_datetime_;
	}
	
	public String getFilename()
	{
		return src_fname_;
	}
	
	protected abstract void initialize();
	
	public void load(String heafname, Properties properties) throws IOException
	{
		File f = new File(heafname);
		if ( f != null && f.exists() )
		{
			// Runs before any line is read, so handleLine sees state that was set up for this
			// file.
			initialize();

			BufferedReader inf = new BufferedReader(new FileReader(heafname));
			
			String newline = null;
			
			// Skips leading comment lines. A file that holds only comments, or nothing, has no
			// record line and is rejected as a header format error below.
			do
			{
				newline = inf.readLine();

				System.out.println("read - "+newline);				
			}
			while ( newline != null && newline.startsWith("#"));
			
			List<String> parts = TextUtil.parseString(newline == null ? "" : newline, " ");
			if ( parts.size() < 2 )
			{
				inf.close();
				
				throw new IOException("Error - header format - "+newline);
			}
			
			// The first token may be name/segments: "rec/4" gives record name rec and 4 segments.
			// The second token is the signal count.
			List<String> idparts = TextUtil.parseString(parts.get(0), "/");
			
			record_name_ = idparts.get(0);
			
			if ( idparts.size() > 1 )
				n_segments_ = Integer.parseInt(idparts.get(1));
			
			n_signals_ = Integer.parseInt(parts.get(1));
			
			// n_params starts as the number of tokens after the signal count. For "rec 2 125 5000"
			// it is 2, and none of the time branches below match because 5000 holds no ':' or '/'.
			// So the rate is 125 and there are 5000 samples per signal.
			int n_params = parts.size()-2;

			System.out.println("["+parts.size()+"] "+parts);
			
			// When the last two tokens look like a time and a date, the start time comes from both
			// and n_params is forced to 2, so only the rate and sample count are read after it.
			// For example "10:20:30.000 01/02/2010": the '.' is at index 8 and the '/' at index 2.
			if ( parts.get(parts.size()-1).indexOf("/") > 1 && parts.get(parts.size()-2).indexOf(":") >= 1 && parts.get(parts.size()-2).indexOf(".") > 5 ) // HH:mm:ss.SSS dd/MM/yyyy
			{
				start_datetime_ = Formatter.stringToDate("HH:mm:ss.SSS dd/MM/yyyy", parts.get(parts.size()-2)+" "+parts.get(parts.size()-1));
				n_params = 2;
			}
			else if ( parts.get(parts.size()-1).indexOf("/") > 1 &&  parts.get(parts.size()-2).indexOf(":") >= 1 && parts.get(parts.size()-2).indexOf(".") < 0 )
			{
				// Without milliseconds, a time with three colon-separated parts is read as hours,
				// minutes and seconds; otherwise it is read as hours and minutes.
				List<String> timeparts = TextUtil.parseString(parts.get(parts.size()-2), ":");
				if ( timeparts.size() == 3 )
					start_datetime_ = Formatter.stringToDate("HH:mm:ss dd/MM/yyyy", parts.get(parts.size()-2)+" "+parts.get(parts.size()-1));
				else
					start_datetime_ = Formatter.stringToDate("HH:mm dd/MM/yyyy", parts.get(parts.size()-2)+" "+parts.get(parts.size()-1));
				n_params = 2;
			}
			else if ( parts.get(parts.size()-1).indexOf(":") >= 1 && parts.get(parts.size()-1).indexOf(".") > 5 ) // HH:mm:ss.SSS
			{
				// A lone time token has the date 01/01/1970 appended, so only its time of day
				// comes from the header.
				start_datetime_ = Formatter.stringToDate("HH:mm:ss.SSS dd/MM/yyyy", parts.get(parts.size()-1)+" 01/01/1970");
				n_params = 2;
			}
			else if ( parts.get(parts.size()-1).indexOf(":") >= 1 &&  parts.get(parts.size()-1).indexOf(".") < 0 )
			{
				List<String> timeparts = TextUtil.parseString(parts.get(parts.size()-1), ":");
				if ( timeparts.size() == 3 )
					start_datetime_ = Formatter.stringToDate("HH:mm:ss dd/MM/yyyy", parts.get(parts.size()-1)+" 01/01/1970");
				else
					start_datetime_ = Formatter.stringToDate("HH:mm dd/MM/yyyy", parts.get(parts.size()-1)+" 01/01/1970");
				n_params = 2;
			}
			
			// n_params picks the optional fields. 1 reads the rate only, 2 adds samples per
			// signal, 3 adds the counter frequency and 4 adds the base counter; other counts read
			// none. A rate token beginning with 62.47/999.52 is stored as 62.5 instead of being
			// parsed.
			if ( n_params == 1 )
			{
				if ( parts.get(2).startsWith("62.47/999.52") )
					sample_rate_ = 62.5;
				else
					sample_rate_ = Double.parseDouble(parts.get(2));
			}
			else if ( n_params == 2 )
			{
				if ( parts.get(2).startsWith("0.") )
					sample_rate_ = Double.parseDouble(parts.get(2));
				else if ( parts.get(2).startsWith("62.47/999.52") )
					sample_rate_ = 62.5;
				else
					sample_rate_ = Double.parseDouble(parts.get(2));
				nsamples_per_signal_ = Integer.parseInt(parts.get(3));
			}
			else if ( n_params == 3 )
			{
				if ( parts.get(2).startsWith("62.47/999.52") )
					sample_rate_ = 62.5;
				else
					sample_rate_ = Double.parseDouble(parts.get(2));
				
				nsamples_per_signal_ = Integer.parseInt(parts.get(3));
				counter_feq_ = Integer.parseInt(parts.get(4));
			}
			else if ( n_params == 4 )
			{
				if ( parts.get(2).trim().startsWith("62.47/999.52") )
					sample_rate_ = 62.5;
				else
					sample_rate_ = Double.parseDouble(parts.get(2));
				
				nsamples_per_signal_ = Integer.parseInt(parts.get(3));
				counter_feq_ = Integer.parseInt(parts.get(4));
				base_counter_ = Integer.parseInt(parts.get(5));
			}
				
			
			// Signal lines are read up to the end of the file or the first blank line, and comment
			// lines among them are skipped.
			while ( (newline=inf.readLine()) != null )
			{
				if ( newline.trim().length() == 0 )
					break;
				
				if ( !newline.startsWith("#") )
				{
					handleLine(newline);
				}
			}
			
			inf.close();
			
			// Set only after a complete read, so getFilename keeps its previous value when load
			// throws.
			src_fname_ = heafname;
		}
		else 
			throw new IOException("Error - cannot find AHA Header file "+heafname);
	}
	
	protected abstract void handleLine(String line);
	
	public abstract String toString();
}
