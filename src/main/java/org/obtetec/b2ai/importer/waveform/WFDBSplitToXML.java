package org.obtetec.b2ai.importer.waveform;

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
import java.io.PrintWriter;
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
    
    public static final String WF2XML_HANDLER_PROP = "tmc.n3c.mimic3.waveform.adapter.";
    
    public static final int BASELINE_ATM_LOW = 20;
    public static final int BASELINE_ATM_HIGH = 20;
    public static final int NORMECG_SAMPLERATE = 500;
    public static final int MIN_SAMPLERATE = 125;
    public static final int NORMECG_RESOLUTION = 1;
    public static final int LONG_DATA_SEGMENTS = 1;
    //Uses MAX_SEGMENT_MINS to determine output file size
    public int MAX_SEGMENT_MINS = 10;

    protected List<String> signal_ids_ = new ArrayList<String>();
    protected int target_upsamplerate_ = NORMECG_SAMPLERATE;
    /**
     * The starting value is 10 × 60 × 500 = 300000 samples. It is recomputed for each case in
     * load().
     */
    protected int signal_maxsamples_ = MAX_SEGMENT_MINS*60*NORMECG_SAMPLERATE;
    
    protected List<String> skip_files_ = new ArrayList<String>();
    protected List<String> skip_groups_ = new ArrayList<String>();
    protected List<String> alt_drives_ = new ArrayList<String>();
    /**
     * When set, only data files whose upper-cased name contains this text after the first
     * character are converted.
     */
    protected String target_segment_ = null; //e.g., use to run only _ts segments
    
    //Performance tracking
    protected int total_samples_ = -1;
    protected long total_wfdb2xml_ms_ = -1;
    protected long total_signals_ = -1;
    protected long total_write_ms_ = -1;
    protected List<String> report_ = null;
    
    public WFDBSplitToXML() {
        super();
    }
    
    public void setSkipFiles(List<String> sf) {
        skip_files_ = sf;
    }
    
    public void setSkipGroups(List<String> sg) {
        skip_groups_ = sg;               
    }
    
    /**
     * Finds the groups under the source root and converts each of them
     * 
     * @param src_root the folder path for the unzipped WFDB database
     * @param xmlpath the target folder path for the XML conversion results
     * @param properties PROPERTIES config file
     * @throws IOException
     */
    public void load(String src_root, String xmlpath, Properties properties) throws IOException {
        try {
            // Any failure reading the alternate drives, including an absent setting, leaves an
            // empty list, so no alternate locations are checked.
            alt_drives_ = TextUtil.parseString(properties.getProperty(WFDBSplitToXML.CFG_ALT_DRIVES), ",");
        }
        catch(Exception err) {
            alt_drives_ = new ArrayList<String>();
        }

        System.out.println("Looking for groups in "+src_root);
        for (String group_id:FileUtil.getDirectoryList(src_root)) {
            System.out.println("Iterating through group "+group_id);
            load(src_root, xmlpath, group_id, properties);
        }
    }
    
    /**
     * Finds the cases of one group and converts each of them, unless the group is skipped
     * 
     * @param src_root the folder path for the unzipped WFDB database
     * @param xmlpath the target folder path for the XML conversion results
     * @param start_group the group to convert
     * @param properties PROPERTIES config file
     * @throws IOException
     */
    public void load(String src_root, String xmlpath, String start_group, Properties properties) throws IOException {
        try {
            // The alternate drives are re-read here as well, so this entry point works when called
            // directly from main.
            alt_drives_ = TextUtil.parseString(properties.getProperty(WFDBSplitToXML.CFG_ALT_DRIVES), ",");
        }
        catch(Exception err) {
            alt_drives_ = new ArrayList<String>();
        }
        
        // Groups in the skip list are reported and left unconverted.
        if ( !skip_groups_.contains(start_group) ) {
            // src_root must end with a file separator, because the group folder is appended
            // directly.
            for (String case_id:FileUtil.getDirectoryList(src_root + start_group + File.separator)) {
                System.out.println("Iterating through case " + start_group + ":" + case_id);
                load(start_group, case_id, src_root, xmlpath, properties);
            }
        }
        else {
            System.out.println("Skipping group "+start_group);
        }
    }
    
    /**
     * Converts every data file of one case and writes a performance report
     * 
     * @param group_id the study group for this case
     * @param case_id the subject id for the case
     * @param src_path the folder path for the unzipped WFDB database
     * @param xmlpath the target folder path for the XML conversion results
     * @param properties PROPERTIES config file
     * @throws IOException
     */
    public void load(String group_id, String case_id, String src_path, String xmlpath, Properties properties) throws IOException {
        //If split to smaller segments for validation processing to xml
        try {
            // A missing or non-numeric setting makes parseInt throw, which falls back to 10
            // minutes.
            MAX_SEGMENT_MINS =  Integer.parseInt(properties.getProperty(WFDBSplitToXML.CFG_MAX_DATASEGMENT_MINS));
        }
        catch(Exception perr) {
            MAX_SEGMENT_MINS = 10;
        }
        // This value is derived from the setting just read. For example, 10 minutes × 60 × 500 =
        // 300000 samples.
        signal_maxsamples_ = MAX_SEGMENT_MINS*60*NORMECG_SAMPLERATE;
        
        // src_path must end with a file separator, because the parts are joined by plain
        // concatenation.
        String root_path = src_path + group_id + File.separator + case_id + File.separator;
        //Produce an error if the root_path doesnt exist
        File f = new File(root_path);
        if ( !f.exists() ) {
            throw new IOException("ERROR cannot locate case folder at "+root_path);
        }
        String case_segment_id = case_id;
        
        WFDBHeader case_n_header = new WFDBHeader();
        String case_n_headername = root_path+case_segment_id+".hea";
        case_n_header.load(case_n_headername, properties);
        System.out.println("Loaded - "+case_n_header.toString());

        int total_segments = 0;
        //Performance stats
        Date start_dttm = new Date();
        report_ = new ArrayList<String>();
        report_.add("GROUP|CASESEGMENT|DATFNAME|TOTAL SEGMENTS|TOTAL SIGNALS|TOTAL WFDB2XML MS|TOTAL SAMPLES|TOTAL WRITE MS");
        for (String datfname:FileUtil.findFilesEndsWith(root_path, ".dat", false)) {
            System.out.println("eval datfname "+datfname);
            
            //If only to run one specific data segment then skip unless found match
            if ( target_segment_ != null && (datfname.trim().toUpperCase().indexOf(target_segment_)<=0) ) {
                continue;
            }
            
            String heafname = TextUtil.replaceString(datfname, ".dat", ".hea");
            
            //Ensure we are not trying to process the "n" master case file by mistake!
            if ( heafname.endsWith("n.hea") ) {
                continue;
            }
            
            //Extract the datid 
            String datid = null;
            // The data ID is the file name without its folder and extension. For example,
            // ".../p1/3000003_0001.dat" gives "3000003_0001".
            if ( datfname.indexOf(File.separator) >= 0 ) {
                datid = datfname.substring(datfname.lastIndexOf(File.separator)+1, datfname.lastIndexOf("."));
            }
            else {
                datid = datfname.substring(0, datfname.lastIndexOf("."));
            }
            System.out.println("found dat file "+datfname+" header "+heafname+" ID = "+datid);
            System.out.println("skip_files_ = "+skip_files_+" ? "+skip_files_.contains(datid));
            f = new File(heafname);
            // A data file is converted only if its matching .hea exists and its ID is not in the
            // skip list. Other data files are ignored silently.
            if ( f.exists() && !skip_files_.contains(datid) ) {
                // Output goes to xmlpath/group/case/case_segment_id/. case_segment_id equals
                // case_id here, so the case folder appears twice in the path.
                f = new File(xmlpath+group_id+File.separator+case_id+File.separator+case_segment_id+File.separator);
                if ( !f.exists() ) {
                    f.mkdirs();
                }
                try {
                    convertToXML(case_n_header, case_segment_id, datid, heafname, datfname, xmlpath, group_id, case_id, properties);
                    //Log stats
                    report_.add(group_id+"|"+case_segment_id+"|"+datfname+"|"+total_segments+"|"+total_signals_+"|"+total_wfdb2xml_ms_+"|"+total_samples_+"|"+total_write_ms_);
                    // The counter is incremented after the report line, so the report shows
                    // zero-based segment numbers. If convertToXML returned early because the
                    // output already existed, the stats still hold the values from the last
                    // converted file, or -1.
                    total_segments++;
                }
                catch (Exception err) {
                    //Stop the conversion run on failure
                    err.printStackTrace();
                    // The first failing data file aborts the whole run. The performance file for
                    // this case is then not written.
                    throw new IOException("Error - converting dat "+datfname+" to XML");
                    
                } //[end-try-catch]
            } //[end-ifexist]
        } //[end-foreach]
        //Stats
        Date end_dttm = new Date();
        //Write stats to the performance file
        report_.add(group_id+"|"+case_segment_id+"|"+"PERF"+"|"+(end_dttm.getTime()-start_dttm.getTime()) );

        // The report is written to the working directory, not to xmlpath, and replaces any earlier
        // report for the same group and case.
        PrintWriter rout = new PrintWriter(new File(group_id + "_" + case_segment_id+"_perf.dat"));
        for (String r:report_) {
            rout.println(r);
        }
        rout.flush();
        rout.close();
    }
    
    /**
     * Returns true when this data set should not be converted again. That is the case if its group
     * is skipped, or if a large enough output file already exists in the main folder, on an
     * alternate drive, or in the older flat folder layout.
     */
    protected boolean checkForPrevious(String xmlpath, String group_id, String case_id, String case_segment_id, String datid) throws IOException {
        //Skipped groups count as already converted
        if ( skip_groups_.contains(group_id) ) {
            return true;
        }
        else {
            //Multiple check for possible locations of XML outputs
            String prev_subfolder = group_id+File.separator+case_id+File.separator;
            File f = new File(xmlpath+prev_subfolder+case_segment_id+File.separator+datid+"_SEG0.xml");
            // A _SEG0 file of 1000 bytes or less is treated as incomplete, and the data set is
            // converted again.
            if ( f.exists() && f.length() > 1000 ) {
                //Previously already written - skip
                System.out.println("XML file "+xmlpath+prev_subfolder+case_segment_id+File.separator+datid+"_SEG0.xml found - skip");
                return true;
            }
            
            //Multiple check for possible locations of XML outputs
            String alt_xmlpath = null;
            for(String ad:alt_drives_) {
                // The alternate path keeps everything from the first colon of xmlpath onward and
                // swaps in the drive prefix. For example, prefix "E" with xmlpath "C:\out\" gives
                // "E:\out\".
                alt_xmlpath = ad + xmlpath.substring(xmlpath.indexOf(":"));
                f = new File(alt_xmlpath+prev_subfolder+case_segment_id+File.separator+datid+"_SEG0.xml");
                if ( f.exists() && f.length() > 1000 ) {
                    //Previously already written - skip
                    System.out.println("XML file "+alt_xmlpath+prev_subfolder+case_segment_id+File.separator+datid+"_SEG0.xml found - skip");
                    return true;
                }
            }
            
            //Legacy single fragment method
            f = new File(xmlpath+case_segment_id+File.separator+datid+"_SEG0.xml");
            if ( f.exists() && f.length() > 1000 ) {
                //Previously already written - skip
                System.out.println("XML file "+xmlpath+case_segment_id+File.separator+datid+"_SEG0.xml found - skip");
                return true;
            }

            //Multiple check for possible locations of XML outputs
            f = new File(xmlpath+prev_subfolder+case_segment_id+File.separator+datid+".xml");
            // A whole-file (.xml) output must exceed 2000 bytes to count as previously written, a
            // higher threshold than for _SEG0 files.
            if ( f.exists() && f.length() > 2000 ) {
                //Previously already written - skip
                System.out.println("XML file "+xmlpath+prev_subfolder+case_segment_id+File.separator+datid+".xml found - skip");
                return true;
            }
            
            //Multiple check for possible locations of XML outputs
            for(String ad:alt_drives_) {
                alt_xmlpath = ad + xmlpath.substring(xmlpath.indexOf(":"));
                f = new File(alt_xmlpath+prev_subfolder+case_segment_id+File.separator+datid+".xml");
                if ( f.exists() && f.length() > 2000 ) {
                    //Previously already written - skip
                    System.out.println("XML file "+alt_xmlpath+prev_subfolder+case_segment_id+File.separator+datid+".xml found - skip");
                    return true;
                }
            }
            
            //Legacy single fragment method
            f = new File(xmlpath+case_segment_id+File.separator+datid+".xml");
            if ( f.exists() && f.length() > 2000 ) {
                //Previously already written - skip
                System.out.println("XML file "+xmlpath+case_segment_id+File.separator+datid+".xml found - skip");
                return true;
            }
        } //[end-ifelse]

        return false;
    }
    /**
     * Converts singular wfdb binary data into ECG XML file format
     * 
     * @param caseheader Main case header with common case metadata
     * @param case_segment_id Data segment ID
     * @param datid Unique data set binary data ID
     * @param heafname Full path to source binary data header
     * @param datfname Full path to source binary data file
     * @param xmlpath Target folder path where XML files will be written
     * @param group_id Source data group ID (for metadata reporting)
     * @param case_id Source case ID (for metadata reporting)
     * @param properties PROPERTIES configuration file
     * @throws IOException
     */
    public void convertToXML(WFDBHeader caseheader, String case_segment_id, String datid, String heafname, String datfname, String xmlpath, String group_id, String case_id, Properties properties) throws IOException, IllegalArgumentException, ECGDataNotAvailableException, InsufficientDataException, InvalidECGFormatException, ParserConfigurationException {
        //Check for previous conversion
        String subfolder = group_id+File.separator+case_id+File.separator;
        // Only the presence of an existing output file is checked, so a data set is skipped as a
        // whole even if only some of its segment files were written before.
        if ( checkForPrevious(xmlpath, group_id, case_id, case_segment_id, datid) ) {
            //Previously already written - skip
            System.out.println("XML file "+xmlpath+subfolder+case_segment_id+File.separator+datid+"_SEG0.xml found - skip");
            return;
        }
        System.out.println("XML file "+xmlpath+subfolder+case_segment_id+File.separator+datid+".xml");
        
        //Determine source root location path/name
        String srcfname = datfname.substring(0, datfname.lastIndexOf(File.separator)+1);
        
        //Load lead samples
        WFDBSignalHeader header = new WFDBSignalHeader();
        header.load(heafname, properties);
        System.out.println("Loaded - "+header.toString());
        //Load binary signals from DAT file
        System.out.println(">> format "+header.getFormat() +" datfname "+datfname);
        // The loader class is chosen by the data format number in the segment header.
        IWFDBSignal sigloader = this.getLoader(header.getFormat(), properties);

        sigloader.startTimer();
        // Signals must be loaded before the lead loop, which reads the labels and sample arrays
        // from this loader. The loader takes the folder holding the .dat file.
        sigloader.load(srcfname, header.getSignalList(), properties);

        //Obtain signals for each respective lead
        int samplerate = (int)Math.round(header.getSamplerate());
        int signal_resolution = 1;
        int signal_idx = 0;
        int split_id=0;
        Map<String, ECG> ecgsegments = new HashMap<String, ECG>();
        Calendar ecgcal = new GregorianCalendar();
        for (String id  : sigloader.getLabels()) {
            String leadid = id.trim().toUpperCase();
            WFDBSignalInfo sinfo = header.getSignalInfo(id);
            System.out.println("sigloader lead "+leadid+" and info "+sinfo);
            
            //Get signal data for the respective lead
            int[] signal = sigloader.getSignal(leadid);
            if ( signal == null ) {
                System.out.println("NULL signal on lead "+leadid);
            }
            //Create or update the new sampling rate
            if ( sinfo.getSamplerate() > 1 && sinfo.getSamplerate() > header.getSamplerate() ) {
                samplerate = sinfo.getSamplerate();
            }
            else {
                samplerate = (int)Math.round(header.getSamplerate());
            }
            signal_resolution = sinfo.getResolution();
                   
            // A lead with no samples gets no ECG lead. Only an ERROR line is added to the case
            // report.
            if ( signal == null ) {
                System.out.println("NULL signal on "+leadid);
                //Record the missing signal in the report
                report_.add(group_id+"|"+case_segment_id+"|ERROR|"+leadid+"|NULL signal|"+sinfo);
            }
            else if ( (signal.length/(samplerate*60)) > MAX_SEGMENT_MINS ) {
                signal_idx = 0;
                split_id = 0;
                // The fragment length uses this lead's own sample rate, so every lead is cut at
                // the same number of minutes even when the leads hold different sample counts. For
                // example, 10 minutes is 300000 samples at 500 per second and 75000 at 125 per
                // second.
                int[] split_signal = new int[MAX_SEGMENT_MINS*60*samplerate];
                //Iterate through and find split points
                while ( signal_idx < signal.length ) {
                    // The modulo keeps the write index inside the fragment buffer. A fragment is
                    // stored when the buffer has just been filled, or at the end of the lead.
                    split_signal[signal_idx % split_signal.length] = signal[signal_idx];
                    signal_idx++;
                    
                    //Save out the fragment
                    if ( (signal_idx % split_signal.length) == 0 || signal_idx == signal.length ) {
                        System.out.println("Write out signal["+id+"] subsegment ID "+split_id);
                        // Fragments are keyed by their split index as a string, so fragment N of
                        // every lead lands in the same ECG object. The first lead to reach index N
                        // creates that ECG and sets its shared metadata.
                        ECG ecg = ecgsegments.get(""+split_id);
                        //Metadata updated for each lead
                        if ( ecg == null ) {
                            //First lead in system establish metadata
                            ecg = new ECG();
                            ecg.setMetaData("source.rootname", datfname);
                            ecg.setMetaData("group.id", group_id);
                            ecg.setMetaData("case.id", case_id);
                            ecg.setMetaData("case.segment.id", case_segment_id);
                            ecg.setMetaData("case.data.id", datid);
                            //Other
                            //Reference to WFDB source files for traceback to original source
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
                            //Save initial date reference on first signal
                            ecg.setDate(new Date());
                            if ( caseheader.getReferenceDate() != null ) {
                                ecg.setMetaData("wfdb.case.datetime", Formatter.formatDate("yyyy-MM-dd HH:mm:ss", caseheader.getReferenceDate()));
                                //Always apply the ECG start time so it aligns to case time at data segment record start
                                ecgcal.setTime(caseheader.getReferenceDate());
                                // Each fragment starts MAX_SEGMENT_MINS minutes after the previous
                                // one. For example, split_id 2 with 10-minute segments starts 20
                                // minutes after the reference date.
                                ecgcal.add(Calendar.MINUTE, split_id*MAX_SEGMENT_MINS);
                                ecg.setDate(ecgcal.getTime());
                            }
                            //Resave if the second header had a reference date
                            if ( header.getReferenceDate() != null ) {
                                //Always apply the ECG start time so it aligns to case time at data segment record start
                                ecgcal.setTime(header.getReferenceDate());
                                ecgcal.add(Calendar.MINUTE, split_id*MAX_SEGMENT_MINS);
                                ecg.setDate(ecgcal.getTime());
                            }
                            ecgsegments.put(""+split_id, ecg);
                        }
                        ecg.setMetaData("wfdb.signal.format."+leadid, ""+header.getFormat());
                        ecg.setMetaData("wfdb.signal.adc.gain."+leadid, ""+sinfo.getADCGain());
                        ecg.setMetaData("wfdb.signal.adc.units."+leadid, ""+sinfo.getADCUnits());
                        ecg.setMetaData("wfdb.signal.adc.baseline."+leadid, ""+sinfo.getADCBaseline());
                        ecg.setMetaData("wfdb.signal.length."+leadid, ""+signal.length);
                        //Number of fragments written so far for this lead
                        ecg.setMetaData("wfdb.signal.nfragments."+leadid, ""+(split_id+1));

                        // The last fragment of a lead keeps only the samples that are left.
                        if ( (signal_idx % split_signal.length) != 0 ) {
                            split_signal = Arrays.copyOf(split_signal, signal_idx % split_signal.length);
                        }
                        // The lead is stored under "<LEAD>.ORIGINAL", with the lead ID trimmed and
                        // upper-cased.
                        ecg.setSignalData(leadid+".ORIGINAL", split_signal, samplerate, signal_resolution);
                        //Append a lead-specific set of other metadata fields
                        ecg.getLead(leadid+".ORIGINAL").setResolutionUnits(sinfo.getUnits());

                        //Increment the split segment and reset signal copy array
                        split_id++;
                        // A fresh buffer is needed because the filled one now belongs to the ECG
                        // lead. Reusing it would overwrite data that was already stored.
                        split_signal = new int[MAX_SEGMENT_MINS*60*samplerate];
                    } //[end-if-split]

                } //[end-while-loop]
            } //[end-if-long-signal]
            else {
                split_id = 0;
                System.out.println("Write out single signal["+id+"] subsegment ID "+split_id);
                //No reason to look for split point as not a long signal
                ECG ecg = ecgsegments.get(""+split_id);
                //Metadata updated for each lead
                if ( ecg == null ) {
                    //First lead in system establish metadata
                    ecg = new ECG();
                    ecg.setMetaData("source.rootname", datfname);
                    ecg.setMetaData("group.id", group_id);
                    ecg.setMetaData("case.id", case_id);
                    ecg.setMetaData("case.segment.id", case_segment_id);
                    ecg.setMetaData("case.id.split_id", ""+split_id);
                    ecg.setMetaData("case.data.id", datid);
                    //Other
                    //Reference to WFDB source files for traceback to original source
                    ecg.setMetaData("wfdb.record.name", ""+caseheader.getRecordName());
                    ecg.setMetaData("wfdb.segments", ""+caseheader.getNSegments());
                    ecg.setMetaData("wfdb.signals", ""+caseheader.getNSignals());
                    ecg.setMetaData("wfdb.samplerate.base", ""+caseheader.getSamplerate()); //Used in case leads have samplerates that do not match case
                    ecg.setMetaData("wfdb.counter.frequency", ""+caseheader.getCounterFrequency());
                    ecg.setMetaData("wfdb.counter.base", ""+caseheader.getBaseCounter());
                    ecg.setMetaData("wfdb.samples.per.signal", ""+caseheader.getSamplesPerSignal());
                    ecg.setMetaData("wfdb.filename", caseheader.getFilename());
                    ecg.setMetaData("wfdb.filename.hea", heafname);
                    ecg.setMetaData("wfdb.filename.dat", datfname);
                    //Save initial date reference on first signal
                    if ( caseheader.getReferenceDate() != null ) {
                        ecg.setMetaData("wfdb.case.datetime", Formatter.formatDate("yyyy-MM-dd HH:mm:ss", caseheader.getReferenceDate()));
                        //Always apply the ECG start time so it aligns to case time at data segment record start
                        ecgcal.setTime(caseheader.getReferenceDate());
                        ecgcal.add(Calendar.MINUTE, split_id*MAX_SEGMENT_MINS);
                        ecg.setDate(ecgcal.getTime());
                    }
                    else if ( header.getReferenceDate() != null ) {
                        //Always apply the ECG start time so it aligns to case time at data segment record start
                        ecgcal.setTime(header.getReferenceDate());
                        ecgcal.add(Calendar.MINUTE, split_id*MAX_SEGMENT_MINS);
                        ecg.setDate(ecgcal.getTime());
                    }
                    else {
                        //Save a reference date field - even though no reference date exists
                        ecg.setDate(new Date());
                    }
                    ecgsegments.put(""+split_id, ecg);
                }
                ecg.setMetaData("wfdb.signal.format."+leadid, ""+header.getFormat());
                ecg.setMetaData("wfdb.signal.adc.gain."+leadid, ""+sinfo.getADCGain());
                ecg.setMetaData("wfdb.signal.adc.units."+leadid, ""+sinfo.getADCUnits());
                ecg.setMetaData("wfdb.signal.adc.baseline."+leadid, ""+sinfo.getADCBaseline());
                ecg.setMetaData("wfdb.signal.adc.samplerate."+leadid, ""+sinfo.getBaseSamplerate());
                ecg.setMetaData("wfdb.signal.length."+leadid, ""+signal.length);
                //Number of fragments written so far for this lead
                ecg.setMetaData("wfdb.signal.nfragments."+leadid, ""+(split_id+1));
                
                ecg.setSignalData(leadid+".ORIGINAL", signal, samplerate, signal_resolution);
                //Append a lead-specific set of other metadata fields
                ecg.getLead(leadid+".ORIGINAL").setResolutionUnits(sinfo.getUnits());
                
            } //[end-if-signalmax]
        } //[end-foreach-lead]
        
        //Save performance stats for later reports
        total_samples_ = sigloader.getTotalSamples();
        total_wfdb2xml_ms_ = sigloader.getTotalPerfMS();
        total_signals_ = sigloader.getNSignals();

        //Write each ECG segment to XML
        Date start_wdttm = new Date();
        XMLWriter out = new XMLWriter();
        for (String sid:ecgsegments.keySet()) {
            ECG ecg = ecgsegments.get(sid);
            // The segment count is known only after every lead is processed, so it is stamped on
            // each ECG just before writing. Every file of one data set gets the same total.
            ecg.setMetaData("case.id.split_n", ""+ecgsegments.size());
            // Output files are named <datid>_SEG<split index>.xml. Unsplit data always has at
            // least _SEG0, which is the name checkForPrevious looks for. Iteration order over the
            // HashMap is unspecified.
            String xml_fname = xmlpath + subfolder + case_segment_id + File.separator + ecg.getMetaData("case.data.id") + "_SEG"+sid+".xml";
            out.print(ecg, xml_fname);
        }
        Date end_wdttm = new Date();
        // The write time covers all segment files of this data set together.
        total_write_ms_ = (end_wdttm.getTime()-start_wdttm.getTime());

        //Cleanup
        ecgsegments = null;
        sigloader = null;
        header = null;
        System.gc();
    }
        
    /**
     * Returns the specific handler for the respective WFDB signal data format
     * @param datformat WFDB data format number
     * @param properties PROPERTIES configuration file naming the handler class per format
     * @return instance of a subclass of {@link IWFDBSignal} with it's load() method referencing a binary data file (*.dat)
     */
    public IWFDBSignal getLoader(int datformat, Properties properties) throws IllegalArgumentException {
        try {
            // The handler class name is read from the key prefix plus the format number, for
            // example "tmc.n3c.mimic3.waveform.adapter.212". The class needs a public no-argument
            // constructor.
            return (IWFDBSignal)Class.forName(properties.getProperty(WF2XML_HANDLER_PROP+datformat)).getConstructor().newInstance();
        }
        catch(Exception err) {
            // Any failure, including a missing property or a failing constructor, is reported as
            // IllegalArgumentException naming the configured class.
            throw new IllegalArgumentException("Cannot locate class for format: "+properties.getProperty(WF2XML_HANDLER_PROP+datformat));
        }
    }
    
    /**
     * Main command line entry point to execute data conversion of WFDB binary format to XML
     */
    public static void main(String[] args) throws Exception {
        try {
            // Arguments are: config file, source root, XML root, skip groups (comma list), and
            // skip files (comma list). The two skip lists are optional to parse, but args[3] is
            // also read below.
            ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
            Properties properties = cfg_mgr.getProperties();
            String srcpath = args[1];
            String xmlpath = args[2];
            
            WFDBSplitToXML converter = new WFDBSplitToXML();
            Date startd = new Date();

            try {
                List<String> sglist = TextUtil.parseString(args[3], ",");
                converter.setSkipGroups(sglist);
            }
            catch(Exception e) {}
            try {
                List<String> sflist = TextUtil.parseString(args[4], ",");
                converter.setSkipFiles(sflist);
            }
            catch(Exception e) {}
            
            System.out.println("*************** N args "+args.length);
            // A single value starting with "p" and containing no comma is run as one group (and is
            // then no skip list). Any other value runs every group under the source root.
            if ( args[3].startsWith("p") & args[3].indexOf(",")<0 ) {
                converter.setSkipGroups(new ArrayList<String>());
                converter.load(srcpath, xmlpath, args[3], properties);
            }
            else {
                converter.load(srcpath, xmlpath, properties);
            }
            
            Date stopd = new Date();
            System.out.println("Run time "+((stopd.getTime()-startd.getTime())/60000)+" mins");
            //Cleanup
            converter=null;
            properties=null;
            cfg_mgr=null;
            System.gc();

            // The process exits with status 0 only when the run completes. An exception only
            // prints its stack trace.
            System.exit(0);
        }
        catch(Exception err) {
            err.printStackTrace();
        }
    }

}
