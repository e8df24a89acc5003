/*
 * Renders the ECG leads of split waveform segments, stored as XML files in group/case/segment
 * folders, into cached PNG images. main loads a configuration and a root path, then calls image.
 * image finds each file ending "_SEG0.xml.gz" and calls renderPNG for _SEG0, _SEG1 and so on in
 * turn. renderPNG loads the gzipped or plain XML into an ECG and sorts its lead IDs against the
 * upper-cased label lists built by the constructor. It then passes the ECG leads it can plot to
 * SegmentImageCache.
 */
package org.obtetec.mimic4.importer.waveform;

import com.ccsi.ecg.exceptions.ECGDataNotAvailableException;
import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLLoader;
import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.io.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.obtetec.ecg.cache.SegmentImageCache;
import org.obtetec.mimic3.MIMICLeadIDConstants;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * One instance is reused for a whole run, so the label lists are built once and shared by every
 * renderPNG call.
 */
public class WFDBImageFullDisclosure {
	public final static String CFG_MAX_DATASEGMENT_MINS = "tmc.n3c.mimic4.waveform.datasegment.max.min";
    public final static String WF2XML_HANDLER_PROP = "tmc.n3c.mimic3.waveform.adapter.";
    public final static int BASELINE_ATM_LOW  = 20;
	public final static int BASELINE_ATM_HIGH = 20;
	public final static int NORMECG_SAMPLERATE = 500;
	public final static int MIN_SAMPLERATE = 125;
	public final static int NORMECG_RESOLUTION = 1;

	public final static int LONG_DATA_SEGMENTS = 1;
	//maximum segment length in minutes
	public int MAX_SEGMENT_MINS = 10;
	
	protected int target_upsamplerate_ = NORMECG_SAMPLERATE;
	
	/**
	 * Field initializers run in declaration order, so MAX_SEGMENT_MINS is already 10 here: 10 * 60
	 * * 500 = 300000 samples.
	 */
	protected int signal_maxsamples_ = MAX_SEGMENT_MINS * 60 * NORMECG_SAMPLERATE;
	
	protected List<String> ecg_ids_ = null;
	protected List<String> bp_ids_ = null;
	protected List<String> ox_ids_ = null;
	protected Map<String,String> seg_meta_ = null;
	
	public WFDBImageFullDisclosure()
	{
		// Labels are stored upper-cased, so a lead ID in renderPNG must already be upper-case to
		// match, since only PLETH is compared after upper-casing.
		ecg_ids_ = new ArrayList<String>();
		for(String id: MIMICLeadIDConstants.LEAD_ECG_LABELS)
	    {
			ecg_ids_.add(id.toUpperCase());
	    }
		bp_ids_ = new ArrayList<String>();
		for(String id: MIMICLeadIDConstants.BP_LABELS)
		{
			bp_ids_.add(id.toUpperCase());
		}
		ox_ids_ = new ArrayList<String>();
		for(String id: MIMICLeadIDConstants.RESP_LABELS)
		{
			ox_ids_.add(id.toUpperCase());
		}		
		seg_meta_ = new HashMap<String,String>();
	}
	
	/**
	 * Image waveform segments to cache *.png files
	 * Each segment XML file under directory xmlpath-group-case-segmentstart folder
	 * @param xmlpath
	 * @param properties
	 * @throws IOException
	 * @throws ECGDataNotAvailableException
	 * @throws ParserConfigurationException
	 * @throws IllegalArgumentException
	 * @throws SAXNotSupportedException
	 * @throws SAXNotRecognizedException
	 * @throws SAXException
	 */
	public void image(String xmlpath, Properties properties) throws IOException, ECGDataNotAvailableException, ParserConfigurationException, IllegalArgumentException, SAXNotSupportedException, SAXNotRecognizedException, SAXException
	{
		File segf = null;
		
		// The subdirectory name is joined directly onto xmlpath, so xmlpath must end with a file
		// separator.
		for(String group: FileUtil.getDirectoryList(xmlpath))
		{
			System.out.println("Iterating through group " + group);
			for(String caseid: FileUtil.getDirectoryList(xmlpath + group + File.separator))
			{
				System.out.println("Iterating through case " + group + ":" + caseid);
				for(String casesegment: FileUtil.getDirectoryList(xmlpath + group + File.separator + caseid + File.separator))
				{
					System.out.println("Iterating through case " + group + ":" + caseid + ":" + casesegment);
					//get segment waveform xml files starting with segment 0
					String [] segflist = FileUtil.getFileListEndsWith(xmlpath + group + File.separator + caseid + File.separator + casesegment + File.separator, "_SEG0.xml.gz");				
					// Segment folders with no _SEG0 file are skipped without error.
					if(segflist != null && segflist.length > 0)
					{
					for(String ecgfname: segflist)
					{
						System.out.println("Normalize ECG " + ecgfname + " in the order of its split");
						seg_meta_ = new HashMap<String,String>();
						//decompose file name
						String basefname = ecgfname.substring(0,ecgfname.indexOf("_SEG0.xml"));
						int segidx = 0;
						segf = new File(xmlpath + group + File.separator + caseid + File.separator + casesegment + File.separator + basefname + "_SEG"+segidx+".xml.gz");
						//render consecutive split segments until one is missing
						while(segf.exists())
						{
							System.out.println("Normalize ECG "+ basefname + "_SEG"+segidx+".xml");
							renderPNG(group,caseid,casesegment, xmlpath, basefname + "_SEG"+segidx+".xml.gz", properties);
							segidx++;
							segf = new File(xmlpath + group + File.separator + caseid + File.separator + casesegment + File.separator + basefname + "_SEG"+segidx+".xml.gz");
						}
					}
					}
				}				
			}			
			
		}
	}
	
	/**
	 * Render ECG waveform to PNG
	 * @param group
	 * @param caseid
	 * @param casesegment
	 * @param xmlpath
	 * @param ecgfname
	 * @param properties
	 * @throws IOException
	 * @throws ECGDataNotAvailableException
	 * @throws ParserConfigurationException
	 * @throws IllegalArgumentException
	 * @throws SAXNotSupportedException
	 * @throws SAXNotRecognizedException
	 * @throws SAXException
	 */
	public void renderPNG(String group, String caseid, String casesegment, String xmlpath, String ecgfname, Properties properties) throws IOException, ECGDataNotAvailableException, ParserConfigurationException, IllegalArgumentException, SAXNotSupportedException, SAXNotRecognizedException, SAXException
    {
        String xmlfname = xmlpath + group + File.separator + caseid + File.separator + casesegment + File.separator + ecgfname;
        //load ECG from file
        ECG ecg = null;
        XMLLoader xmlloader = new XMLLoader();
        // The extension check ignores case. Only ".xml" and ".xml.gz" names are loaded. image()
        // passes the normalizer's "_SEGn.xml.gz" names.
        if(ecgfname.toUpperCase().endsWith(".XML.GZ"))
        	ecg = new ECG(xmlloader.load(new GZIPInputStream(new FileInputStream(xmlfname)),ecgfname));
        else if(ecgfname.toUpperCase().endsWith(".XML"))
        	ecg = new ECG(xmlloader.load(xmlfname,false));

        //get ECG multi lead waveform(s)
        List<String> ecg_lids = new ArrayList<String>();
        List<int[]> ecg_leads = new ArrayList<int[]>();
        
        List<String> abp_lids = new ArrayList<String>();
        
        List<String> pleth_lids = new ArrayList<String>();
        
        List<String> resp_lids = new ArrayList<String>();
        
        // ecgfname must end in .xml or .xml.gz in any case; otherwise ecg is still null when its
        // lead IDs are read here.
        for(String leadid: ecg.getLeadIDs())
        {
        	//only process split signal leads
        	if(leadid.endsWith(".ORIGINAL"))
        		continue;
        	System.out.println("...lead "+ leadid);
        	// The lists are checked in order (ECG, then BP, then respiration), so a label found in
        	// more than one list is counted only in the first.
        	if(ecg_ids_.contains(leadid))
        	{
        		ecg_lids.add(leadid);
            	// Only ECG leads have their sample arrays read; the other groups keep just their
            	// IDs.
            	ecg_leads.add(ecg.getLead(leadid).getSignalData());
            	continue;
        	}
        	if(bp_ids_.contains(leadid))
        	{
        		abp_lids.add(leadid);
            	continue;
        	}
        	if(ox_ids_.contains(leadid))
        	{
        		resp_lids.add(leadid);
            	continue;
        	}
        	// Unlike the other checks, PLETH is matched case-insensitively, so "Pleth" also
        	// counts.
        	if(leadid.toUpperCase().equals("PLETH"))
        	{
        		pleth_lids.add(leadid);
        	}
        }
        
        // A segment with no ECG lead produces no image.
        if(ecg_leads.size() > 0)
        {
        	// Any caching error is printed and swallowed, so image() carries on to the next
        	// segment instead of aborting the run.
        	try
        	{
        		//cache ECG segment image
        		System.out.println("Caching ECG multi-lead...");
        		List<String> plot_leads = new ArrayList<String>();
        		for(String lid: ecg_lids)
        		{
        			// VCGMAG must match exactly, while any ID containing ACTIVITY in any case
        			// (e.g. "Activity_X") is left out of the plot.
        			if(lid.equals("VCGMAG") || lid.toUpperCase().indexOf("ACTIVITY") >= 0)
        				continue;
        			plot_leads.add(lid);
        		}
        		SegmentImageCache ecgcache = new SegmentImageCache();
        		ecgcache.setIDQualifier("-ECG");
        		// The full file path and the loaded ECG are both passed, together with the
        		// filtered lead list and the configuration properties.
        		ecgcache.cacheECG(xmlfname, ecg, plot_leads, properties);
        	}catch(Exception cerr) {cerr.printStackTrace();}
        }
    }
	
	//main entry: args[0] configuration, args[1] xml root path
	public static void main(String [] args) throws Exception
	{
	  try
	  {
       	// args[0] is the configuration passed to ConfigurationManager, and args[1] is the XML
       	// root, which must end with a separator.
       	ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
        Properties properties = cfg_mgr.getProperties();
        String xmlpath = args[1];
        
        WFDBImageFullDisclosure converter = new WFDBImageFullDisclosure();
        Date startd = new Date();
        converter.image(xmlpath, properties);
        Date stopd = new Date();
        // Integer division truncates to whole minutes, so a 150000 ms run prints "2 mins".
        System.out.println("Run time " + (stopd.getTime()-startd.getTime())/(1000*60) + " mins");
        converter = null;
        properties = null;  
    	cfg_mgr = null;
    	System.gc();
        // The exit with status 0 happens only on success; if an exception is thrown, its stack
        // trace is printed and main returns normally.
        System.exit(0);
	  }catch(Exception err){err.printStackTrace();}
	}
}
