/*
 * Walks a directory tree of split waveform files laid out as group/case/segment/<base>_SEGn.xml.gz
 * and loads each split. It adds beat annotations, averaged-beat family albums, interval
 * measurements and NewcombBenford distribution metadata to the split's ECG and ABP leads, then
 * writes it back compressed. annotate and main both drive the same traversal and call annotateECG
 * once per split, in index order from SEG0; annotateECG does all the analysis and writing. For
 * ECG, beats come from one lead or from the vector magnitude built by formVCGActivity, and VCGMAG
 * onset/offset findings are spread to each lead's album before the QRS and T-wave calipers run.
 * ABP beats come from the ECG beats shifted by 200 ms or from a rectified activity signal, and
 * image caches are written and renamed last.
 */
package org.obtetec.mimic4.importer.waveform;

import com.ccsi.ecg.BeatAnnotation;
import com.ccsi.ecg.BeatAnnotationList;
import com.ccsi.ecg.IBeatAnnotation;
import com.ccsi.ecg.IBeatAnnotationList;
import com.ccsi.ecg.IEcgLead;
import com.ccsi.ecg.IFamilyAlbum;
import com.ccsi.ecg.analysis.qrsdetector.MonitorQrsDetector;
import com.ccsi.ecg.analysis.qrsdetector.QrsDetector;
import com.ccsi.ecg.analysis.saecg.FamilyAlbumGenerator;
import com.ccsi.ecg.diagnosis.caliper.qrs.QRSMxCaliper;
import com.ccsi.ecg.diagnosis.caliper.qrs.TWaveMxCaliper;
import com.ccsi.ecg.exceptions.ECGDataNotAvailableException;
import com.ccsi.ecg.exceptions.InsufficientDataException;
import com.ccsi.ecg.signalprocess.Algorithms;
import com.ccsi.ecg.util.ECGUtil;
import com.ccsi.math.MathFunctions;
import com.ccsi.measurements.IQrstFeature;
import com.ccsi.measurements.IQrstFeatureList;
import com.ccsi.measurements.QrstFeature;
import com.ccsi.measurements.QrstFeatureList;
import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLLoader;
import com.ccsi.xml.io.XMLWriter;
import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.io.FileUtil;
import com.imedicalsolutions.util.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.obtetec.ecg.cache.SAECGImageCache;
import org.obtetec.ecg.cache.SegmentImageCache;
import org.obtetec.ecg.diagnosis.caliper.bp.MIMIC3GlobalBPOnsetOffsetCaliper;
import org.obtetec.ecg.diagnosis.caliper.qrs.MIMIC3GlobalOnsetOffsetCaliper;
import org.obtetec.ecg.diagnosis.caliper.qrs.MIMICGlobalOnsetOffsetCaliper;
import org.obtetec.mimic3.MIMICLeadIDConstants;
import org.tuftsctsi.algorithms.NewcombBenford;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class WFDBAnnotations {

    /**
     * Configuration key naming a maximum data-segment length in minutes; the code below never
     * reads it, and the limit comes from MAX_SEGMENT_MINS instead.
     */
    public static final String CFG_MAX_DATASEGMENT_MINS ="tmc.n3c.mimic4.waveform.datasegment.max.min";
    /**
     * Property-name prefix for waveform-to-XML handler entries; it is kept as a public constant
     * for callers that build such keys.
     */
    public static final String WF2XML_HANDLER_PROP = "tmc.n3c.mimic3.waveform.adapter.";
    public static final int BASELINE_ATM_LOW = 20;
    public static final int BASELINE_ATM_HIGH = 20;
    /**
     * Nominal sample rate in samples per second. Detectors, calipers and the generated VCGMAG lead
     * are all given this rate through target_upsamplerate_.
     */
    public static final int NORMECG_SAMPLERATE=500;
    public static final int MIN_SAMPLERATE=125;
    public static final int NORMECG_RESOLUTION=1;

    public static final int LONG_DATA_SEGMENTS = 1;

    /**
     * Instance field, so it is already set to 10 when the initializer of signal_maxsamples_ below
     * runs.
     */
    public int MAX_SEGMENT_MINS=10;
    //-----------------------------------------------------------------//
    protected int target_upsamplerate_ = NORMECG_SAMPLERATE;
    /**
     * Sample budget for one segment: 10 minutes × 60 s × 500 sps = 300000 samples.
     */
    protected int signal_maxsamples_ = MAX_SEGMENT_MINS*60*NORMECG_SAMPLERATE;
    /**
     * Upper-cased ECG lead labels. Lead IDs are matched against this list with an exact
     * contains(), so a lead is treated as ECG only when its ID is stored in upper case.
     */
    protected List<String> ecg_ids_=null;
    /**
     * Upper-cased blood-pressure labels. A match only records the lead ID; ABP analysis itself
     * keys on the exact ID "ABP".
     */
    protected List<String> bp_ids_=null;
    /**
     * Upper-cased respiration labels. Leads matching this list, or named PLETH, are recognised but
     * left unprocessed.
     */
    protected List<String> ox_ids_=null;
    /**
     * Per-split metadata map. annotate replaces it with an empty map for each SEG0 base, and main
     * does the same through resetMeta on a fresh instance.
     */
    protected Map<String,String> seg_meta_=null;

    /**
     * constructor - collects the upper-cased ECG, BP and respiration lead labels.
     * */
    public WFDBAnnotations(){
        // The three label lists are filled before resetMeta, so a new instance always has non-null
        // lists and an empty metadata map.
        super();
        this.ecg_ids_=new ArrayList<String>();
        for(String id:MIMICLeadIDConstants.LEAD_ECG_LABELS){
            this.ecg_ids_.add(id.toUpperCase());
        }
        this.bp_ids_=new ArrayList<String>();
        for(String id:MIMICLeadIDConstants.BP_LABELS){
            this.bp_ids_.add(id.toUpperCase());
        }
        this.ox_ids_=new ArrayList<String>();
        for(String id:MIMICLeadIDConstants.RESP_LABELS){
            this.ox_ids_.add(id.toUpperCase());
        }
        this.resetMeta();
    }

    /**
     * reset all meta data
     * */
    public void resetMeta(){
        // Replacing the map rather than clearing it drops the earlier contents.
        this.seg_meta_=new HashMap<String,String>();
    }

    /**
     * walk the group/case/segment directories and annotate each split segment in order
     * */
    public void annotate(String xmlpath, Properties properties) throws IOException,
                                    ECGDataNotAvailableException,
            ParserConfigurationException,
                    IllegalArgumentException, InsufficientDataException,
                    SAXNotSupportedException,
                    SAXNotRecognizedException,
                    SAXException{

        // Directory names are joined with no separator in front of group, so xmlpath must already
        // end with File.separator.
        String basefname;
        File segf=null;
        int segidx=0;
        for(String group:FileUtil.getDirectoryList(xmlpath)){
            System.out.println("Iterating through group "+group);
            for(String caseid:FileUtil.getDirectoryList(xmlpath+group+File.separator)){
                System.out.println("Iterating through case "+group+":"+caseid);
                for(String casesegment:FileUtil.getDirectoryList(
                        xmlpath+group+File.separator+caseid+File.separator)){
                    System.out.println("Iterating through case "+group+":"+caseid+":"+casesegment);
                    //get list of first splits (_SEG0), then check if others are available
                    String[] segflist=
                            FileUtil.getFileListEndsWith(xmlpath+group+File.separator+caseid+File.separator+casesegment+File.separator,"_SEG0.xml.gz");
                    // Only files ending exactly in _SEG0.xml.gz start a chain. A base that has
                    // SEG1 but no SEG0 is never annotated.
                    if(segflist!=null && segflist.length>0){
                        for(String ecgfname:segflist){
                            System.out.println("Normalize ECG "+ecgfname+" in the order of its split");
                            // Metadata is reset once per chain, not once per split, so all splits
                            // of one base share the same map.
                            this.seg_meta_=new HashMap<String,String>();
                            // Strips the suffix to get the chain's base name, for example
                            // "rec01_SEG0.xml.gz" becomes "rec01".
                            basefname=ecgfname.substring(0,ecgfname.indexOf("_SEG0.xml.gz"));
                            segidx=0;
                            //check for segment existence
                            segf = new File(xmlpath+group+File.separator+caseid+File.separator+casesegment+File.separator+basefname
                            +"_SEG"+segidx+".xml.gz");
                            // Probes SEG0, SEG1, SEG2 and so on until a file is missing. A gap
                            // ends the chain, so if SEG2 is absent, SEG3 is skipped even when it
                            // exists. Any exception from annotateECG propagates and stops the
                            // whole walk.
                            while(segf.exists()){
                                System.out.println("Annotate ECG "+basefname+"_SEG"+segidx+".xml.gz");
                                this.annotateECG( group, caseid, casesegment, xmlpath, basefname+"_SEG"+segidx+".xml.gz", properties);
                                segidx++;
                                segf = new File(xmlpath+group+File.separator+caseid+File.separator+casesegment+File.separator+basefname
                                        +"_SEG"+segidx+".xml.gz");
                            }//end while
                        }//end for each segment
                    }//end if
                }//end for segments in case
            }//end for case in group
        }//end for group
    }//end annotate

    /**
     * test if segment already contains beat annotations and bfdist measures.
     */
    public boolean segmentAnnotated(ECG ecg){
        try{
            IBeatAnnotationList ecg_beats = ecg.getBeatAnnotations();
            if(ecg_beats==null || ecg_beats.size()<10){
                return false;
            }
        }catch(Exception err){
            return false;
        }
        //must have beats
        //must have bfdist
        if(
                ecg.getMetaData("bfdist.II.saecg")==null
                && ecg.getMetaData("bfdist.V.saecg")==null
                && ecg.getMetaData("bfdist.AVR.saecg")==null){
            return false;
        }
        return true;
    }
    /**
     * identify ecg signals to annotate
     * */
    public void annotateECG( String group, String caseid,
                            String casesegment, String xmlpath, String ecgfname, Properties properties)
                                    throws IOException,
                                    ECGDataNotAvailableException,
            ParserConfigurationException,
                    IllegalArgumentException, InsufficientDataException,
                    SAXNotSupportedException,
                    SAXNotRecognizedException,
                    SAXException{

        // Path of the uncompressed name. For a .xml.gz input the .gz is appended back when the
        // file is opened and again when it is rewritten, so the output replaces the input in
        // place.
        String xmlfname=xmlpath+group+File.separator+caseid+File.separator+casesegment+File.separator
            +TextUtil.replaceString( ecgfname,".gz","" );
        ECG ecg=null;
        XMLLoader xmlloader = new XMLLoader();
        //compressed and un-compressed files are both supported
        if(ecgfname.toUpperCase().endsWith(".XML.GZ")){
            ecg = new ECG(xmlloader.load(
                            new GZIPInputStream(new FileInputStream(xmlfname + ".gz")),ecgfname));
        }else if(ecgfname.toUpperCase().endsWith(".XML")){
            ecg = new ECG(xmlloader.load(xmlfname, false));
        }

        // The early return skips all analysis, writing, caching and the image renames.
        if(ecg==null || segmentAnnotated( ecg)){
            System.out.println("ECG - "+xmlfname+" already annotated - contains beats and bfdist measures, skipping");
            return;
        }

        List<String> ecg_lids = new ArrayList<String>();
        List<String> abp_lids = new ArrayList<String>();
        List<int[]> ecg_leads = new ArrayList<int[]>();
        // 60 ms in samples at the nominal rate, which is 30 at 500 sps. It is recomputed below at
        // the file's actual rate.
        int DELTA60=MathFunctions.msToSamples( 60,  NORMECG_SAMPLERATE);
        boolean cache_ecg=false;
        boolean cache_abp=false;
        boolean skip_ecg=false;
        boolean skip_abp=false;
        // Sorts leads into ECG and BP lists and sets the skip flags. Leads ending in .ORIGINAL are
        // passed over so that only the working copy of each signal is analysed.
        for(String leadid:ecg.getLeadIDs()){
            System.out.println("sorting through leads - "+leadid);
            if(leadid.endsWith(".ORIGINAL")){
                continue;
            }
            System.out.println("...lead "+leadid);
            // Each ECG lead's raw signal is kept in ecg_leads, index-aligned with ecg_lids. The
            // lead count decides single-lead or multi-lead detection below.
            if(this.ecg_ids_.contains( leadid )){
                ecg_leads.add( ecg.getLead( leadid ).getSignalData() );
                ecg_lids.add( leadid );
                //add NB comparator for per lead comparison
                try{
                    int[] signal=ecg.getLead( leadid ).getSignalData();
                    int[] bfdist = NewcombBenford.getAdjustedDistribution( signal, 0, signal.length );
                    ecg.setMetaData( "bfdist."+leadid, NewcombBenford.formatDistribution( bfdist ) );
                }catch(Exception e2){
                    continue;
                }
            }else if(this.bp_ids_.contains( leadid )){
                abp_lids.add( leadid );
            }else if(ox_ids_.contains( leadid ) || leadid.toUpperCase().equals("PLETH")){
                //respiration and PLETH leads need no handling here
            }else if(leadid.toUpperCase().equals("VCGMAG")){
                skip_ecg=true;
            }else if(leadid.toUpperCase().equals("ABP.ACTIVITY")){
                skip_abp=true;
            }
        }
        IBeatAnnotationList ecg_beats = null;
        IBeatAnnotationList saecg_beats = null;
        boolean write_updates=false;

        // A failed read of the beat list is treated the same as having no beats.
        try{
            ecg_beats = ecg.getBeatAnnotations();
        }catch(Exception err){
            ecg_beats=null;
        }

        // ECG analysis runs only when ECG leads exist, no beat list is stored yet, and no VCGMAG
        // lead is present. A file that already has beats keeps them untouched.
        if(ecg_leads.size()>0 && ecg_beats==null && !skip_ecg){
            write_updates=true;
            // DELTA60 is recomputed at the file's rate, and DELTA60 / 2 (integer division, so odd
            // values round down) is the window handed to the activity builders.
            DELTA60=MathFunctions.msToSamples( 60,  ecg.getSampleRate() );
            QRSMxCaliper mxcaliper = new QRSMxCaliper();
            mxcaliper.setSamplerate( ecg.getSampleRate() );
            mxcaliper.setResolution( ecg.getResolution() );
            TWaveMxCaliper tmxcaliper = new TWaveMxCaliper();
            tmxcaliper.setSamplerate( ecg.getSampleRate() );
            tmxcaliper.setResolution( ecg.getResolution() );

            System.out.println( "Analysis - start ACTIVITY function generateion" );
            int[] activity=null;
            // With one ECG lead, beats come from MonitorQrsDetector on the raw lead, and the
            // squared activity is saved as VCGMAG. Any error is recorded under ECG.error and
            // processing continues with whatever ecg_beats holds.
            if(ecg_leads.size() == 1){
                try{
                    MonitorQrsDetector monqrsdetector = new MonitorQrsDetector();
                    activity= Algorithms.getSquareActivity( ecg_leads.get(0),target_upsamplerate_,
                            NORMECG_RESOLUTION,DELTA60 / 2);
                    System.out.println( "Analysis - start single leadQRS detection" );
                    ecg_beats = monqrsdetector.findBeatAnnotations( ecg_leads.get(0),
                            target_upsamplerate_, NORMECG_RESOLUTION );
                    System.out.println( "Analysis - got activity - "+activity.length );
                    ecg.setSignalData( "VCGMAG",activity,target_upsamplerate_,
                            NORMECG_RESOLUTION);
                    ecg.getLead("VCGMAG").setResolutionUnits("NU");
                }catch(Exception algerr){
                    ecg.setMetaData("ECG.error",algerr.toString());
                    algerr.printStackTrace();
                }
            }else{
                // With two or more leads, beats come from QrsDetector on the root-sum-square
                // magnitude. Here VCGMAG stores that magnitude itself, and the activity array is
                // only logged. This branch has no try, so a failure leaves annotateECG.
                QrsDetector qrsdetector = new QrsDetector();
                int[] vcg = this.formVCGActivity( ecg, ecg_lids );
                activity= Algorithms.getSquareActivity( vcg,target_upsamplerate_,
                        NORMECG_RESOLUTION,DELTA60/2,ecg_leads.size());
                System.out.println( "Analysis - start multi-lead QRS detection" );
                ecg_beats = qrsdetector.findBeatAnnotations( vcg, target_upsamplerate_,
                        NORMECG_RESOLUTION );
                System.out.println( "Analysis - got activity - "+activity.length );
                ecg.setSignalData( "VCGMAG",vcg,target_upsamplerate_,
                        NORMECG_RESOLUTION);
                ecg.getLead("VCGMAG").setResolutionUnits("NU");
            }
            if(ecg.getLead("VCGMAG")!=null){
                System.out.println( "signal sps "+ecg.getLead( ecg_lids.get(0) ).getSampleRate()+" act sps "+ecg.getLead("VCGMAG").getSampleRate());
            }
            IQrstFeatureList vcgmmx=null;
            IQrstFeatureList gmmx=null;
            // At least three beats are needed before beats are saved and albums formed; otherwise
            // nothing is marked for ECG caching.
            if(ecg_beats!=null && ecg_beats.size()>2){
                ecg.setBeatAnnotations( ecg_beats );
                int mean_rr = ecg_beats.getMeanRRInterval();
                // mean_rr is in samples at target_upsamplerate_. For example, 400 samples at 500
                // sps gives 1000*400/500 = 800 ms, and mean_hr below is 60000/800 = 75 bpm.
                int mean_rr_ms=1000*mean_rr / target_upsamplerate_;
                System.out.println( "Analysis - got ecg_beats "+ecg_beats );
                boolean alignbeats=true;
                System.out.println( "Analysis - start family formation" );
                FamilyAlbumGenerator albumgen = new FamilyAlbumGenerator();
                albumgen.setAlignBeats( alignbeats );
                // onoff is configured but not called in this method. All VCG and per-lead
                // onset/offset results come from onoff3.
                MIMICGlobalOnsetOffsetCaliper onoff = new MIMICGlobalOnsetOffsetCaliper();
                onoff.setECGLeads( ecg_lids );
                onoff.setResolution( NORMECG_RESOLUTION );
                onoff.setSamplerate( target_upsamplerate_ );
                MIMIC3GlobalOnsetOffsetCaliper onoff3 = new MIMIC3GlobalOnsetOffsetCaliper();
                onoff3.setECGLeads( ecg_lids );
                onoff3.setResolution( NORMECG_RESOLUTION );
                onoff3.setSamplerate( target_upsamplerate_ );
                IQrstFeatureList leadmmx = null;
                saecg_beats = null;
                IFamilyAlbum album=null;
                // First pass: one family album per ECG lead. saecg_beats is still null at this
                // point, so every album is built from ecg_beats.
                for(String lid:ecg.getLeadIDs()){
                    System.out.println("Form albums on "+lid+" ? "+this.ecg_ids_.contains( lid )+" :: "+this.ecg_ids_);
                    if(this.ecg_ids_.contains( lid )){
                        //get bfdist too
                        if(saecg_beats!=null ){
                            album = albumgen.makeFamilyAlbum( ecg.getLead( lid ),saecg_beats );
                        }else{
                            album = albumgen.makeFamilyAlbum( ecg.getLead( lid ),ecg_beats );
                        }
                        System.out.println( "Analysis - got ["+lid+"] album "+album );
                        // The SAECG distribution is taken from the first portrait and stored only
                        // if that key is absent. An album is attached to the lead only when it has
                        // a first portrait, and those attached albums are what the second pass
                        // reads back.
                        if(album!=null && album.firstPortrait()!=null){
                            System.out.println( "Analysis - ["+lid+"] NB distribution" );
                            if(ecg.getMetaData("bfdist."+lid+".saecg")==null){
                                int[] sabfdist=NewcombBenford.getDistribution(album.firstPortrait().getSignalData());
                                ecg.setMetaData("bfdist."+lid+".saecg",NewcombBenford.formatDistribution(sabfdist));
                            }

                            System.out.println( "Analysis - ["+lid+"] add album to lead" );
                            ecg.getLead( lid ).setAlbum( album );
                        }else{
                            System.out.println( "[ACT] Null album construction from ecg_beats "+ecg_beats.size() );
                        }
                        System.out.println( "Analysis - ["+lid+"] completed setup" );
                    }//end if ecg lead
                }//end for lead IDs

                // Builds the album on VCGMAG and derives global onset/offset findings from its
                // measurements and the ECG lead list. If an exception occurs, album is reset and
                // the stack trace is printed, while vcgmmx keeps any value it was already given.
                // Per-lead measurement then depends on vcgmmx alone.
                try{
                    System.out.println( "VCGMAG Analysis - form families on VCGMAG" );
                    album = albumgen.makeFamilyAlbum( ecg.getLead( "VCGMAG" ),ecg_beats );
                    System.out.println( "VCGMAG Analysis - got album "+album );
                    if(album==null){
                        System.out.println( "[ACT] Null album construction from ecg_beats "+ecg_beats.size() );
                    }
                    System.out.println( "VCGMAG Analysis - add album" );
                    ecg.getLead( "VCGMAG" ).setAlbum( album );
                    if(album.firstPortrait()!=null){
                        leadmmx = ecg.getLead( "VCGMAG" ).getAlbum().getMeasurements();
                        vcgmmx = onoff3.vcgOnsetOffset( ecg, ecg_lids, leadmmx );
                        if(vcgmmx!=null && vcgmmx.size()>0){
                            album.firstPortrait().addMeasurement( vcgmmx );
                        }
                    }
                    System.out.println( "VCGMAG Analysis - done" );
                }catch(Exception err){
                    err.printStackTrace();
                    album=null;
                }
                // Second pass, only when VCGMAG produced onset/offset findings: each ECG lead
                // album that has a first portrait receives those findings, then lead-local global
                // values, then caliper measurements.
                if( vcgmmx!=null && vcgmmx.size()>0 ){
                    System.out.println("got VCGMag measurements - time to render individual lead albums");
                    for(String lid:ecg.getLeadIDs()){
                        System.out.println("got VCGMag measurements - eval lead "+lid+" ? "+this.ecg_ids_.contains( lid )+" :: "+this.ecg_ids_);
                        if(this.ecg_ids_.contains( lid )){
                            int samplerate=ecg.getLead( lid ).getSampleRate();
                            int resolution=ecg.getLead( lid ).getResolution();
                            album = ecg.getLead( lid ).getAlbum();
                            System.out.println( "Analysis - got ["+lid+"] album "+album );
                            if(album!=null && album.firstPortrait()!=null){
                                // VCG findings go on the album itself, while the lead-local values
                                // below go on the first portrait.
                                for(String mxid:vcgmmx.getIDs()){
                                    album.addMeasurement( vcgmmx.get( mxid ) );
                                }
                                if(ecg.getMetaData("bfdist."+lid+".saecg")==null){
                                    int[] sabfdist=NewcombBenford.getDistribution(album.firstPortrait().getSignalData());
                                    ecg.setMetaData("bfdist."+lid+".saecg",NewcombBenford.formatDistribution(sabfdist));
                                }
                                System.out.println( "Lead "+lid+" "+samplerate+" sps "+resolution+" uV/LSB - mean_rr "+mean_rr+" samples" );
                                // Integer arithmetic: a mean RR of 800 ms gives 60000 / 800 = 75
                                // bpm. This step needs mean_rr_ms to be non-zero.
                                int mean_hr=(60*1000)/mean_rr_ms;
                                // QT and Fridericia-corrected QTc are computed in samples from the
                                // mean RR and this lead's rate, then converted to milliseconds
                                // with the same rate.
                                int mean_qt=com.imedicalsolutions.math.Algorithms.qtinterval(mean_rr,samplerate);
                                int mean_qt_ms=ECGUtil.sample2MS( mean_qt,samplerate);
                                int mean_qtc=com.imedicalsolutions.math.Algorithms.qtcF(mean_qt,mean_rr,samplerate);
                                int mean_qtc_ms=ECGUtil.sample2MS( mean_qtc,samplerate);
                                System.out.println( "Lead "+lid+" "+samplerate+" sps "+resolution+" uV/LSB - mean_hr "+mean_hr+" bpm" );
                                System.out.println( "Lead "+lid+" "+samplerate+" sps "+resolution+" uV/LSB - mean_qt "+mean_qt+" samples" );
                                System.out.println( "Lead "+lid+" "+samplerate+" sps "+resolution+" uV/LSB - mean_qt_ms "+mean_qt_ms+" ms" );
                                System.out.println( "Lead "+lid+" "+samplerate+" sps "+resolution+" uV/LSB - mean_qtc "+mean_qtc+" samples" );
                                System.out.println( "Lead "+lid+" "+samplerate+" sps "+resolution+" uV/LSB - mean_qtc_ms "+mean_qtc_ms+" ms" );
                                //lead-local onset/offset from the VCG findings
                                gmmx = onoff3.localOnsetOffset( ecg, lid, vcgmmx );
                                IQrstFeature feat = new QrstFeature("QrsDetector","MEAN RR",mean_rr);
                                feat.setUnits( "samples" );
                                gmmx.add(feat);
                                feat = new QrstFeature("QrsDetector","GLOBAL HEART RATE",mean_hr);
                                feat.setUnits( "bpm" );
                                gmmx.add(feat);
                                feat = new QrstFeature("QrsDetector","GLOBAL QT",mean_qt_ms);
                                feat.setUnits( "ms" );
                                gmmx.add(feat);
                                feat = new QrstFeature("QrsDetector","GLOBAL QTc",mean_qtc_ms);
                                feat.setUnits( "ms" );
                                gmmx.add(feat);

                                // QRS duration is offset minus onset, converted at the nominal
                                // rate. For example, an offset of 300 and an onset of 250 give 50
                                // samples, or 100 ms at 500 sps. It is added only when both points
                                // were found.
                                if( gmmx.get( "GLOBAL QRSONSET" )!=null && gmmx.get( "GLOBAL QRSOFFSET" )!=null  ){
                                    feat = new QrstFeature("QrsDetector","GLOBAL QRS Dur",
                                            ( ECGUtil.sample2MS(gmmx.get( "GLOBAL QRSOFFSET" ).intValue()
                                                    - gmmx.get( "GLOBAL QRSONSET" ).intValue(),target_upsamplerate_) ) );
                                    feat.setUnits( "ms" );
                                    gmmx.add(feat);
                                }
                                // PR interval is QRS onset minus P onset, again converted at the
                                // nominal rate, and is added only when both points exist.
                                if( gmmx.get( "GLOBAL QRSONSET" )!=null && gmmx.get( "GLOBAL PONSET" )!=null  ){
                                    feat = new QrstFeature("QrsDetector","GLOBAL PR INT",
                                            ( ECGUtil.sample2MS(gmmx.get( "GLOBAL QRSONSET" ).intValue()
                                                    - gmmx.get( "GLOBAL PONSET" ).intValue(),target_upsamplerate_) ) );
                                    feat.setUnits( "ms" );
                                    gmmx.add(feat);
                                }
                                // Every global value is copied onto the lead's first portrait
                                // before the calipers run on that portrait, and gmmx is also
                                // passed to them directly.
                                for(String mxid:gmmx.getIDs()){
                                    ecg.getLead( lid ).getAlbum().firstPortrait().addMeasurement( gmmx.get( mxid ) );
                                }

                                // The QRS caliper runs first and the T-wave caliper second. Each
                                // one's results are added to the same first portrait, and a null
                                // result adds nothing.
                                IQrstFeatureList mmx = mxcaliper.execute( ecg.getLead( lid ).getAlbum().firstPortrait(),
                                    lid, gmmx );
                                if( mmx!=null ){
                                    for(String mxid:mmx.getIDs()){
                                        ecg.getLead( lid ).getAlbum().firstPortrait().addMeasurement( mmx.get( mxid ) );
                                    }
                                }//end if mmx
                                mmx = tmxcaliper.execute( ecg.getLead( lid ).getAlbum().firstPortrait(),
                                                    lid, gmmx );
                                if( mmx!=null ){
                                    for(String mxid:mmx.getIDs()){
                                        ecg.getLead( lid ).getAlbum().firstPortrait().addMeasurement( mmx.get( mxid ) );
                                    }
                                }//end if mmx
                            }else{
                                System.out.println( "[ACT] Null album construction from ecg_beats "+ecg_beats.size() );
                            }
                        }//end if ecg lead
                    }//end for
                }
                // Reached whenever more than two beats were found, so ECG images are cached even
                // if the VCG findings or per-lead measurements were missing.
                cache_ecg=true;
            }else{
                System.out.println("Cannot locate ecg_beats");
            }
        }//end if process ecg

        // ABP analysis needs a lead with the exact ID "ABP" and no existing ABP.ACTIVITY lead. Any
        // exception inside is stored as ABP.error, and the file is still written.
        if(ecg.getLeadIDs().contains( "ABP" ) && !skip_abp){
            write_updates=true;
            IEcgLead abp_lead = ecg.getLead( "ABP" );
            IQrstFeatureList vcgmmx=null;
            IQrstFeatureList gmmx=null;
            System.out.println( "Analysis - start ABP signal "+abp_lead.getSampleRate()+" res "+abp_lead.getResolution() );
            try{
                // The activity signal is built at the ABP lead's own rate and resolution with a 40
                // ms window. Negative values are then flipped so that the activity is
                // non-negative.
                int[] activity=Algorithms.getSquareActivity(abp_lead.getSignalData(),
                    abp_lead.getSampleRate(),
                    abp_lead.getResolution(),
                    MathFunctions.msToSamples( 40, abp_lead.getSampleRate() ),
                    1,8,32,600);
                for(int i=0;i<activity.length;i++){
                    if(activity[i]<0){
                        activity[i]=-activity[i];
                    }
                }

                IBeatAnnotationList bp_beats = null;
                // When the ECG has at least three beats, each ECG beat time is rescaled from the
                // nominal rate to the ABP rate and shifted 200 ms later. For example, beat sample
                // 1000 at 500 sps with ABP at 125 sps gives 125 × 1000 / 500 = 250, plus 200 ms in
                // ABP samples. The source metadata is set once per beat, always to the same value.
                if(ecg_beats!=null && ecg_beats.size()>2){
                    bp_beats = new BeatAnnotationList();
                    for(IBeatAnnotation bt:ecg_beats.getAnnotationList()){
                        long btime=(
                                ( abp_lead.getSampleRate()*bt.getBeatTime() )/target_upsamplerate_)
                                + MathFunctions.msToSamples( 200, abp_lead.getSampleRate() );
                        bp_beats.add(new BeatAnnotation( btime, 1 ) );
                        ecg.setMetaData("ABP.beat.source","ECG.200ms");
                    }
                }else{
                    // Without usable ECG beats, beats are detected on the rectified ABP activity,
                    // and ABP is recorded as the beat source.
                    System.out.println( "Analysis - start single leadQRS detection" );
                    MonitorQrsDetector monqrsdetector = new MonitorQrsDetector();
                    bp_beats = monqrsdetector.findBeatAnnotations( activity,
                        abp_lead.getSampleRate(), abp_lead.getResolution() );
                    ecg.setMetaData("ABP.beat.source","ABP");
                }
                System.out.println( "Analysis - save ABP activity signal, valid beats? "+
                  (  bp_beats!=null && bp_beats.size()>2)
                );
                // The activity lead is saved even when too few beats were found, which means the
                // ABP branch is skipped on later runs.
                ecg.setSignalData( "ABP.ACTIVITY",activity,abp_lead.getSampleRate(),
                        abp_lead.getResolution() );
                ecg.getLead("ABP.ACTIVITY").setResolutionUnits("NU");
                // From here abp_lids holds only "ABP", so any other BP leads collected earlier are
                // left out of the ABP image caches.
                if(  bp_beats!=null && bp_beats.size()>2 ){
                    abp_lids = new ArrayList<String>();
                    abp_lids.add( "ABP" );
                    FamilyAlbumGenerator albumgen = new FamilyAlbumGenerator();
                    albumgen.setAlignBeats( true );
                    List<String> idset = new ArrayList<String>();
                    idset.add("ABP");
                    MIMIC3GlobalBPOnsetOffsetCaliper  bponoff = new MIMIC3GlobalBPOnsetOffsetCaliper();
                    bponoff.setBPLeads( idset );
                    bponoff.setResolution( abp_lead.getResolution() );
                    bponoff.setSamplerate( abp_lead.getSampleRate() );
                    System.out.println( "Analysis - for ABP activity album" );
                    // The activity album is built first, because its onset/offset findings are
                    // copied into the ABP album further down.
                    IFamilyAlbum album = albumgen.makeFamilyAlbum( ecg.getLead( "ABP.ACTIVITY" ),bp_beats );
                    if(album!=null){
                        ecg.getLead( "ABP.ACTIVITY" ).setAlbum( album );
                        System.out.println("ck 1");
                        ecg.getLead( "ABP.ACTIVITY" ).getAlbum().getMeasurements().list();
                        System.out.println("ck 2");
                        if(ecg.getLead( "ABP.ACTIVITY" ).getAlbum().firstPortrait()==null){
                            System.out.println("null abp activity first port");
                        }
                        if( ecg.getLead( "ABP.ACTIVITY" ).getAlbum().firstPortrait()!=null){
                            try{
                                // Onset/offset findings from the activity portrait are also copied
                                // into the ABP album below, so they are computed first.
                                vcgmmx = bponoff.getOnsetOffset( ecg.getLead( "ABP.ACTIVITY" ).
                                        getAlbum().firstPortrait().getSignalData(),
                                        ecg.getLead( "ABP.ACTIVITY" ).getAlbum().getMeasurements());
                                // Mean beat-to-beat interval in ms at the ABP rate. The same value
                                // is later added again to the ABP lead's findings.
                                IQrstFeature feat = new QrstFeature("BPDetector","MEAN BB",
                                    ECGUtil.sample2MS( bp_beats.getMeanRRInterval(),abp_lead.getSampleRate() ) );
                                feat.setUnits( "ms" );
                                vcgmmx.add(feat);
                                System.out.println("ABP activity onsetoffset findings: ");
                                vcgmmx.list();
                                // Each finding is added to both the activity album and its first
                                // portrait.
                                for(String mxid :vcgmmx.getIDs()){
                                        ecg.getLead( "ABP.ACTIVITY" ).getAlbum().firstPortrait().addMeasurement( vcgmmx.get( mxid ) );
                                        ecg.getLead( "ABP.ACTIVITY" ).getAlbum().addMeasurement( vcgmmx.get( mxid ) );
                                    }
                                }catch(Exception iferr){
                                    System.out.println("ABP activity exception - "+iferr.toString());
                                    iferr.printStackTrace();
                                    System.out.println("Error getting measurements on activity lead ABP");
                                    // After a failure vcgmmx is empty, so nothing from the
                                    // activity lead is copied into the ABP album.
                                    vcgmmx = new QrstFeatureList();
                                }
                            // Set whenever the activity album has a first portrait, even if its
                            // measurement step failed.
                            cache_abp=true;
                        }//end if first portrait
                    }//end if album

                    System.out.println( "Analysis - for ABP album" );
                    // The ABP album uses the same beats. The onset/offset pass on it reads both
                    // the ABP portrait and the activity portrait.
                    album = albumgen.makeFamilyAlbum( abp_lead,bp_beats );
                    System.out.println( "Analysis - got [ABP] album "+album );
                    if(album==null){
                        System.out.println( "[ACT] Null album construction from bp_beats "+bp_beats.size() );
                    }else{
                        // Activity findings are copied into the ABP album only after being found
                        // successfully, and before the album is attached to the lead.
                        if(vcgmmx!=null && vcgmmx.size()>0 ){
                            for(String mxid :vcgmmx.getIDs()){
                                System.out.println( "Analysis - add activity findings to ABP lead: "+mxid );
                                album.addMeasurement(vcgmmx.get(mxid));
                            }
                        }
                        ecg.getLead( "ABP" ).setAlbum( album );
                        if(ecg.getLead( "ABP" ).getAlbum().firstPortrait()!=null){
                            try{
                                gmmx = bponoff.getOnsetOffset( ecg.getLead( "ABP" ).
                                        getAlbum().firstPortrait().getSignalData(),
                                        ecg.getLead( "ABP.ACTIVITY" ).getAlbum().firstPortrait().getSignalData(),
                                        ecg.getLead( "ABP" ).getAlbum().getMeasurements());
                                IQrstFeature feat = new QrstFeature("BPDetector","MEAN BB",
                                    ECGUtil.sample2MS( bp_beats.getMeanRRInterval(),abp_lead.getSampleRate() ) );
                                feat.setUnits( "ms" );
                                gmmx.add(feat);
                                System.out.println("ABP onsetoffset findings: ");
                                gmmx.list();
                                for(String mxid :gmmx.getIDs()){
                                    ecg.getLead( "ABP" ).getAlbum().firstPortrait().addMeasurement( gmmx.get( mxid ) );
                                    ecg.getLead( "ABP" ).getAlbum().addMeasurement( gmmx.get( mxid ) );
                                }
                            }catch(Exception iferr){
                                iferr.printStackTrace();
                                System.out.println("Error getting measurements on lead ABP");
                                // On failure an empty list replaces gmmx, and the ABP album keeps
                                // only the copied activity findings.
                                gmmx = new QrstFeatureList();
                            }
                            cache_abp=true;
                        }//end if first portrait
                        System.out.println( "Analysis - ABP done" );
                    }//end else !null album
                }//end if has beats

            }catch(Exception algerr){
                ecg.setMetaData("ABP.error",algerr.toString());
                algerr.printStackTrace();
            }
        }//end if ABP present

        // The split is rewritten when either branch ran, even if that branch failed, so recorded
        // errors and any partial results are saved.
        if(write_updates){
            XMLWriter out = new XMLWriter();
            // The output always goes to the .gz path, so an uncompressed .xml input gains a
            // compressed copy beside it.
            out.print(ecg,new PrintWriter(
                    new GZIPOutputStream(new FileOutputStream( new File( xmlfname+".gz")))));
            if(cache_ecg){
                System.out.println("Caching signals...");
                try{
                    System.out.println("Caching VCGMAG...");
                    SAECGImageCache ecgcache = new SAECGImageCache();
                    // VCGMAG is appended to ecg_lids for the SAECG image only; the multi-lead plot
                    // below filters VCGMAG and any ACTIVITY lead back out.
                    ecg_lids.add( "VCGMAG" );
                    ecgcache. cacheECG( xmlfname, ecg, ecg_lids, properties );
                }//end try
                catch(Exception cerr){
                    cerr.printStackTrace();
                }
                try{
                    System.out.println("Caching ECG multi-lead...");
                    List<String> plot_leads=new ArrayList<String>();
                    for(String lid:ecg_lids ){
                        if(lid.equals("VCGMAG") || lid.toUpperCase().indexOf("ACTIVITY")>=0){
                            continue;
                        }
                        plot_leads.add(lid);
                    }
                    SegmentImageCache ecgcache = new SegmentImageCache( );
                    ecgcache.setIDQualifier( "-ECG" );
                    ecgcache. cacheECG( xmlfname, ecg, plot_leads,  properties);
                }//end try
                catch(Exception cerr){
                    cerr.printStackTrace();
                }
            }//end if cache ecg
            // ABP segment images are written when ABP analysis produced an album portrait, or when
            // the ABP list still names ABP.
            if(cache_abp || abp_lids.contains("ABP")){
                try{
                    SegmentImageCache ecgcache = new SegmentImageCache( );
                    ecgcache.setIDQualifier( "-ABP" );
                    ecgcache. cacheECG( xmlfname, ecg, abp_lids, properties );
                }//end try
                catch(Exception cerr){
                    cerr.printStackTrace();
                }
            }//end if cache abp
            if( cache_abp ){
                System.out.println("Caching SA ABP...");
                try{
                    SAECGImageCache ecgcache = new SAECGImageCache( "-SAABP" );
                    // The SAECG ABP image also covers the activity lead.
                    abp_lids.add("ABP.ACTIVITY");
                    ecgcache. cacheECG( xmlfname, ecg, abp_lids, properties );
                }//end try
                catch(Exception cerr){
                    cerr.printStackTrace();
                }
            }
        }//end if write updates
        // Free Memory, files
        ecg=null;
        //Finally rename cache images to align with transformation
        String png_fname_root=xmlfname.substring(0,xmlfname.indexOf(".xml"));
        try{
            File pngf = new File(xmlfname+"-ECG.png");
            if(pngf.exists()){
                System.out.println("..rename "+xmlfname+"-ECG.png"+" to "+png_fname_root+"-ECG.png");
                FileUtil.moveFile(xmlfname+"-ECG.png", png_fname_root+"-ECG.png");
            }
        }catch(Exception err ){}
        try{
            File pngf = new File(xmlfname+"-ABP.png");
            if(pngf.exists()){
                System.out.println("..rename "+xmlfname+"-ABP.png"+" to "+png_fname_root+"-ABP.png");
                FileUtil.moveFile(xmlfname+"-ABP.png", png_fname_root+"-ABP.png");
            }
        }catch(Exception err ){}
        try{
            File pngf = new File(xmlfname+"-RESP.png");
            if(pngf.exists()){
                System.out.println("..rename "+xmlfname+"-RESP.png"+" to "+png_fname_root+"-RESP.png");
                FileUtil.moveFile(xmlfname+"-RESP.png", png_fname_root+"-RESP.png");
            }
        }catch(Exception err ){}
    }//end annotateECG




    /**
     * Builds a vector-magnitude signal: each sample is the square root of the sum of squares
     * across the listed leads. For example, lead values 3 and 4 give sqrt(9 + 16) = 5. The output
     * takes the longest lead's length, shorter leads add only to their own span, and the cast
     * truncates toward zero. leadids must not be empty.
     */
    protected int[] formVCGActivity( ECG ecg, List<String> leadids )
                                    throws IllegalArgumentException, ECGDataNotAvailableException
    {
        System.out.println("formVCGActivity - leads "+leadids);
        int signal[];
        int datalen=ecg.getLead( leadids.get(0) ).getSignalData().length;
        for( int i=1; i<leadids.size(); i++){
                if( ecg.getLead( leadids.get(i) ).getSignalData().length>datalen){
                    datalen = ecg.getLead( leadids.get(i) ).getSignalData().length;
                }
        }
        int[] activity = new int[datalen];
        for(String id:leadids){
            signal = ecg.getLead( id ).getSignalData();
            System.out.println("lead "+id+" signal len "+signal.length);
            for(int i=0; i<signal.length; i++){
                activity[i] += ((signal[i]*signal[i]));
            }
        }
        for(int i=0; i<activity.length; i++){
            activity[i] = (int)Math.sqrt( activity[i] );
        }
        return activity;
    }


    //=========================================================================================//
        /**
         * Main entry point
         * @param args String[] - configuration file, xml root path
         * */
    public static void main(String[] args) throws Exception{
        Properties properties=null;
        String xmlpath, basefname;
        File segf=null;
        int segidx=0;
        try{
            //Step 1. Load Configuration file
            ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
            properties = cfg_mgr.getProperties();
            //Start main
            xmlpath=args[1];
            for(String group:FileUtil.getDirectoryList(xmlpath)){
                System.out.println("Iterating through group "+group);
                for(String caseid:FileUtil.getDirectoryList(xmlpath+group+File.separator)){
                    System.out.println("Iterating through case "+group+":"+caseid);
                    for(String casesegment:FileUtil.getDirectoryList(
                                                xmlpath+group+File.separator+caseid+File.separator)){
                        System.out.println("Iterating through case "+group+":"+caseid+":"+casesegment);
                        //get list of first splits (_SEG0), then check if others are available
                        String[] segflist=
                            FileUtil.getFileListEndsWith(xmlpath+group+File.separator+caseid+File.separator+casesegment+File.separator,"_SEG0.xml.gz");
                        if(segflist!=null && segflist.length>0){
                            for(String ecgfname:segflist){
                                System.out.println("Normalize ECG "+ecgfname+" in the order of its split");
                                // A new converter per chain means per-chain state starts clean,
                                // and the old one is dropped before the next chain.
                                WFDBAnnotations converter = new WFDBAnnotations();
                                converter.resetMeta();
                               basefname=ecgfname.substring(0,ecgfname.indexOf("_SEG0.xml.gz"));
                               segidx=0;
                               //check for segment existence
                               segf = new File(xmlpath+group+File.separator+caseid+File.separator+casesegment+File.separator+basefname
                               +"_SEG"+segidx+".xml.gz");
                               while(segf.exists()){
                                   System.out.println("Annotate ECG "+basefname+"_SEG"+segidx+".xml.gz");
                                   converter.annotateECG( group, caseid, casesegment,
                                                            xmlpath,basefname+"_SEG"+segidx+".xml.gz",
                                                            properties);
                                   segidx++;
                                   segf = new File(xmlpath+group+File.separator+caseid+File.separator+casesegment+File.separator+basefname
                                               +"_SEG"+segidx+".xml.gz");
                               }//end while
                               converter=null;
                               // Requests a collection between chains so that the large signal
                               // arrays of the last chain can be reclaimed.
                               System.gc();
                           }
                       }
                   }
               }
           }
        }catch(Exception err){
            err.printStackTrace();
        }
        // The image caches start the AWT thread, which would keep the JVM running.
        System.exit(0);

    }//end main

}
