package org.obtetec.mimic3.importer.waveform;

import com.imedicalsolutions.util.TextUtil;

import java.util.Date;
import java.util.List;

/** The SignalInfo class holds information about a unique signals,
 * including where it comes from */
public class SignalInfo {
    /**
     * One signal line of a header: file name, format, gain with units and the remaining numeric
     * fields, then the signal id.
     */
    private String id_ = null;
    private String wf_fname_ = null;
    
    private String root_id_ = null;
    private double resolution_ = 0;
    
    private Double sample_rate_ = 0.0;
    private int nsamples_ = 0;
    private Date start_datetime_ = null;
    
    /** First parameter of the signal line */
    private int param_1_ = 0;
    
    private int param_2_ = 0;
    private int param_3_ = 0;
    private int param_4_ = 0;
    private int param_5_ = 0;
    private int param_6_ = 0;
    
	/** ctor */
	public SignalInfo() {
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
	 * @return identifier as provided by the content creator
	 */
	public String getID() {
		return id_;
	}

    /**
     * Getter
     * @return resolution of the signals, uV per bit
     */
    public double getResolution() {
		return resolution_;
	}
    
    /**
     * Setter
     * @param sps number of sample per seconds
     */
    public void setSamplerate(double sps) {
        sample_rate_ = sps;
    }
    
	/**
	 * Getter
	 * @return sampling rate in samples per second for each signals
	 */
    public double getSamplerate() {
		return sample_rate_;
	}
    
    /**
     * Getter
     * @return length of the signals, all have to be the same
     */
    public int getNSamples() {
		return nsamples_;
	}

    /**
     * Setter
     * @param d the reference date for the samples
     */
    public void setReferenceDate(Date d) {
        start_datetime_ = d;
    }

    /**
     * Getter
     * @return the date for the first sample
     */
    public Date getReferenceDate() {
        return start_datetime_;
    }

    /**
     * Getter
     * @return Name of the source file as read from the disk
     */
    public String getFilename() {
        return wf_fname_;
    }
    
    /**
     * @param id number of the extra parameter to return
     * @return that parameter as integer, the first parameter if not a valid id
     */
    public int getParam(int id) {
		switch(id) {
		case 1: return param_1_;
		case 2: return param_2_;
		case 3: return param_3_;
		case 4: return param_4_;
		case 5: return param_5_;
		case 6: return param_6_;
		default:
		   return param_1_;
    	}
    }
    
    /**
     * Load information about one track from a line in the header file
     * @param dstr
     */
    public void load(String dstr) {
        List<String> parts = TextUtil.parseString(dstr, " ");
        
        wf_fname_ = parts.get(0); 
        // The root id is the file name up to the first underscore; a name with no underscore
        // throws StringIndexOutOfBoundsException.
        root_id_ = wf_fname_.substring(0, wf_fname_.indexOf("_"));
        
        param_1_ = Integer.parseInt(parts.get(1));

        // The gain is written as "count/unit"; the line needs at least nine space-separated
        // fields.
        String rstr =  parts.get(2).toUpperCase();
        // MV: 1000, UV: 1, V: 1e6
        double scalef = 1.0;
        if ( rstr.endsWith("/MV") ) {
        	scalef = 1000.0;
        }
        else if ( rstr.endsWith("/UV") ) {
        	scalef = 1.0;
        }
        else if ( rstr.endsWith("/V") ) {
        	scalef = 1e6;
        }
        // Gives uV per bit; e.g. "200/mV" gives 1000/200 = 5.0. An unknown unit keeps a factor of
        // 1, and a count of 0 gives Infinity.
        resolution_ = scalef / Integer.parseInt(rstr.substring(0, rstr.indexOf("/")));
        param_2_ = Integer.parseInt(parts.get(3));
        param_3_ = Integer.parseInt(parts.get(4));
        param_4_ = Integer.parseInt(parts.get(5));
        param_5_ = Integer.parseInt(parts.get(6));
        param_6_ = Integer.parseInt(parts.get(7));
        
        id_ = parts.get(8);
    }

    /** 
     * {@inheritDoc}
     */
    public String toString() {
        return "[" + getRootID() + "] " + 
    			getID() + " " + 
        		getSamplerate() + "/" + 
        		getResolution() + " start at " + 
        		getReferenceDate() + " N " + getNSamples();
    }

    /**
     * Test 
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
		try {
			SignalInfo info = new SignalInfo();
        	info.load(args[0]);
	        System.out.println("Loaded - " + info.toString());
		}
		catch(Exception err ) {
			err.printStackTrace();
		}
	}

}
