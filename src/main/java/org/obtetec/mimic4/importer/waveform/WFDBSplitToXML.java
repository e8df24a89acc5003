/*
 * Converts WFDB waveform records into ECG XML files, one file per time fragment of each data file.
 * main reads a configuration path, a source root, an output root, a list of groups to skip (or one
 * segment id) and a list of data ids to skip. It then either walks the group/case/segment folder
 * tree or processes a single segment. For each segment the record header is loaded, and each .dat
 * file with a matching .hea header goes to convertToXML. That method picks a signal loader class
 * from the properties by format number, splits leads longer than MAX_SEGMENT_MINS into fragments,
 * gathers fragments with the same index from all leads into one ECG, and writes each ECG out. The
 * skip lists, alternate drives, target segment and MAX_SEGMENT_MINS are instance state shared by
 * these calls.
 */
package org.obtetec.mimic4.importer.waveform;

import com.ccsi.ecg.exceptions.ECGDataNotAvailableException;
import com.ccsi.ecg.exceptions.InsufficientDataException;
import com.ccsi.ecg.io.exceptions.InvalidECGFormatException;
import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLWriter;
import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.io.FileUtil;
import com.imedicalsolutions.util.Formatter;
import com.imedicalsolutions.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.obtetec.mimic3.importer.waveform.IWFDBSignal;
import org.obtetec.mimic3.importer.waveform.WFDBHeader;
import org.obtetec.mimic3.importer.waveform.WFDBSignalHeader;
import org.obtetec.mimic3.importer.waveform.WFDBSignalInfo;

public class WFDBSplitToXML {
	
	public static final String CFG_MAX_DATASEGMENT_MINS = "tmc.n3c.mimic4.waveform.datasegment.max.min";
	public static final String CFG_ALT_DRIVES = "tmc.n3c.mimic4.waveform.alt.drives";
	/**
	 * Prefix of the property naming the loader class for each WFDB format; getLoader appends the
	 * format number to it.
	 */
	public static final String WF2XML_HANDLER_PROP = "tmc.n3c.mimic3.waveform.adapter.";
	
	public static final int BASELINE_ATM_LOW = 20; 
	public static final int BASELINE_ATM_HIGH = 20; 
	public static final int NORMECG_SAMPLERATE = 500;
	public static final int MIN_SAMPLERATE = 125;
	public static final int NORMECG_RESOLUTION = 1;
	
	public static final int LONG_DATA_SEGMENTS = 1;

	/**
	 * Overwritten on each call to the six-argument load from CFG_MAX_DATASEGMENT_MINS, falling
	 * back to 10 when the property is missing or not an integer; it sets both the split threshold
	 * and the fragment length.
	 */
	public int MAX_SEGMENT_MINS = 10;

	protected List<String> signal_ids_ = new ArrayList<String>();

	protected int target_upsamplerate_ = NORMECG_SAMPLERATE;
	/**
	 * With the defaults this is (10*60)*500 = 300000 samples; it is recomputed at the start of
	 * each segment load.
	 */
	protected int signal_maxsamples_ = (MAX_SEGMENT_MINS*60)*NORMECG_SAMPLERATE;
	
	protected List<String> skip_files_ = new ArrayList<String>();
	protected List<String> skip_groups_ = new ArrayList<String>();
	protected List<String> alt_drives_ = new ArrayList<String>();
	
	/**
	 * Set only by the segment-id load; while non-null, .dat files whose uppercased path does not
	 * contain it are passed over.
	 */
	protected String target_segment_ = null;

	
	public WFDBSplitToXML() {
	}

	public void setSkipFiles(List<String> sf) {
		skip_files_ = sf;
	}
	
	public void setSkipGroups(List<String> sg) {
		skip_groups_ = sg;
	}
	
	/**
	 * src_root and xmlpath are joined to names by plain concatenation, so both must end with a
	 * path separator.
	 */
	public void load(String src_root,String xmlpath,
			 Properties properties) throws IOException {

		/*
		 * MAIN method - 
		 * 3 nested loops for subject group, case id, and segment id
		 * In EACH segment, multiple measure files may be available, 
		 * each of which is converted to XML 
		 * using the WFDB header files next to the .dat files
		 */

		/*
		 * Check for alternative drives
		 */
		try {
			// If parsing throws, no alternate drives are used and checkForPrevious looks only
			// under xmlpath.
			alt_drives_ = TextUtil.parseString(properties.getProperty(CFG_ALT_DRIVES), ",");
		} catch(Exception err) {
			alt_drives_ = new ArrayList<String>();
		}
		
		// starting from each group directory
		for(String group : FileUtil.getDirectoryList(src_root)) {
			System.out.println("Iterating through group "+group);
			// Groups are matched by exact directory name against the list given on the command
			// line.
			if(!skip_groups_.contains(group)) {
				// list each case directory
				for(String caseid : FileUtil.getDirectoryList(src_root+group+File.separator)) {
					System.out.println("Iterating through case "+group+":"+caseid);
					for(String casesegment : FileUtil.getDirectoryList(src_root+group+File.separator+caseid+File.separator)) {
						System.out.println("Iterating through case "+group+":"+caseid+":"+casesegment);
						// Passes the case folder as src_path, so the segment folder and its header
						// are resolved inside the six-argument load.
						load(group,caseid,
								src_root+group+File.separator+caseid+File.separator,
								casesegment,xmlpath,properties);
					}
				}
			} else
				System.out.println("Skipping group "+group);
		}
	}

	/**
	 * Derives the folder names from the id itself: for "p10-abc_0001" the group is "p10", the case
	 * is "p10" (text before the first '-') and the segment is "p10-abc" (text before the last
	 * '_'). An id without '-' or '_', or shorter than three characters, makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public void load(String src_root,String xmlpath,String segmentid,Properties properties) throws IOException {
		String group = segmentid.substring(0,3);
		String caseid = segmentid.substring(0,segmentid.indexOf("-"));
		String casesegment = segmentid.substring(0,segmentid.lastIndexOf("_"));
		System.out.println("group: "+group+"; case "+caseid+"; segment "+casesegment);
		// The full id, uppercased, becomes the filter, so only the matching data file in the
		// segment folder is converted.
		target_segment_ = segmentid.trim().toUpperCase();
		// from each relevant segment folder
		load(group,caseid,
				src_root+group+File.separator+caseid+File.separator,
				casesegment,xmlpath,properties);
	}
	
	public void load(String group,String caseid,String src_path,String casesegment,String xmlpath,
					 Properties properties) throws IOException {
		
		try {
			// Read again on every segment, so each segment uses the current property value.
			MAX_SEGMENT_MINS = Integer.parseInt(properties.getProperty(CFG_MAX_DATASEGMENT_MINS));
		} catch(Exception perr) {
			MAX_SEGMENT_MINS = 10;
		}
		signal_maxsamples_ = (MAX_SEGMENT_MINS*60)*NORMECG_SAMPLERATE;

		// check for the required files
		File f = new File(src_path+casesegment+File.separator);
		if(!f.exists())
			throw new IOException("ERROR cannot locate case folder at "+src_path+casesegment);
		
		// get case segment info
		String root_path = src_path+casesegment+File.separator;
		
		// load group header, which will contain some metadata 
		// that we'll use in the METAData
		WFDBHeader header = new WFDBHeader();
		// The record header is expected inside the segment folder and named after it, e.g.
		// p10-abc/p10-abc.hea.
		header.load(root_path+casesegment+".hea",properties);
		
		System.out.println("Loaded - "+header.toString());

		/*
		 * Find the multiple dat files in this segment root
		 */
		String datfname;
		for(String fpath : FileUtil.findFilesEndsWith(root_path, ".dat", false)) {
			
			// When target_segment_ is set, the next test keeps a file only if the uppercased path
			// contains the target at an index above zero.
			System.out.println("eval datfname "+fpath);
			// we are only processing 1 dat file
			if(target_segment_!=null && 
					fpath.trim().toUpperCase().indexOf(target_segment_)<=0)
				continue;
					
			// ignore 'n.dat' non-ECG files
			datfname = fpath;
			String heafname = TextUtil.replaceString(datfname, ".dat", ".hea");
			if(heafname.endsWith("n.hea"))
				continue;

			/*
			 * Check for skip file list
			 */
			String datid;
			// The data ID is the file name without its folder and extension, for an absolute path
			// too.
			if(datfname.indexOf(File.separator)>=0)
				datid = datfname.substring(datfname.lastIndexOf(File.separator)+1, datfname.lastIndexOf("."));
			else 
				datid = datfname.substring(0, datfname.lastIndexOf("."));
			// Example: "/data/p10/p10/p10-abc/p10-abc_0001.dat" gives datid "p10-abc_0001", which
			// is the key checked against skip_files_ and used in the output file names.
			System.out.println("found dat file "+datfname+" header "+heafname+" ID = "+datid);
			System.out.println("skip_files_ = "+skip_files_+" ? "+skip_files_.contains(datid));

			// make sure we have both 
			f = new File(heafname); // this is required 
			// A data file with no header beside it, or whose id is in the skip list, is passed
			// over without output.
			if(!f.exists() || skip_files_.contains(datid)) {
				continue;
			}
			
			// create the output folder if needed
			f = new File(xmlpath+group+File.separator+caseid+File.separator+casesegment+File.separator);
			// Output mirrors the source layout as xmlpath/group/caseid/casesegment/.
			if(!f.exists())
				f.mkdirs();
	
			// perform the conversion
			try {
				convertToXML(header, casesegment,datid,heafname, datfname, xmlpath, group, caseid, properties);
			} catch(Exception err) {
				err.printStackTrace();
				// Any conversion failure ends the loop over this segment's files and propagates
				// out of every enclosing load; the cause is printed but not attached to the new
				// exception.
				throw new IOException("Error - converting dat "+datfname+" to XML");
			}
			
		} // next waveform segment file
		
	}
	
	/**
	 * Returns true when the group is skipped or a large enough earlier output already exists. It
	 * checks the _SEG0 file (over 1000 bytes) under the nested layout, then on each alternate
	 * drive, then in the flat layout under xmlpath/casesegment. It then repeats those three places
	 * for an unsplit datid.xml (over 2000 bytes). Only the first fragment is checked, so a run
	 * that wrote SEG0 counts as done.
	 */
	protected boolean checkForPrevious(String xmlpath,String group,String caseid,String casesegment,String datid) throws IOException {
		File f;
		
		if(skip_groups_.contains(group))
			return true;
		
		String subfolder = group+File.separator+caseid+File.separator;
		// check if xml already exists...
		f = new File(xmlpath+subfolder+casesegment+File.separator+datid+"_SEG0.xml");
		if(f.exists() && f.length()>1000) {
			System.out.println("XML file "+xmlpath+subfolder+casesegment+File.separator+datid+"_SEG0.xml found - skip");
			return true;
		}
		String alt_xmlpath = null;
		for(String ad : alt_drives_) {
			// The alternate path keeps xmlpath from its first ':' onward behind the drive prefix,
			// e.g. drive "E" and "D:\out\" give "E:\out\"; with alternate drives configured,
			// xmlpath must contain ':' or substring(-1) throws.
			alt_xmlpath = ad+xmlpath.substring(xmlpath.indexOf(":"));
			f = new File(alt_xmlpath+subfolder+casesegment+File.separator+datid+"_SEG0.xml");
			if(f.exists() && f.length()>1000 ) {
				System.out.println("XML file "+alt_xmlpath+subfolder+casesegment+File.separator+datid+"_SEG0.xml found - skip");
				return true;
			}
		} // next alt drive
		
		// check for single xml 
		f = new File(xmlpath+casesegment+File.separator+datid+"_SEG0.xml");
		if(f.exists() && f.length()>1000) {
			System.out.println("XML file "+xmlpath+casesegment+File.separator+datid+"_SEG0.xml found - skip");
			return true;
		}
		f = new File(xmlpath+subfolder+casesegment+File.separator+datid+".xml");
		if(f.exists() && f.length()>2000)  {
			System.out.println("XML file "+xmlpath+subfolder+casesegment+File.separator+datid+".xml found - skip");
			return true;
		}
		for(String ad : alt_drives_) {
			alt_xmlpath = ad+xmlpath.substring(xmlpath.indexOf(":"));
			f = new File(alt_xmlpath+subfolder+casesegment+File.separator+datid+".xml");
			if(f.exists() && f.length()>2000) {
				System.out.println("XML file "+alt_xmlpath+subfolder+casesegment+File.separator+datid+".xml found - skip");
				return true;
			}
		} // next
		
		f = new File(xmlpath+casesegment+File.separator+datid+".xml");
		if(f.exists() && f.length()>2000)  {
			System.out.println("XML file "+xmlpath+casesegment+File.separator+datid+".xml found - skip");
			return true;
		}
		return false;
	}
	
	/**
	 * Reads every lead of one data file through a format-specific loader and writes one XML per
	 * fragment index into the nested output folder. It returns early when checkForPrevious finds
	 * earlier output.
	 */
	public void convertToXML(WFDBHeader caseheader,
					String casesegment,
				   String datid,
				    String heafname,
					String datfname,
					String xmlpath,
					String group,String caseid,
					Properties properties) throws IOException, IllegalArgumentException, ECGDataNotAvailableException, InsufficientDataException, InvalidECGFormatException, ParserConfigurationException {
				
		String subfolder = group+File.separator+caseid+File.separator;
		
		if(checkForPrevious(xmlpath,group,caseid,casesegment,datid)) {
			System.out.println("XML file "+xmlpath+subfolder+casesegment+File.separator+datid+"_SEG0.xml found - skip");
			return;
		}
		System.out.println("XML file "+xmlpath+subfolder+casesegment+File.separator+datid+".xml");
		
		// Folder of the data file, including the trailing separator; loaders receive this folder
		// together with the signal list from the header.
		String src_path = datfname.substring(0,datfname.lastIndexOf(File.separator)+1);
		
		// capture the signals
		WFDBSignalHeader header = new WFDBSignalHeader();
		header.load(heafname,properties);
		
		System.out.println("Loaded - "+header.toString());
		
		/*
		 * The signal loader class is chosen by the format value
		 */
		System.out.println(">> format "+header.getFormat()+" datfname "+datfname);
		// Throws IllegalArgumentException when no loader class is configured for this format;
		// convertToXML does not catch it.
		IWFDBSignal sigloader = getLoader(header.getFormat(),properties);
		sigloader.load(src_path,header.getSignalList(),properties);
		
		// get the base samplerate
		int samplerate = (int) Math.round(header.getSamplerate());
		int signal_resolution = NORMECG_RESOLUTION;
		String signal_units = null; 
		int[] signal;
				
		/*
		 * Cycle through each signal that is relevant this this segment header, we must 
		 * break up into segments of SEG points in length
		 */
		WFDBSignalInfo sinfo;
		int signal_idx = 0;
		// each segment of max... minutes 
		int split_id = 0; 
		String leadid;
		// there will be AT LEAST 1 ECG per lead and possibly segments
		Map<String,ECG> ecgsegments = new HashMap<String,ECG>();
		ECG ecg;
		Calendar ecgcal = new GregorianCalendar();
		// Signal info is looked up with the label as given, while the signal array is fetched with
		// the trimmed uppercase form.
		for(String id : sigloader.getLabels()) {
			leadid = id.trim().toUpperCase();
			sinfo = header.getSignalInfo(id);
			System.out.println("sigloader lead "+leadid+" and info "+sinfo);
			signal = sigloader.getSignal(leadid);
			if(signal==null) {
				System.out.println("NULL signal on lead "+leadid);
				continue;
			}
			
			// use the lead samplerate when it is higher than the header one
			if(sinfo.getSamplerate()>1 && sinfo.getSamplerate()>header.getSamplerate())
				samplerate = sinfo.getSamplerate();
			else 
				samplerate = (int) Math.round(header.getSamplerate());
			
			// retain resolution for this lead
			signal_resolution = sinfo.getResolution();
			// The split test that follows divides into whole minutes with integer division: at 125
			// Hz and 10 minutes, a lead of 81750 samples gives 10 and stays whole, while 82500
			// samples gives 11 and is split.
			signal_units = sinfo.getUnits();

			/*
			 * Create N fragments out of the full signal array
			 */
			if ((signal.length / (samplerate*60))>MAX_SEGMENT_MINS ) {	
				// reset the work variables
				signal_idx = 0;
				// split_id restarts at 0 for each lead, so fragment i of every lead lands in the
				// same ECG.
				split_id = 0;
				// we need to split this signal into MAX_SEGMENT_MINS
				int[] split_signal = new int[(MAX_SEGMENT_MINS*60)*samplerate];

				// Each fragment holds (MAX_SEGMENT_MINS*60)*samplerate samples, e.g. 75000 at 125
				// Hz, and the sample index modulo that length is its place in the fragment. For
				// 82500 samples, fragment 0 gets 75000 and fragment 1 is cut to the 7500 left.
				while(signal_idx<signal.length) {
	
					// get the signal segment
					split_signal[(signal_idx%split_signal.length)] = signal[signal_idx];
					signal_idx++;
					
					// if at the end of the split segment or of the signal, write it out and get a new array
					if( signal_idx % split_signal.length == 0 || signal_idx == signal.length) {
						// the last fragment holds only the samples left
						if( signal_idx % split_signal.length != 0)
							split_signal = Arrays.copyOf(split_signal, signal_idx % split_signal.length);
					
						System.out.println("Write out signal["+id+"] subsegment ID "+split_id);

						// ECGs are keyed by the fragment index as a string, and this key later
						// forms the _SEG<n> part of the file name.
						ecg = ecgsegments.get(""+split_id);
						if(ecg==null) {
							ecg = new ECG();
							ecg.setMetaData("source.rootname",datfname);
							ecg.setMetaData("group.id",group);
							ecg.setMetaData("case.id",caseid);
							ecg.setMetaData("case.segment.id", casesegment);
							ecg.setMetaData("case.data.id",datid);
							ecg.setMetaData("wfdb.record.name", ""+caseheader.getRecordName());
							ecg.setMetaData("wfdb.segments", ""+caseheader.getNSegments());
							ecg.setMetaData("wfdb.signals", ""+caseheader.getNSignals());
							ecg.setMetaData("wfdb.samplerate.base", ""+caseheader.getSamplerate());
							ecg.setMetaData("wfdb.counter.frequency", ""+caseheader.getCounterFrequency());
							ecg.setMetaData("wfdb.counter.base", ""+caseheader.getBaseCounter());
							ecg.setMetaData("wfdb.samples.per.signal", ""+caseheader.getSamplesPerSignal());
							ecg.setMetaData("wfdb.filename", caseheader.getFilename());
							ecg.setMetaData("wfdb.filename.hea", heafname);
							ecg.setMetaData("wfdb.filename.dat", datfname);
							// The creation time is only a default. The case header's reference
							// date plus split_id*MAX_SEGMENT_MINS minutes replaces it, and the
							// signal header's reference date, if present, replaces that again; for
							// split_id 2 and 10 minutes the offset is 20 minutes.
							ecg.setDate(new Date());
							if(caseheader.getReferenceDate()!=null) {
								ecg.setMetaData("wfdb.case.datetime", Formatter.formatDate("yyyy-MM-dd HH:mm:ss", caseheader.getReferenceDate()));
								ecgcal.setTime(caseheader.getReferenceDate());
								ecgcal.add(Calendar.MINUTE,(split_id*MAX_SEGMENT_MINS));
								ecg.setDate(ecgcal.getTime());
							}
							if(header.getReferenceDate()!=null) {
								ecgcal.setTime(header.getReferenceDate());
								ecgcal.add(Calendar.MINUTE,(split_id*MAX_SEGMENT_MINS));
								ecg.setDate(ecgcal.getTime());
							}
							ecgsegments.put(""+split_id,ecg);
						} 
						// add the individual signal info
						ecg.setMetaData("wfdb.signal.format."+leadid, ""+header.getFormat());
						ecg.setMetaData("wfdb.signal.adc.gain."+leadid, ""+sinfo.getADCGain());
						ecg.setMetaData("wfdb.signal.adc.units."+leadid, ""+sinfo.getADCUnits());
						ecg.setMetaData("wfdb.signal.adc.baseline."+leadid, ""+sinfo.getADCBaseline());
						ecg.setMetaData("wfdb.signal.length."+leadid, ""+signal.length);
						// Rewritten on every fragment, so after the last one it holds that lead's
						// fragment count.
						ecg.setMetaData("wfdb.signal.nfragments."+leadid, ""+(split_id+1));
					
						// Each lead is stored under its name with ".ORIGINAL" appended, and the
						// same name is used to set its units.
						ecg.setSignalData(leadid+".ORIGINAL", split_signal, samplerate, signal_resolution);
						ecg.getLead(leadid+".ORIGINAL").setResolutionUnits(sinfo.getUnits());

						// next segment
						split_id++;
						// A new array is allocated for the next fragment instead of refilling the
						// one just passed to setSignalData.
						split_signal = new int[(MAX_SEGMENT_MINS*60)*samplerate];
					}
				} // next int in the signal loop
			} else {
				// a short lead goes into the first fragment, also after a split lead
				split_id = 0;
				// A lead that is not split always goes into fragment 0, and the whole array is
				// stored as is.
				System.out.println("Write out single signal["+id+"] subsegment ID "+split_id);

				ecg = ecgsegments.get(""+split_id);
 				if(ecg==null) {
					ecg = new ECG();
					ecg.setMetaData("source.rootname",datfname);
					ecg.setMetaData("group.id",group);
					ecg.setMetaData("case.id",caseid);
					ecg.setMetaData("case.segment.id", casesegment);
					// The split index metadata is set only on an ECG first created in this branch.
					ecg.setMetaData("case.id.split_id",""+split_id);
					ecg.setMetaData("case.data.id",datid);
					ecg.setMetaData("wfdb.record.name", ""+caseheader.getRecordName());
					ecg.setMetaData("wfdb.segments", ""+caseheader.getNSegments());
					ecg.setMetaData("wfdb.signals", ""+caseheader.getNSignals());
					ecg.setMetaData("wfdb.samplerate.base", ""+caseheader.getSamplerate());
					ecg.setMetaData("wfdb.counter.frequency", ""+caseheader.getCounterFrequency());
					ecg.setMetaData("wfdb.counter.base", ""+caseheader.getBaseCounter());
					ecg.setMetaData("wfdb.samples.per.signal", ""+caseheader.getSamplesPerSignal());
					ecg.setMetaData("wfdb.filename", caseheader.getFilename());
					ecg.setMetaData("wfdb.filename.hea", heafname);
					ecg.setMetaData("wfdb.filename.dat", datfname);
					// This branch prefers the case header date, uses the signal header date only
					// when the case date is missing, and falls back to the current time. The split
					// branch instead lets the signal header date win.
					if(caseheader.getReferenceDate()!=null) {
						ecg.setMetaData("wfdb.case.datetime", Formatter.formatDate("yyyy-MM-dd HH:mm:ss", caseheader.getReferenceDate()));
						ecgcal.setTime(caseheader.getReferenceDate());
						ecgcal.add(Calendar.MINUTE,(split_id*MAX_SEGMENT_MINS));
						ecg.setDate(ecgcal.getTime());
					} 
					else if(header.getReferenceDate()!=null) {
						ecgcal.setTime(header.getReferenceDate());
						ecgcal.add(Calendar.MINUTE,(split_id*MAX_SEGMENT_MINS));
						ecg.setDate(ecgcal.getTime());
					} else {
						ecg.setDate(new Date());
					}
					ecgsegments.put(""+split_id,ecg);
				} 
				// add the individual signal info
				ecg.setMetaData("wfdb.signal.format."+leadid, ""+header.getFormat());
				ecg.setMetaData("wfdb.signal.adc.gain."+leadid, ""+sinfo.getADCGain());
				ecg.setMetaData("wfdb.signal.adc.units."+leadid, ""+sinfo.getADCUnits());
				ecg.setMetaData("wfdb.signal.adc.baseline."+leadid, ""+sinfo.getADCBaseline());
				// The lead's base sample rate is recorded only for leads that are not split.
				ecg.setMetaData("wfdb.signal.adc.samplerate."+leadid, ""+sinfo.getBaseSamplerate());
				ecg.setMetaData("wfdb.signal.length."+leadid, ""+signal.length);
				ecg.setMetaData("wfdb.signal.nfragments."+leadid, ""+(split_id+1));
				
				ecg.setSignalData(leadid+".ORIGINAL", signal, samplerate, signal_resolution);
				ecg.getLead(leadid+".ORIGINAL").setResolutionUnits(sinfo.getUnits());
			}

		} // next signal in dat file
		
		/* 
		 * Write out all the case data segments - could be 1
		 */
		XMLWriter out = new XMLWriter();
		ECG ecgseg;
		String xml_fname;
		// One file per fragment key, named <datid>_SEG<key>.xml; each file also records the total
		// number of fragments under case.id.split_n.
		for(String sid : ecgsegments.keySet()) {
			ecgseg = ecgsegments.get(sid);
			ecgseg.setMetaData("case.id.split_n", ""+ecgsegments.size());
			xml_fname = xmlpath+subfolder+casesegment+File.separator+ecgseg.getMetaData("case.data.id")+"_SEG"+sid+".xml";
			out.print(ecgseg, xml_fname);
		}
	
		ecgsegments = null;
		sigloader = null;
		sinfo = null;
		header = null;
		
		// References to the signal data are dropped before asking for a collection, since each
		// data file can hold several large arrays.
		System.gc();
	
	}
	
	/**
	 * The class comes from the property "tmc.n3c.mimic3.waveform.adapter.<format>", e.g.
	 * ...adapter.16 for format 16. It needs a public no-argument constructor and must implement
	 * IWFDBSignal; a missing property or any reflection or cast failure becomes
	 * IllegalArgumentException.
	 */
	public IWFDBSignal getLoader(int datformat,Properties properties) throws IllegalArgumentException {
		try {
			return (IWFDBSignal) Class.forName(properties.getProperty(WF2XML_HANDLER_PROP+datformat)).getConstructor().newInstance();
		} catch(Exception err) {
			throw new IllegalArgumentException("Cannot locate class for format: "+properties.getProperty(WF2XML_HANDLER_PROP+datformat));
		}
	}
	
	/**
	 * Arguments: 0 configuration source, 1 source root, 2 output root, 3 comma list of groups to
	 * skip or a single segment id, 4 comma list of data ids to skip. Any exception is printed and
	 * main returns without calling exit.
	 */
	public static void main(String[] args) throws Exception {
		
		try {

			// Load configuration
			ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
			Properties properties = cfg_mgr.getProperties();
			
			String srcpath = args[1];
			String xmlpath = args[2];
	
			WFDBSplitToXML converter = new WFDBSplitToXML();
			Date startd = new Date();
			try {
				// args[3] is parsed as skip groups even when it later turns out to be a segment
				// id.
				List<String> sglist = TextUtil.parseString(args[3],",");
				converter.setSkipGroups(sglist);
			} catch(Exception e) {
				
			}
			
			/*
			 * For debugging, get dataids to exclude
			 */
			try {
				// A missing args[4] is ignored and leaves the skip-file list empty.
				List<String> sflist = TextUtil.parseString(args[4],",");
				converter.setSkipFiles(sflist);
			} catch(Exception e) {
				
			}
			
			System.out.println("*************** N args "+args.length);
			
			/*
			 * Call chain - offer group or segment level processing
			 */
			if( args[3].startsWith("p")
				// check that the argument is only one segment
				& args[3].indexOf(",")<0 ) {
				// A value starting with "p" and holding no comma is treated as one segment id;
				// anything else runs the full tree walk. A missing args[3] throws here and reaches
				// the outer catch.
				converter.load(srcpath,xmlpath,args[3],properties);
			} else {
				converter.load(srcpath,xmlpath,properties);
			}
			Date stopd = new Date();
			// Whole minutes only, so a run shorter than a minute prints 0.
			System.out.println("Run time "+ ( (stopd.getTime() - startd.getTime())/60000 )+" mins");
			converter = null;
			properties = null;
			cfg_mgr = null;
			System.gc();
			System.exit(0);
		} catch(Exception err) {
			err.printStackTrace();
		}
	}
}
