package org.obtetec.mimic3.importer.waveform;

import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.util.Formatter;
import com.imedicalsolutions.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Holds the first line of an AHA header (record name, segment count, signal count, timing) and the
 * list of fileset names that follows it.
 */
public class AHAHeader {
    private String src_fname_ = null;

    private String record_name_ = null;
    private int n_segments_ = 0;
    
	private int n_signals_ = 0;

	private int sample_rate_ = 0;

	private int counter_feq_ = 0;
	private int base_counter_ = 0;
	private int nsamples_per_signal_ = 0;
	private Date start_datetime_ = null;

	private List<String> fileset_names_ = null;

	/** ctor */
	public AHAHeader() {
	}

	/**
	 * Getter
	 * @return ID of the fileset
	 */
	public String getRecordName() {
		return record_name_;
	}
	
	/**
	 * Getter
	 * @return number of segments
	 */
	public int getNSegments() {
		return n_segments_;
	}
	
	/**
	 * Getter
	 * @return number of signals
	 */
	public int getNSignals() {
		return n_signals_;
	}
	
	/**
	 * Getter
	 * @return sampling rate in samples per second for each signals
	 */
	public int getSamplerate() {
		return sample_rate_;
	}

	/**
	 * @return true if a counter frequency is set
	 */
	public boolean hasCounter() {
		if ( getCounterFrequency() > 0 ) {
			return true;
		}
    	
    	return false;
	}
	
	/**
	 * Getter
	 * @return counter frequency, 0 if signals sampled at a regular frequency
	 */
	public int getCounterFrequency() {
		return counter_feq_;
	}

	/**
	 * Getter
	 * @return counter value for the first sample of the signals
	 */
	public int getBaseCounter() {
		return base_counter_;
	}

	/**
	 * Getter
	 * @return number of samples per signals
	 */
	public int getSamplesPerSignal() {
		return nsamples_per_signal_;
	}

	/**
	 * Getter
	 * @return the reference date for the samples
	 */
	public Date getReferenceDate() {
		return start_datetime_;
	}
	
	/**
	 * Getter
	 * @return list of fileset (record names) this header describes
	 */
	public List<String> getFilesetList() {
		return fileset_names_;
	}
    
    /**
     * Getter
     * @return Name of the source file as read from the disk
     */
    public String getFilename() {
        return src_fname_;
    }
	
	/**
	 * Load AHA header file into this object.
	 * 
	 * @throws IOException
	 */
	public void load(String heafname, Properties properties) throws IOException 
    {
		File f = new File(heafname);
		// The null check never fires because a constructor never returns null; only the exists
		// test can throw here.
		if ( f == null || !f.exists()) {
			throw new IOException("Error - cannot find AHA Header file " + heafname);
		}
		BufferedReader inf = new BufferedReader(new FileReader(heafname));
		String newline = inf.readLine();
        
        // The first line must have at least the record id and the signal count; a file with no
        // lines gives a null line here.
        List<String> parts = TextUtil.parseString(newline, " ");
        if ( parts.size() < 2 ) {
            inf.close();
            throw new IOException("Error - header format - " + newline);
        }
        
        // A record id written as "name/count" also sets the segment count; without a slash the
        // segment count stays 0.
        List<String> idparts = TextUtil.parseString(parts.get(0), "/");
        record_name_ = idparts.get(0);
        if ( idparts.size() > 1 ) {
        	// multiple segments
        	n_segments_ = Integer.parseInt(idparts.get(1));
        }
        n_signals_ = Integer.parseInt(parts.get(1));
        
        // Fields after the record id and signal count; the trailing time and date are taken off
        // this count before the numeric fields are read.
        int n_params = parts.size() - 2;
        
        // Trailing start time, either with or without a date
    	if ( parts.get(parts.size()-1).indexOf("/") > 1 &&
    		 parts.get(parts.size()-2).indexOf(":") > 1 &&
    		 parts.get(parts.size()-2).indexOf(".") > 5 ) {
    		// Time with milliseconds plus a date, e.g. "10:20:30.500 25/12/2001"; the index tests
    		// need the colon past position 1 and the dot past position 5.
    		start_datetime_ = Formatter.stringToDate("HH:mm:ss.SSS dd/MM/yyyy", parts.get(parts.size()-2) + " " + parts.get(parts.size()-1));
    		n_params -= 2;
    	}
    	else if ( parts.get(parts.size()-1).indexOf("/") > 1 &&
	 			  parts.get(parts.size()-2).indexOf(":") > 1 &&
	 			  parts.get(parts.size()-2).indexOf(".") < 0 ) {
    		// Time without milliseconds plus a date, so no dot may appear in the time field.
    		start_datetime_ = Formatter.stringToDate("HH:mm:ss dd/MM/yyyy", parts.get(parts.size()-2) + " " + parts.get(parts.size()-1));
    		n_params -= 2;
    	}
    	else if ( parts.get(parts.size()-1).indexOf(":") > 1 && 
    			  parts.get(parts.size()-1).indexOf(".") > 5 ) {
    		// Only a time is present, so the date is set to 01/01/1970 and only one field is taken
    		// off the count.
    		start_datetime_ = Formatter.stringToDate("HH:mm:ss.SSS dd/MM/yyyy", parts.get(parts.size()-1) + " 01/01/1970");
    		n_params -= 1;
    	}
    	else if ( parts.get(parts.size()-1).indexOf(":") > 1 && 
	 			  parts.get(parts.size()-1).indexOf(".") < 0 ) {
    		start_datetime_ = Formatter.stringToDate("HH:mm:ss dd/MM/yyyy", parts.get(parts.size()-1) + " 01/01/1970");
    		n_params -= 1;
    	}

    	// Remaining parameters, in order: sample rate, samples per signal, counter frequency, base counter
    	if ( n_params == 1 ) {
            sample_rate_ = Integer.parseInt(parts.get(2));
    	}
    	else if ( n_params == 2 ) {
            sample_rate_ = Integer.parseInt(parts.get(2));
            nsamples_per_signal_ = Integer.parseInt(parts.get(3));
    	}
    	else if ( n_params == 3 ) {
            sample_rate_ = Integer.parseInt(parts.get(2));
            nsamples_per_signal_ = Integer.parseInt(parts.get(3));
            counter_feq_ = Integer.parseInt(parts.get(4));
    	}
    	else if ( n_params == 4 ) {
            sample_rate_ = Integer.parseInt(parts.get(2));
            nsamples_per_signal_ = Integer.parseInt(parts.get(3));
            counter_feq_ = Integer.parseInt(parts.get(4));
            base_counter_ = Integer.parseInt(parts.get(5));
    	}
    	
        fileset_names_ = new ArrayList<String>();
        // Fileset lines are read up to the first blank line; anything after it is ignored.
        while ( (newline=inf.readLine()) != null ) {
        	if ( newline.trim().length() == 0 ) {
        		break;
        	}
        	fileset_names_.add(newline);
        }
		inf.close();
		
        src_fname_ = heafname;
	}
	
	/** 
	 * {@inheritDoc}
	 */
	public String toString() {
        // Throws NullPointerException if called before load, because the fileset list is still
        // null.
        return "[" + getRecordName() + "] " + 
        		getNSegments() + " " + 
    			getSamplerate() + " " + 
        		getSamplesPerSignal() + " start at " + 
        		getReferenceDate() + " N " + getFilesetList().size();
	}
	
	/**
	 * Test 
	 * @param args
	 */
	public static void main(String[] args) throws Exception {
		try {
	        // Instantiate the configuration file manager
	        ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
	        Properties properties = cfg_mgr.getProperties();
	        
	        String fname = args[1];
	        
	        AHAHeader header = new AHAHeader();
	        header.load(fname, properties);
	        
	        System.out.println("Loaded - " + header.toString());
		}
		catch(Exception err ) {
			err.printStackTrace();
		}
	}

}
