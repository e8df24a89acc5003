package org.obtetec.mimic3.importer.waveform;

import com.imedicalsolutions.configuration.ConfigurationManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Reads the binary file named in the first signal entry and prints its samples; other signal
 * entries are not read and no field but the file name is set.
 */
public class AHASignal {
	private final static int BUFFER_SIZE = 4096;
	
    private String src_fname_ = null;

    private String root_id_ = null;
	private int resolution_ = 0;
    private int sample_rate_ = 0;
    private int n_channels_ = 0;
    private int nsamples_ = 0;
    
    private Date start_datetime_ = null;

    private List<SignalInfo> signals_ = null;
    
    /** ctor */
    public AHASignal() {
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
     * Reads the binary data file of the first signal and prints its 16-bit samples
     * @param src_path directory prefix of the file to read
     * @param sinfo ordered list of signal meta-information
     * @param properties
     * @throws IOException
     */
    public void load(String src_path, List<SignalInfo> sinfo, Properties properties) throws IOException {
    	// Takes only the first entry, so an empty list throws IndexOutOfBoundsException.
    	File f = new File(src_path + sinfo.get(0).getFilename());
    	// The null check never fires because a constructor never returns null.
    	if ( f == null || !f.exists() ) {
    		throw new IOException("Error - cannot find AHA Signal file " + src_path + sinfo.get(0).getFilename());
    	}
    	
    	String datfname = src_path + sinfo.get(0).getFilename();
    	
    	byte[] sbuffer = new byte[BUFFER_SIZE];
    	
    	InputStream inf = new BufferedInputStream( new FileInputStream(datfname));
    	int nread;
    	while ( (nread = inf.read(sbuffer)) != -1 ) {
    		// Samples are 2-byte little-endian words; an odd byte at the end of a read is skipped.
    		// The printed index restarts at 0 for every buffer.
    		for(int i = 0 ; i + 1 < nread; i += 2) {
    			// The high byte keeps its sign and the low byte is unsigned; e.g. bytes 0x80,0x00
    			// give 128.
    			int datav = (sbuffer[i+1] << 8) + (sbuffer[i] & 0xFF);
    			// Adding 32768 shifts the signed value into the range 0..65535 for printing.
    			System.out.println("[" + i + "] " + (datav + 32768));
    		}
    	}
    	inf.close();
    	
        src_fname_ = datfname;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
    	// Always returns an empty string.
    	StringBuffer sbuf = new StringBuffer();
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
	        
	        String srcpath = args[1];
	        String segment_id = args[2];
	        
	        AHASignalHeader header = new AHASignalHeader();
	        header.load(srcpath + segment_id + ".hea", properties);

	        AHASignal sloader = new AHASignal();
            
	        sloader.load(srcpath,
	        			 header.getSignalList(),
            			 properties);

	        System.out.println("Loaded - " + sloader.toString());
		}
		catch(Exception err ) {
			err.printStackTrace();
		}
	}

}
