package org.obtetec.mimic3.importer.waveform;

import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

/** The AHASignalHeader class holds the header of an AHA signal set,
 * namely channel count, sample rate, start time and the information
 * of each signal */
public class AHASignalHeader {
    private String src_fname_ = null;

    private String root_id_ = null;
	private int resolution_ = 0;
    private int sample_rate_ = 0;
    private int n_channels_ = 0;
    private int nsamples_ = 0;
    
    private Date start_datetime_ = null;

    private List<SignalInfo> signals_ = null;
    
    /** ctor */
    public AHASignalHeader() {
    }

    /**
     * Getter
     * @return ID of the fileset ("record")
     */
    public String getRootID() {
        return root_id_;
    }
    
    /**
     * Getter
     * @return resolution of the signals
     */
    public int getResolution() {
		return resolution_;
	}
    
    /**
     * Getter
     * @return sampling rate in samples per second
     */
    public int getSamplerate() {
		return sample_rate_;
	}
    
    /**
     * Getter
     * @return number of signals
     */
    public int getNSignals() {
		return n_channels_;
	}
    
    /**
     * Getter
     * @return length of the signals, all have to be the same
     */
    public int getLength() {
		return nsamples_;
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
     * @return ordered list of the signal information
     */
    public List<SignalInfo> getSignalList() {
        return signals_;
    }
   
    /**
     * Getter
     * @return Name of the source file as read from the disk
     */
    public String getFilename() {
        return src_fname_;
    }
	
    /**
     * Load an AHA signal header file into this object.
     * 
     * @throws IOException
     */
    public void load(String heafname, Properties properties) throws IOException {
    	// The null check never fires because a constructor never returns null.
    	File f = new File(heafname);
    	if ( f == null || !f.exists() ) {
    		throw new IOException("Error - cannot find AHA Signal Header file " + heafname);
    	}
    	BufferedReader inf = new BufferedReader(new FileReader(heafname));
        String newline = inf.readLine();
        
        List<String> parts = TextUtil.parseString(newline, " ");
        // The first line needs the record id, channel count, sample rate, sample count and a start
        // time "hh:mm:ss[.fff]".
        if ( parts.size() < 5 ) {
            inf.close();
            throw new IOException("Error - header format - " + newline);
        }
        
        // This header only keeps the metadata of the signals,
        // so the list of record names and type is not recorded
        n_channels_ = Integer.parseInt(parts.get(1));
        sample_rate_ = Integer.parseInt(parts.get(2));
        nsamples_ = Integer.parseInt(parts.get(3));
        
        // The time must have three colon-separated parts, or the get calls below throw.
        List<String> tparts = TextUtil.parseString(parts.get(4), ":");
        // The calendar starts at the current time and zone, and only the date and time fields are
        // set below; so the date becomes 01/01/1970 in local time.
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, 1970);
        String tstr = tparts.get(0);
        // Only one leading zero is stripped; Double.parseDouble accepts "08" as well, so this
        // changes nothing in the result.
        if ( tstr.startsWith("0") ) {
        	tstr = tstr.substring(1);
        }
        Double tv = Double.parseDouble(tstr);
        cal.set(Calendar.HOUR_OF_DAY, tv.intValue());
        
        tstr = tparts.get(1);
        if ( tstr.startsWith("0") ) {
        	tstr = tstr.substring(1);
        }
        tv = Double.parseDouble(tstr);
        cal.set(Calendar.MINUTE, tv.intValue());
        
        tstr = tparts.get(2);
        if ( tstr.startsWith("0") ) {
        	tstr = tstr.substring(1);
        }
        // seconds may carry a fractional part for the milliseconds
        System.out.println("seconds " + tstr);
        tv = Double.parseDouble(tstr);
        
        // Seconds and milliseconds are cleared, then the whole fractional seconds value is added
        // as milliseconds; e.g. "05.250" adds 5250 ms.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        System.out.println("add millisec " + Math.round(1000.0 * tv.doubleValue()));
        cal.add(Calendar.MILLISECOND, (int)Math.round(1000.0 * tv.doubleValue()));
        start_datetime_ = cal.getTime();
        
        // Parse all tracks definitions in a list for later use
        signals_ = new ArrayList<SignalInfo>();
        // Each non-blank line after the first defines one signal, up to the first blank line.
        while ( (newline=inf.readLine()) != null ) {
            if ( newline.trim().length() == 0 ) {
                break;
            }
            
            SignalInfo sinfo = new SignalInfo();
            // Date and sample rate are set before load, because the signal line does not carry
            // them.
            sinfo.setReferenceDate(start_datetime_);
            sinfo.setSamplerate(getSamplerate());
            sinfo.load(newline);
            
            signals_.add(sinfo);
        }
        inf.close();
        
        src_fname_ = heafname;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
    	StringBuffer sbuf = new StringBuffer();
        
    	// Resolution and root id are never set by load, so they print as 0 and null.
    	sbuf.append("[" + getRootID() + "] signals " + 
    			getSamplerate() + "/" + 
    			getResolution() + " start at " + 
    			getReferenceDate() + " N signals " + getSignalList().size());
    	for(SignalInfo si : getSignalList()) {
    		sbuf.append("\n" + si.toString());
    	}
    	
        return sbuf.toString();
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
	        
	        AHASignalHeader header = new AHASignalHeader();
	        header.load(fname, properties);
	        
	        System.out.println("Loaded - " + header.toString());
		}
		catch(Exception err ) {
			err.printStackTrace();
		}
	}

}
