/*
 * Collects each line passed to handleLine into a list of fileset names, which getFilesetList
 * returns and toString reports by count. The list is null until initialize creates it, so
 * handleLine, toString and callers of getFilesetList depend on initialize having run first.
 */
package org.obtetec.mimic3.importer.waveform;

import com.imedicalsolutions.configuration.ConfigurationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class WFDBHeader 
	extends WFDBHeaderBase {
    
	private List<String> fileset_names_ = null;
	
	/** ctor */
    public WFDBHeader() {
    }

    /** {@inheritDoc} */
    protected void initialize() {
    	fileset_names_ = new ArrayList<String>();
    }
    
    /** {@inheritDoc} */
    protected void handleLine(String l) {
    	// Stores the line as given, without trimming or parsing, so order and duplicates are kept.
    	fileset_names_.add(l);      
    }
	
	/**
	 * Getter
	 * @return list of fileset
	 */
	public List<String> getFilesetList() {
		return fileset_names_;
	}
    
	/** 
	 * {@inheritDoc}
	 */
	public String toString() {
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
	        
	        WFDBHeader header = new WFDBHeader();
	        // args[0] is the configuration file path and args[1] the header file to load.
	        header.load(fname, properties);
	        
	        System.out.println("Loaded - " + header.toString());
		}
		catch(Exception err ) {
			err.printStackTrace();
		}
	}

}
