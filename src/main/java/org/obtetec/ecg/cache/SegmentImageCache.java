package org.obtetec.ecg.cache;

import com.ccsi.cache.ecg.ECGImageCache;
import com.ccsi.configuration.ConfigurationManager;
import com.ccsi.ecg.IPatientEcg;
import com.ccsi.ecg.exceptions.ECGDataNotAvailableException;
import com.ccsi.ecg.io.exceptions.InvalidECGFormatException;
import com.ccsi.graphics.ecg.canvas.ECGAnnotationMark;
import com.ccsi.graphics.ecg.canvas.ECGShadeRegion;
import com.ccsi.io.FileUtil;
import com.ccsi.measurements.IQrstFeature;
import com.ccsi.measurements.IQrstFeatureList;
import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLLoader;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.obtetec.ecg.reports.SegmentReportCanvas;
import org.obtetec.mimic3.MIMICLeadIDConstants;

/**
 * Renders MIMIC rhythm records to segment images named from the source XML filename plus an ID
 * qualifier. ecg_ holds the last record loaded by the case-root pass, so one instance should not
 * be shared across concurrent runs.
 */
public class SegmentImageCache extends ECGImageCache{
    
    public static final String MIMIC_ECG = "MIMIC ECG Leads";
    
    //rhythm ECG record
    private IPatientEcg ecg_ = null;
    /**
     * Filled in initialize with LEAD_ECG_LABELS; the case-root pass upper-cases and trims each
     * record lead ID before matching, so these entries must be upper-case to match.
     */
    private List<String> ecg_ids_ = null;       //leads to report
    /**
     * Filled in initialize but never read here.
     */
    private List<String> bp_ids_ = null;        //the bp/qat signal lead IDs

    /**
     * Replaces the source extension in the image name, so "a/b.xml" with "-SIGNAL" becomes
     * "a/b-SIGNAL".
     */
    private String id_qualifier_ = "-SIGNAL"; //qualifier appended to ECG XML source fname to create image save filename

    /**
     * Default constructor
     */
    public SegmentImageCache(){
        super();
        // Both constructors must build the lead lists before any caching call, because the
        // case-root pass reads ecg_ids_ without a null check.
        initialize();
    }

    //constructor allowing image ID qualifier to be specified
    public SegmentImageCache(String idq){
        super();
        initialize();
        // Runs after initialize so the supplied qualifier overrides the "-SIGNAL" default.
        setIDQualifier(idq);
    }
    
    /**
     * Init the ECG ID lead set
     */
    protected void initialize(){
        //load ECG lead ids
        ecg_ids_ = new ArrayList<String>();
        for (String id: MIMICLeadIDConstants.LEAD_ECG_LABELS){
            ecg_ids_.add( id );
        }
        //load bp and qat signal ids
        bp_ids_ = new ArrayList<String>();
        for (String id: MIMICLeadIDConstants.BP_LABELS){
            bp_ids_.add( id );
        }
        // Appended after the BP labels, so the list order is BP labels first, then this entry.
        bp_ids_.add("ABP.ACTIVITY"); //add qat
    }

    /**
     * Set the ID qualifier for the image filenames
     * @param idq ID qualifier set
     */
    public void setIDQualifier(String idq){
        id_qualifier_ = idq;
    }

    /**
     * Get the rhythm ECG
     * @return ECG 
     */
    public IPatientEcg getECG(){
        return ecg_;
    }

    /**
     * Set the rhythm ECG record for this segment image cache instance
     * @param ecg Rhythm ECG record to cache as image
     * @throws IllegalArgumentException Null ecg
     */
    public void setECG(IPatientEcg ecg) throws IllegalArgumentException {
        // Rejecting null here keeps getECG from returning null once a record has been set.
        if (ecg == null) throw new IllegalArgumentException("SegmentImageCache::setECG - null ECG record");
        ecg_ = ecg;
    }


    /**
     * Cache each ECG XML found in the case root. Image is saved using the
     * XML filename, without extension, appended with the ID qualifier
     * @param case_rootpath Case root containing the ECG XML files
     * @param properties System properties
     * @throws IllegalArgumentException Null ECG
     * @throws Exception Error processing image
     * @throws IOException Unable to get file info
     * @throws ECGDataNotAvailableException ECG data not available
     * @throws InvalidECGFormatException Unable to read ECG data
     */
    public void cacheECG(String case_rootpath, Properties properties)
                        throws IllegalArgumentException, Exception,
                                IOException, ECGDataNotAvailableException,
                                InvalidECGFormatException{

        //load and cache each XML in caseroot
        XMLLoader xmlloader = new XMLLoader();
        // Only names ending in ".xml" are returned, so the ".XML.GZ" branch below is reached only
        // if the search also matches compressed names. A name matching neither branch reuses the
        // record from the previous iteration.
        for (String xml_filename : FileUtil.findFilesEndsWith(case_rootpath, ".xml", false)) {
            //load the ECG XML
    
            if (xml_filename.toUpperCase().endsWith(".XML.GZ")){
                //read zipped ECG file
                ecg_ = new ECG( xmlloader.load(new GZIPInputStream(new FileInputStream(xml_filename)), xml_filename));
            }
            else if (xml_filename.toUpperCase().endsWith(".XML")){
                ecg_ = new ECG( xmlloader.load(xml_filename));
            }

            //filter leads to plot

            List<String> leadids = new ArrayList<String>();
            
            for(String leadid: ecg_.getLeadIDs()){
                // Matching is case- and whitespace-insensitive, but the original lead ID is kept
                // so lookups on the record still succeed.
                if (ecg_ids_.contains(leadid.trim().toUpperCase()))
                    leadids.add(leadid);
            }

            // Records with no reportable ECG leads are skipped, since the per-record overload
            // reads leadids.get(0) and would fail on an empty list.
            if (leadids.size() > 0){
                cacheECG(xml_filename, ecg_, leadids, properties);
            }
        }
    }


    /**
     * Cache a segment image of the ECG
     * @param src_fname Source ECG filename
     * @param ecg ECG to cache
     * @param leadids Leads to include
     * @param properties System properties
     * @throws IllegalArgumentException Null ECG
     * @throws Exception Error processing image
     * @throws IOException Unable to get file info
     * @throws ECGDataNotAvailableException ECG data not available
     * @throws InvalidECGFormatException Unable to process ECG data
     */
    public void cacheECG(String src_fname,
                            IPatientEcg ecg,
                            List<String> leadids,
                            Properties properties)
                                throws IllegalArgumentException, Exception,
                                IOException, ECGDataNotAvailableException,
                                InvalidECGFormatException{

        System.out.println("Cache ECG - " + src_fname + " on leads " + leadids);

        //image parameters
        int image_w = 15000;
        // Width and height are also the canvas bounds; at 15000 x 4000 the ARGB buffer needs about
        // 240 MB.
        int image_h = 4000;
        int icon_image_w = 0;
        // Zero icon size means no icon image is written.
        int icon_image_h = 0;
        // Passed on as a float but never reaches createPNGImage, so it has no effect on the PNG
        // output.
        Double jpeg_comp = Double.valueOf(0.75);

        //save the image
        String img_filename = src_fname + id_qualifier_;
        // The check uses "> 0" rather than ">= 0", so a name whose only dot is its first
        // character, like ".xml", keeps its extension and gets the qualifier appended.
        if (src_fname.lastIndexOf(".") > 0){
            img_filename = src_fname.substring(0,src_fname.lastIndexOf(".")) + id_qualifier_;
        }
        
        System.out.println("Cache ECG to file " + img_filename);
        
       //create the report canvas
        SegmentReportCanvas canvas = new SegmentReportCanvas();
        canvas.setLabelWidth(100);
        
        // The first lead's sample rate and resolution are applied to the whole canvas, so all
        // leads are assumed to share them.
        canvas.setRenderState("SAMPLERATE", ecg.getLead(leadids.get(0)).getSampleRate());
        canvas.setRenderState("RESOLUTION", ecg.getLead(leadids.get(0)).getResolution());

        //add lead label set and annot
        for (String id : leadids){
                // Only the leads registered here are drawn; loadData below relies on this lead set
                // rather than receiving one.
                canvas.addRhythmLead(id);
        }

        System.out.println("Segment sps = " + canvas.getRenderStateIntValue("SAMPLERATE") + " res " + canvas.getRenderStateIntValue("RESOLUTION"));

        generateSegmentImage(   img_filename, ecg, leadids,
                                image_w, image_h, icon_image_w, icon_image_h,
                                jpeg_comp.floatValue(),
                                canvas, properties);
    }



    /**
     * Helper to create and save the segment image
     * @param img_filename Full image filename
     * @param ecg ECG to plot of the ECG is to be loaded to the canvas
     * @param leadids Leads included
     * @param image_w Image width, pixels
     * @param image_h Image height, pixels
     * @param icon_image_w Icon image width, 0 for no icon
     * @param icon_image_h Icon image height, 0 for no icon
     * @param jpeg_comp JPEG compression, 0..1
     * @param canvas Report canvas to use
     * @param sys_prop System properties
     * @throws IllegalArgumentException Error with image properties or ECG data
     * @throws Exception Error processing image data or format
     * @throws IOException Error retrieving plot data for image
     * @throws ECGDataNotAvailableException ECG data not available
     * @throws InvalidECGFormatException Error reading ECG data
     */
    public void generateSegmentImage(   String img_filename,
                                        IPatientEcg ecg,
                                        List<String> leadids,
                                        int image_w,
                                        int image_h,
                                        int icon_image_w,
                                        int icon_image_h,
                                        float jpeg_comp,
                                        SegmentReportCanvas canvas,
                                        Properties sys_prop)
                                            throws IllegalArgumentException,
                                                    Exception,
                                                    IOException,
                                                    ECGDataNotAvailableException,
                                                    InvalidECGFormatException{


        System.out.println("SegmentImageCache::generateSegmentImage - img fname " + img_filename + " leads " + leadids);
        
        //create a dummy frame
        Frame frame = new Frame();
        // The frame stays hidden and only serves as a peer so that createImage returns a non-null
        // off-screen buffer.
        frame.setLayout(null);
        frame.setBackground(Color.white);
        frame.setForeground(Color.black);
        frame.setSize(1,1);
        frame.setVisible(false);

        //add the canvas,load data
        canvas.setRenderState("DOT_GRID", false);
        frame.add(canvas);
        canvas.setBackground(Color.white);
        canvas.setForeground(Color.black);
        // The canvas bounds must equal the buffer size, or the render is clipped or scaled to the
        // wrong area.
        canvas.setBounds(0,0, image_w, image_h);

        //create the image buffer
        frame.setVisible(true);
        // createImage returns null until the frame has a peer, which is why the frame is briefly
        // made visible around this call.
        BufferedImage bimage = (BufferedImage)frame.createImage( image_w, image_h);
        frame.setVisible(false);
        Graphics2D g2 = bimage.createGraphics();

        //repaint the image to the buffer then save it
        if (ecg != null){
            // With a null ecg the canvas renders whatever data it already holds.
            canvas.loadData(ecg);   //lead set was determined in canvas config above
        }
        // Renders straight into the off-screen buffer; the repaint call after it only affects
        // on-screen display.
        canvas.render(g2);
        canvas.repaint();
        
        System.out.println("write image file " + img_filename);
        createPNGImage(bimage, img_filename, image_w, image_h, icon_image_w, icon_image_h);
        // The graphics context and the frame's native peer are released once the image is saved.
        g2.dispose();
        frame.dispose();
        frame = null;
    }



    /**
     * Show global events on the plot
     * @param mmx Event measurements
     */
    protected void setMarks(IQrstFeatureList mmx, SegmentReportCanvas canvas){

        // A value of -1 marks a boundary that was not found; renderRegion then skips shading and
        // adds only the mark.
        int gqrs_onset = -1;
        int gqrs_offset = -1;
        
        IQrstFeature feat = mmx.get("GLOBAL QRSONSET");
        if (feat != null){
            gqrs_onset = feat.intValue();
            // QRS labels use ID placement 0 while P and T use 1, so labels of overlapping waves
            // are drawn apart.
            ECGAnnotationMark mark = new ECGAnnotationMark("QRSb", feat.intValue(), 0);
            mark.setDisplayID(true);
            mark.setIDPlacement(0);
            canvas.addAnnotation(mark);
        }
        feat = mmx.get("GLOBAL QRSOFFSET");
        if (feat != null){
            gqrs_offset = feat.intValue();
            ECGAnnotationMark mark = new ECGAnnotationMark("QRSe", feat.intValue(), 0);
            mark.setDisplayID(true);
            mark.setIDPlacement(0);
            // The offset mark is added inside renderRegion, while the onset mark is added directly
            // above.
            renderRegion("QRS", mark, gqrs_onset, gqrs_offset, canvas);
        }

        int gp_onset = -1;
        int gp_offset = -1;

        feat = mmx.get("GLOBAL PONSET");
        if (feat == null){
            // Falls back to the P-segment measurement when no P-onset value exists.
            feat = mmx.get("GLOBAL PSEGONSET");
        }
        
        if (feat != null){
            gp_onset = feat.intValue();
            ECGAnnotationMark mark = new ECGAnnotationMark("Pb", feat.intValue(), 0);
            mark.setDisplayID(true);
            mark.setIDPlacement(1);
            canvas.addAnnotation(mark);
        }
        feat = mmx.get("GLOBAL POFFSET");
         if (feat == null){
             feat = mmx.get("GLOBAL PSEGOFFSET");
         }
        if (feat != null){
            gp_offset = feat.intValue();
            ECGAnnotationMark mark = new ECGAnnotationMark("Pe", feat.intValue(), 0);
            mark.setDisplayID(true);
            mark.setIDPlacement(1);
            renderRegion("P", mark, gp_onset, gp_offset, canvas);
        }        
        
        int gt_onset = -1;
        int gt_offset = -1;
        feat = mmx.get("GLOBAL TONSET");
        if (feat != null){
            gt_onset = feat.intValue();
            ECGAnnotationMark mark = new ECGAnnotationMark("Tb", feat.intValue(), 0);
            mark.setDisplayID(true);
            mark.setIDPlacement(1);
            canvas.addAnnotation(mark);
        }
        feat = mmx.get("GLOBAL TOFFSET");
        if (feat != null){
            gt_offset = feat.intValue();
            ECGAnnotationMark mark = new ECGAnnotationMark("Te", feat.intValue(), 0);
            mark.setDisplayID(true);
            mark.setIDPlacement(1);
            renderRegion("T", mark, gt_onset, gt_offset, canvas);
        }
    }


    /**
     * Helper to add region to canvas
     * @param id Region ID label
     * @param mark Mark vector to canvas
     * @param onset Onset marker, < 0 if onset not detected
     * @param offset Offset marker
     * @param canvas Canvas to add region
     */
    private void renderRegion(  String id,
                                ECGAnnotationMark mark,
                                int onset,
                                int offset,
                                SegmentReportCanvas canvas){

        //add marks
        canvas.addAnnotation(mark);
               
        //add region if the on offsets are valid
        if (offset > onset && onset >= 0){
            // Shading is added only when 0 <= onset < offset; for example onset 120 with offset
            // 220 shades samples 120 to 220.
            ECGShadeRegion region = new ECGShadeRegion(id, onset, offset);
            region.setColor(new Color(0,128,128));
            region.setIDColor(Color.black);
            region.setIDFontSize(8);
            region.setIdVisible(true);
            region.setIntensity(0.15f);
            canvas.addShading(region);
            canvas.repaint();
        }
    }


    
     /**
     * Console-based main program
     * @param args Usage: config file | case source folder | root xml filename
     */
	public static void main(String[] args) {
        try{
            if (args.length < 3){
                System.out.println("Usage: SegmentImageCache <config file> <case source folder> <root xml filename>");
                return;
            }
        
            //load config
            ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
            Properties properties = cfg_mgr.getProperties();

            String case_root = args[1];
                
            String xmlfname = null;
            try{
                // args.length >= 3 has already been checked, so this cannot throw and the catch
                // never runs.
                xmlfname = args[2];
            }
            catch(Exception xmlerr){
                xmlfname = null;
            }
                
            //create cache instance
            SegmentImageCache ecgcache = new SegmentImageCache();
            ecgcache.setIDQualifier("-ECG");

            if (xmlfname != null && xmlfname.trim().length() > 0){

               //load xml

               List<String> ecg_ids = new ArrayList<String>();
                    for (String id: MIMICLeadIDConstants.LEAD_ECG_LABELS ){
                   ecg_ids.add(id);
                }

               XMLLoader xmlloader = new XMLLoader();
               // The path is built by plain concatenation, so case_root must end with a separator,
               // e.g. "cases/" + "r1" + ".xml".
               ECG ecg = new ECG(xmlloader.load(case_root + xmlfname + ".xml", false));

               //filter for plot leads

               List<String> plot_ids = new ArrayList<String>();

               for (String id: ecg.getLeadIds()){
                   // As in the case-root pass, matching trims and upper-cases the lead ID, and a
                   // record with no ECG lead to plot is skipped.
                   if (ecg_ids.contains(id.trim().toUpperCase()) && !id.equals("VCGMAG")) plot_ids.add(id);
               }
               if (plot_ids.size() > 0) ecgcache.cacheECG(case_root + xmlfname + ".xml", ecg, plot_ids, properties);
            }
            else{
                //no xml filename given, cache every XML in the case root
                ecgcache.cacheECG(case_root, properties);
            }

            // Exits explicitly because the AWT frame created during rendering keeps the JVM alive.
            System.exit(0);
        }
        catch(Exception e){
            // On error main prints the stack trace and exits with status 1, as a frame left by the
            // failed rendering would keep the JVM alive.
            e.printStackTrace(System.out);
            System.exit(1);
        }
	}
}
