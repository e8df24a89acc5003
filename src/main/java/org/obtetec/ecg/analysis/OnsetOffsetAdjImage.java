/*
 * Turns coloured marks a reviewer drew on a PNG of an ECG segment into onset and offset
 * measurements, and writes them back into that segment's XML ECG file. Pixels are first sorted
 * into blue, green or other, and each 10-pixel vertical run of one colour becomes a marker at its
 * column. executeUpdate maps markers to sample positions around the global fiducial, adds them as
 * global features, reruns the QRS and T-wave calipers, recomputes interval measurements, archives
 * the old XML and rewrites it. With propagation on, it applies the same landmarks to the following
 * SEGn files whose signal matches an RMS template, and updateFolder then keeps walking later
 * segments through the shared last_imgfname_ cursor.
 */
package org.obtetec.ecg.analysis;

import com.ccsi.ecg.diagnosis.caliper.qrs.QRSMxCaliper;
import com.ccsi.ecg.diagnosis.caliper.qrs.TWaveMxCaliper;
import com.ccsi.ecg.exceptions.ECGDataNotAvailableException;
import com.ccsi.ecg.io.exceptions.InvalidECGFormatException;
import com.ccsi.ecg.util.ECGUtil;
import com.ccsi.ecg.util.IEcgMatchInfo;
import com.ccsi.math.MathFunctions;
import com.ccsi.measurements.IQrstFeature;
import com.ccsi.measurements.IQrstFeatureList;
import com.ccsi.measurements.QrstFeature;
import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLLoader;
import com.ccsi.xml.io.XMLWriter;
import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.io.FileUtil;
import com.imedicalsolutions.math.Algorithms;
import com.imedicalsolutions.util.Formatter;
import com.imedicalsolutions.util.TextUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.obtetec.ecg.cache.SAECGImageCache;
import org.obtetec.mimic3.MIMICLeadIDConstants;

public class OnsetOffsetAdjImage {
	/**
	 * Property keys read from the configuration; the two archive paths are joined to the case
	 * folder name by plain string concatenation, so they must end with a separator.
	 */
	public static final String SAECG_ARCHIVE_PROPERTY    = "tmc.n3c.mimic.saecg.review.archive.path";
	public static final String SAECG_NOARCHIVE_PROPERTY  = "tmc.n3c.mimic.saecg.review.archive.suppress";
	public static final String ECG_ARCHIVE_PROPERTY      = "tmc.n3c.mimic.ecg.review.archive.path";
    /**
     * Parsed into MATCH_THRESHOLD: a segment counts as the same signal only when the alignment
     * match level is below it.
     */
    public static final String MATCH_MIN_PROPERTY        = "tmc.n3c.mimic.saecg.review.match.min";
    /**
     * Parsed into MATCH_OFFSET, in milliseconds; matchedECG converts it to samples and uses it as
     * the allowed slack of the alignment offset.
     */
    public static final String MATCH_DELTA_PROPERTY      = "tmc.n3c.mimic.saecg.review.match.delta";

    public final int[] X_BOUNDS       = {0,500};
    public final int[] Y_BOUNDS       = {0,800};
    public final int[] QRS_X_BOUNDS   = {0,500};
    public final int[] QRS_Y_BOUNDS   = {0,100};
    public final int[] PT_X_BOUNDS    = {0,500};
    /**
     * Rows 0 to 199 are the only rows getMarkers starts a marker search in.
     */
    public final int[] PT_Y_BOUNDS    = {100,200};
    /**
     * Pixel columns are taken to be samples at this rate; executeUpdate rescales a column to the
     * ECG's own rate, e.g. column 250 on a 1000 Hz recording becomes 250*1000/500 = 500.
     */
    public final int SAMPLERATE       = 500;
    public final int RESOLUTION       = 1;
    public final int N_SECONDS        = 1;
    /**
     * Codes stored in the pixel matrix; they also form the "1." and "2." prefixes of the marker
     * strings.
     */
    public final int BLUE_MARK        = 1;
    public final int GREEN_MARK       = 2;
    
	protected BufferedImage saecg_image_;
	protected int[][] imap_ = null;
    protected boolean propagate_ = false;
	
	/**
	 * Used as a raw prefix for every file name, so it must end with a separator.
	 */
	protected String imgpath_ = null;
	protected String imgfname_ = null;
	/**
	 * Cursor for updateFolder: executeUpdate sets it only when propagating, and it holds a
	 * segment's base name plus ".png".
	 */
	protected String last_imgfname_ = null;
	/**
	 * When true, no PNG is moved to the archive and no image is regenerated; the constructor sets
	 * it from the properties.
	 */
	protected boolean suppress_img_ = true;
    /**
     * Defaults only; the constructor always replaces both values from the properties.
     */
    protected int MATCH_THRESHOLD = 25;
    protected int MATCH_OFFSET = 20;	
    
    /**
     * The image path and file name are concatenated directly, so imgpath needs its trailing
     * separator.
     */
    public OnsetOffsetAdjImage(String imgpath, String imgfilename, boolean propagate, Properties properties) throws IOException {
    	this(ImageIO.read(new File(imgpath+imgfilename)), imgpath, imgfilename, propagate, properties);
    }
    
    public OnsetOffsetAdjImage(BufferedImage img, String imgpath, String imgfilename, boolean propagate, Properties properties) {
    	super();
    	
    	saecg_image_ = img;
    	imgpath_ = imgpath;
    	imgfname_ = imgfilename;
    	propagate_ = propagate;
        // Both match properties must be present and numeric, or Integer.parseInt throws and the
        // object is not built.
        MATCH_THRESHOLD = Integer.parseInt(properties.getProperty(MATCH_MIN_PROPERTY));
        MATCH_OFFSET = Integer.parseInt(properties.getProperty(MATCH_DELTA_PROPERTY));
        
        // Image archiving is suppressed only when the property is exactly "1"; a missing key or
        // any other value leaves it on.
        suppress_img_ = (properties.getProperty(SAECG_NOARCHIVE_PROPERTY) != null && properties.getProperty(SAECG_NOARCHIVE_PROPERTY).equals("1"));
    }
	
	public BufferedImage getImage() {
		return saecg_image_;
	}
	
	public int getWidth() {
		return saecg_image_.getWidth();
	}
	
	public int getHeight() {
		return saecg_image_.getHeight();
	}
	
	protected boolean isColorBlack(int c) { 
		return isColorMatch(c,0,0,0);
	}
	
	protected boolean isColorBlue(int c) { 
		return isColorMatch(c,0,0,255);
	}

	/**
	 * Looser test than isColorBlue: red and green below 10 and blue above 128.
	 */
	protected boolean isColorBlueish(int c) { 
		int red = (c & 0x00ff0000) >> 16;
		int green = (c & 0x0000ff00) >> 8;
		int blue = c & 0x000000ff;
		
		if(red < 10 && green < 10 && blue > 128)
			return true;
		else
			return false;
	}

	protected boolean isColorGreen(int c) { 
		return isColorMatch(c,0,255,0);
	}

	protected boolean isColorGreenish(int c) { 
		int red = (c & 0x00ff0000) >> 16;
		int green = (c & 0x0000ff00) >> 8;
		int blue = c & 0x000000ff;
		
		if(red < 10 && green > 128 && blue < 10)
			return true;
		else
			return false;
	}
	
	/**
	 * Only the low 24 bits are compared, so the alpha byte of a getRGB value never matters;
	 * 0xFF0000FF matches (0,0,255).
	 */
	protected boolean isColorMatch(int c, int r, int g, int b) {
		int red = (c & 0x00ff0000) >> 16;
		int green = (c & 0x0000ff00) >> 8;
		int blue = c & 0x000000ff;
		
		if(red == r && green == g && blue == b)
			return true;
		else
			return false;
	}

	/**
	 * Classifies every pixel into BLUE_MARK, GREEN_MARK or 0, using exact pure colours only, so
	 * shaded or anti-aliased pixels count as background. The matrix is indexed [row][column], the
	 * reverse of getRGB's (x, y) order.
	 */
	protected int[][] getImageMatrix() {
		int width = getWidth();
		int height = getHeight();
		
		int[][] result = new int[height][width];
		int colorv;
		
		System.out.println("w "+width+" h "+height);
		for(int r=0; r<height; r++) 
			for(int c=0; c<width; c++) {
				colorv = getImage().getRGB(c,r);
				if(isColorBlue(colorv)) 
					result[r][c] = BLUE_MARK;
				else if(isColorGreen(colorv)) 
					result[r][c] = GREEN_MARK;
				else
					result[r][c] = 0;
			}
		
		return result;
	}

	public void save(String imgfname) throws IOException {
		File outputfile = new File(imgfname);
		ImageIO.write(saecg_image_, "png", outputfile);
	}
	
	/**
	 * Returns markers as "colour.column" strings, e.g. "1.120" for a blue line at x = 120. Every
	 * starting row inside a longer run also gives 10 matching pixels, so the contains check keeps
	 * one entry per colour and column. A column can still appear twice if it holds both a blue and
	 * a green run. The order is that of the first qualifying start, row by row and then left to
	 * right.
	 */
	public List<String> getMarkers() {
		int width = getWidth();
		int n_marks;

		int[][] imgmatrix = getImageMatrix();
		List<String> markers = new ArrayList<String>();
		// a marker is a vertical run of 10 pixels of the same mark colour
		for(int r=0; r<PT_Y_BOUNDS[1]; r++) 
			for(int c=0; c<width; c++) {
				if(imgmatrix[r][c] == BLUE_MARK) {
					n_marks = 0;
					for(int r1=0; r1<10 && imgmatrix[r+r1][c]==BLUE_MARK; r1++)
						n_marks++;
					
					if(n_marks == 10 && !markers.contains("1."+c)) {
						System.out.println("Found annotation mark at "+c);
						markers.add("1."+c);
					}
				}
				else if(imgmatrix[r][c] == GREEN_MARK) {
					n_marks = 0;
					for(int r1=0; r1<10 && imgmatrix[r+r1][c]==GREEN_MARK; r1++)
						n_marks++;
					
					if(n_marks == 10 && !markers.contains("2."+c)) {
						System.out.println("Found annotation mark at "+c);
						markers.add("2."+c);
					}
				}
			}
					
		
		System.out.println("Found markers at "+markers);
		return markers;
	}
	
	public void updateFolder(String lognotes, Properties properties) throws IllegalArgumentException, Exception, IOException, ECGDataNotAvailableException, InvalidECGFormatException {
		// The image given to the constructor is always handled first; the walk below runs only if
		// that update set last_imgfname_ while propagating.
		this.executeUpdate(lognotes, properties);
    	
        // This walks SEG(n+1), SEG(n+2) and so on after the last segment handled. A segment's
        // image is reloaded and its marks applied when its PNG is more than 30 minutes newer than
        // the XML, or older than it. Other segments just move the cursor on. The loop stops on a
        // missing XML or a segment id that is not a number.
        while(last_imgfname_ != null) {
            String segment_rootid = "";
            // The id is the name up to its first dot, and the root keeps its trailing underscore,
            // e.g. "case_12_SEG4.xml.gz.png" gives root "case_12_" and id "4", so the next name is
            // "case_12_SEG5".
            String segmentid = last_imgfname_.substring(0, last_imgfname_.indexOf("."));
            if(segmentid.indexOf("_") > 0) {
                segment_rootid = segmentid.substring(0, segmentid.lastIndexOf("_")+1);
                segmentid = TextUtil.replaceString(segmentid.substring(segmentid.lastIndexOf("_") + 1), "SEG", "");
            }
            if(!TextUtil.isNumber(segmentid)) {
            	System.out.println("*** segmentid is not a number - exit");
            	break;
            }
            
            int fid = Integer.parseInt(segmentid);
            System.out.println("last segment ID matched "+fid);
            fid++;
            String nextfname = segment_rootid+"SEG"+fid;
            File xf = new File(imgpath_+nextfname+".xml");
            File pf = new File(imgpath_+nextfname+".png");
            System.out.println("...test next file "+imgpath_+nextfname+".xml ? "+xf.exists());
            // Three XML name forms are tried in turn; if none exists the method returns, which
            // ends the whole walk.
            if(!xf.exists()) {
                xf = new File(imgpath_+nextfname+".xml.xml.gz");
            	if(!xf.exists()) {
	                xf = new File(imgpath_+nextfname+".xml.gz");
	            	if(!xf.exists()) {
		            	return;
	            	}
            	}
            }
            
    		// lastModified yields 0 for a missing file, so the difference is only meaningful when
    		// both files exist, which the next test checks.
    		long tdiff = (pf.lastModified() - xf.lastModified()) / 1000;
    		System.out.println("...PNG diff "+tdiff+" seconds");
    		
            if(xf.exists() && pf.exists() && (tdiff < 0 || tdiff > 30*60)) {
            	System.out.println("update next change on "+nextfname);

            	// execute update on next change
            	imgfname_ = nextfname+".png";
            	// executeUpdate reads saecg_image_ and imgfname_, so both must be swapped to the
            	// next segment before it is called.
            	saecg_image_ = ImageIO.read(new File(imgpath_+imgfname_));
            	executeUpdate(lognotes, properties);
            }
            
            // This runs after any nested executeUpdate and overwrites the cursor it may have set,
            // so each pass advances exactly one segment.
            last_imgfname_ = nextfname+".png";
        }
	}
	
	public void executeUpdate(String lognotes, Properties properties) throws IllegalArgumentException, Exception, IOException, ECGDataNotAvailableException, InvalidECGFormatException {
		// With no markers nothing is loaded or written, and last_imgfname_ stays as it was.
		List<String> markers = getMarkers();
		if(markers == null || markers.size() == 0) {
			System.out.println("No markers found for "+imgpath_+imgfname_);
        	return;
		}
		
		String saecg_archive_path = properties.getProperty(SAECG_ARCHIVE_PROPERTY);
		String ecg_archive_path = properties.getProperty(ECG_ARCHIVE_PROPERTY);
        
        List<String> pcomp = TextUtil.parseString(imgpath_, File.separator);
        // The case name is the last component of imgpath_ split on the separator; it names the
        // per-case folders in both archives.
        String caseid = pcomp.get(pcomp.size()-1);
        
		// The gzip XML name is tried first, and the plain .xml name is the fallback when it does
		// not exist. In both, a doubled ".xml.xml" from images named "x.xml.png" is collapsed.
		String xmlfilename = TextUtil.replaceString(imgfname_, ".png", ".xml.gz");
		if(xmlfilename.indexOf(".xml.xml") > 0)
			xmlfilename = TextUtil.replaceString(xmlfilename, ".xml.xml", ".xml");
        File f = new File(imgpath_+xmlfilename);
        if(!f.exists()) {
        	xmlfilename = TextUtil.replaceString(TextUtil.replaceString(imgfname_, ".png", ".xml"), ".xml.xml", ".xml");
        }
        
        // Per-case archive folder for moved PNGs, created on demand.
        f = new File(saecg_archive_path+caseid+File.separator);
        if(!f.exists())
            f.mkdirs();
        // -- Create case ECG folder in archive
        f = new File(ecg_archive_path+caseid+File.separator);
        if(!f.exists())
            f.mkdirs();
        
		System.out.println("Load XML "+xmlfilename+" update with markers "+markers);
		XMLLoader xmlloader = new XMLLoader();
		ECG refecg = null;
		// A ".xml.gz" name is first read through gzip; if that fails, the same file is read again
		// as plain XML.
		if (xmlfilename.toUpperCase().endsWith(".XML.GZ")) {
			try {
				refecg = new ECG(xmlloader.load(new GZIPInputStream(new FileInputStream(imgpath_+xmlfilename)), xmlfilename));
			} catch (Exception err) {
				refecg = new ECG(xmlloader.load(imgpath_+xmlfilename, false));
			}
		} else if (xmlfilename.toUpperCase().endsWith(".XML")) {
			refecg = new ECG(xmlloader.load(imgpath_+xmlfilename, false));
		}
		
		// -- attach new measurements
		// - list of leads to cache
		List<String> stdecg_ids = new ArrayList<String>();
		stdecg_ids.addAll(Arrays.asList(MIMICLeadIDConstants.LEAD_ECG_LABELS));
		List<String> ecg_ids = new ArrayList<String>();
		for(String lid : refecg.getLeadIDs()) {
			if(stdecg_ids.contains(lid))
				ecg_ids.add(lid);
		}
		
        int samplerate = refecg.getLead(ecg_ids.get(0)).getSampleRate();
        int resolution = refecg.getLead(ecg_ids.get(0)).getResolution();
        int DELTA20 = MathFunctions.msToSamples(20, samplerate);
        int DELTA60 = MathFunctions.msToSamples(60, samplerate);
        // leadmmx is the first lead's album measurement list; global landmarks are read from and
        // added to it, and it is later passed to the calipers and to matchedECG.
        IQrstFeatureList leadmmx = refecg.getLead(ecg_ids.get(0)).getAlbum().getMeasurements();
        leadmmx.list();
        // The fiducial splits marks in time: a mark before it is an onset, a mark at or after it
        // is an offset. Without it the update stops here, before anything is written.
        IQrstFeature feat = leadmmx.get("GLOBAL FIDUCIAL");
        if(feat == null) {
        	throw new IllegalArgumentException("OnsetOffsetAdjImage::executeUpdate - null fiducial");
        }
        int fiducial = feat.intValue();
        
        Map<String,Integer> landmarks = new HashMap<String,Integer>();
		feat = leadmmx.get("GLOBAL QRSONSET");
		if(feat != null)
			landmarks.put("GLOBAL QRSONSET", feat.intValue());
		feat = leadmmx.get("GLOBAL QRSOFFSET");
		if(feat != null)
			landmarks.put("GLOBAL QRSOFFSET", feat.intValue());
		feat = leadmmx.get("GLOBAL TOFFSET");
		if(feat != null)
			landmarks.put("GLOBAL TOFFSET", feat.intValue());

        IQrstFeature auxfeat;
        System.out.println("...getWidth() = "+this.getWidth());
		// Blue marks get a full pass before green marks, so the green rules below can consult the
		// QRS landmarks, P offset and T onset added here. A blue mark before the fiducial becomes
		// the QRS onset plus a P offset 20 ms earlier; otherwise it becomes the QRS offset plus a
		// T onset 60 ms later. With fiducial 300 and a mark at sample 200, QRSONSET is 200 and
		// POFFSET is 200 minus DELTA20.
		for(String m : markers) {
			if(m.startsWith("1.")) {
				int locidx = Integer.parseInt(m.substring(m.indexOf(".")+1))*samplerate/SAMPLERATE;
				if(locidx < fiducial) {
					feat = new QrstFeature("OnsetOffsetAdjImage", "GLOBAL QRSONSET", locidx);
					feat.setUnits("samples");
					auxfeat = new QrstFeature("OnsetOffsetAdjImage", "GLOBAL POFFSET", locidx-DELTA20);
					auxfeat.setUnits("samples");
				} else {
					feat = new QrstFeature("OnsetOffsetAdjImage", "GLOBAL QRSOFFSET", locidx);
					feat.setUnits("samples");
					auxfeat = new QrstFeature("OnsetOffsetAdjImage", "GLOBAL TONSET", locidx + DELTA60);
					auxfeat.setUnits("samples");
				}
				// Each new feature goes into the global list and into every kept lead's album and
				// first portrait.
				leadmmx.add(feat);
				if(auxfeat != null) {
					leadmmx.add(auxfeat);
				}
								
				for(String lid : ecg_ids) {
					refecg.getLead(lid).getAlbum().addMeasurement(feat);
					refecg.getLead(lid).getAlbum().firstPortrait().addMeasurement(feat);
					if(auxfeat != null) {
						refecg.getLead(lid).getAlbum().addMeasurement(auxfeat);
						refecg.getLead(lid).getAlbum().firstPortrait().addMeasurement(auxfeat);
					}
				}
			}
		}
		
		// Green marks set the P onset before the fiducial and the T offset after it, then repair
		// the neighbouring landmark so it stays on the correct side. For example, with QRS onset
		// 250, DELTA20 of 10 and no P offset, a green mark at 245 gives 240, which lies before
		// 245, so the P offset becomes 250 instead.
		for(String m : markers) {
			auxfeat = null;
			if(m.startsWith("2.")) {
				int locidx = Integer.parseInt(m.substring(m.indexOf(".")+1))*samplerate/SAMPLERATE;
				if(locidx < fiducial) {
					feat = new QrstFeature("OnsetOffsetAdjImage", "GLOBAL PONSET", locidx);
					feat.setUnits("samples");
					
					if(leadmmx.get("GLOBAL POFFSET") == null && leadmmx.get("GLOBAL QRSONSET") != null) {
						int auxidx = (leadmmx.get("GLOBAL QRSONSET").intValue()-DELTA20);
						if(auxidx < locidx) 
							auxidx = leadmmx.get("GLOBAL QRSONSET").intValue();
						
						auxfeat = new QrstFeature("OnsetOffsetAdjImage", "GLOBAL POFFSET", auxidx);
						auxfeat.setUnits("samples");
					} else if(leadmmx.get("GLOBAL POFFSET") != null && leadmmx.get("GLOBAL POFFSET").intValue() < locidx) {
						int auxidx = 0;
						if(leadmmx.get("GLOBAL QRSONSET") != null)
							auxidx = leadmmx.get("GLOBAL QRSONSET").intValue();
						else
							auxidx = locidx+DELTA20;
							
		                auxfeat = new QrstFeature("OnsetOffsetAdjImage", "GLOBAL POFFSET", auxidx);
		                auxfeat.setUnits("samples");
					}
				} else {
					feat = new QrstFeature("OnsetOffsetAdjImage", "GLOBAL TOFFSET", locidx);
					feat.setUnits("samples");
					
					// Mirror of the P rule: a missing T onset defaults to QRS offset plus 60 ms,
					// clamped to the QRS offset when that would pass the new T offset.
					if(leadmmx.get("GLOBAL TONSET") == null && leadmmx.get("GLOBAL QRSOFFSET") != null) {
						int auxidx = (leadmmx.get("GLOBAL QRSOFFSET").intValue()+DELTA60);
						if(auxidx > locidx) 
							auxidx = leadmmx.get("GLOBAL QRSOFFSET").intValue();
						
						auxfeat = new QrstFeature("OnsetOffsetAdjImage", "GLOBAL TONSET", auxidx);
						auxfeat.setUnits("samples");
					} else if(leadmmx.get("GLOBAL TONSET") != null && leadmmx.get("GLOBAL TONSET").intValue() > locidx) {
						int auxidx = 0;
						if(leadmmx.get("GLOBAL QRSOFFSET") != null)
							auxidx =  leadmmx.get("GLOBAL QRSOFFSET").intValue();
						else
							auxidx = locidx-DELTA60;
							
		                auxfeat = new QrstFeature("OnsetOffsetAdjImage", "GLOBAL TONSET", auxidx);
		                auxfeat.setUnits("samples");
					}
				}
				leadmmx.add(feat);
				if(auxfeat != null) {
					leadmmx.add(auxfeat);
				}
								
				for(String lid : ecg_ids) {
					refecg.getLead(lid).getAlbum().addMeasurement(feat);
					refecg.getLead(lid).getAlbum().firstPortrait().addMeasurement(feat);
					if(auxfeat != null) {
						refecg.getLead(lid).getAlbum().addMeasurement(auxfeat);
						refecg.getLead(lid).getAlbum().firstPortrait().addMeasurement(auxfeat);
					}
				}
			}
		}
		
		// Both calipers use the rate and resolution of the first kept lead.
		QRSMxCaliper mxcaliper = new QRSMxCaliper();
		mxcaliper.setSamplerate(samplerate);
		mxcaliper.setResolution(resolution);
		TWaveMxCaliper tmxcaliper = new TWaveMxCaliper();
		tmxcaliper.setSamplerate(samplerate);
		tmxcaliper.setResolution(resolution);
		
		// -- compute metrics for each leads
		int mean_rr = leadmmx.get("MEAN RR").intValue();
		int qrs_onset = leadmmx.get("GLOBAL QRSONSET").intValue();
		int t_offset = leadmmx.get("GLOBAL TOFFSET").intValue();
		
		// Reference template over the QRS onset to T offset span: per sample, the sum of squares
		// across all kept leads except VCGMAG, rooted further down. Two leads with values 3 and 4
		// give sqrt(9+16) = 5.
		int[] reftemplate = new int[t_offset-qrs_onset];
		IQrstFeatureList mmx;
		for(String lid : ecg_ids) {
			// Caliper results go only to each lead's first portrait, computed against the global
			// landmarks in leadmmx.
			mmx = mxcaliper.execute(refecg.getLead(lid).getAlbum().firstPortrait(), lid, leadmmx);
			if(mmx != null) {
				for(String mxid : mmx.getIDs())
					refecg.getLead(lid).getAlbum().firstPortrait().addMeasurement(mmx.get(mxid));
			}
			
			mmx = tmxcaliper.execute(refecg.getLead(lid).getAlbum().firstPortrait(), lid, leadmmx);
			if(mmx != null) {
				for(String mxid : mmx.getIDs())
					refecg.getLead(lid).getAlbum().firstPortrait().addMeasurement(mmx.get(mxid));
			}

			if(!lid.equals("VCGMAG")) {
				// -- template of root mean square sum
				int[] signal = refecg.getLead(lid).getAlbum().firstPortrait().getSignalData();
				for(int i=qrs_onset; i<t_offset; i++)
					reftemplate[i-qrs_onset] += signal[i] * signal[i];
			}
		}
		
		// The interval features come from the final landmarks, sample differences converted to ms.
		// P onset and P offset fall back to -1 when absent.
		int p_onset = -1;
		if(leadmmx.get("GLOBAL PONSET") != null) {
			p_onset = leadmmx.get("GLOBAL PONSET").intValue();
			feat = new QrstFeature("OnsetOffsetAdjImage", "GLOBAL PR INT", ECGUtil.sample2MS(qrs_onset-p_onset, samplerate));
			feat.setUnits("ms");
			leadmmx.add(feat);
		}

		int p_offset = -1;
		if(leadmmx.get("GLOBAL POFFSET") != null) {
			p_offset = leadmmx.get("GLOBAL POFFSET").intValue();
			feat = new QrstFeature("OnsetOffsetAdjImage", "GLOBAL P DUR", ECGUtil.sample2MS(p_offset-p_onset, samplerate));
			feat.setUnits("ms");
			leadmmx.add(feat);
		}

		int qrs_offset = -1;
		if(leadmmx.get("GLOBAL QRSOFFSET") != null) {
			qrs_offset = leadmmx.get("GLOBAL QRSOFFSET").intValue();
			feat = new QrstFeature("OnsetOffsetAdjImage", "GLOBAL QRS DUR", ECGUtil.sample2MS(qrs_offset-qrs_onset, samplerate));
			feat.setUnits("ms");
			leadmmx.add(feat);
		}
		
		int qt_interval = t_offset-qrs_onset;
		int qt_interval_ms = ECGUtil.sample2MS(qt_interval, samplerate);
		feat = new QrstFeature("OnsetOffsetAdjImage", "GLOBAL QT", qt_interval_ms);
		feat.setUnits("ms");
		leadmmx.add(feat);
		
		// qtcF takes the QT span and mean RR in samples; its result is converted to ms like the
		// others.
		int qtc = Algorithms.qtcF(qt_interval, mean_rr, samplerate);
		int qtc_ms = ECGUtil.sample2MS(qtc, samplerate);
		feat = new QrstFeature("OnsetOffsetAdjImage", "GLOBAL QTc", qtc_ms);
		feat.setUnits("ms");
		leadmmx.add(feat);
		
		for(int i=0; i<reftemplate.length; i++)
			reftemplate[i] = (int)Math.sqrt(reftemplate[i]);
		
		// One timestamp serves as the log key for this file and for every propagated segment, so
		// all edits from one run share it.
		Date today = new Date();
		if(lognotes != null) {
			refecg.setMetaData("MIMIC.Log."+Formatter.formatDate("yyyy-MM-dd HH:mm:ss", today), lognotes.trim());
		}
		
		// -- copy original file before overwrite
		FileUtil.copyFile(imgpath_+xmlfilename, ecg_archive_path+caseid+File.separator+xmlfilename);
		XMLWriter out = new XMLWriter();

		// The output is compressed exactly when the chosen name ends in ".xml.gz", matching how it
		// was read.
		if (xmlfilename.toUpperCase().endsWith(".XML.GZ")) {
			System.out.println("+++ saving refecg with compression to "+xmlfilename);
			out.print(refecg, new PrintWriter(new GZIPOutputStream(new FileOutputStream(new File(imgpath_+xmlfilename)))));
		} else {
			System.out.println("+++ saving refecg to "+xmlfilename);
			out.print(refecg, imgpath_+xmlfilename);
		}
		
		if(!suppress_img_) {
			// move png to case folder
			try {
				// The old PNG is moved to the archive and a new image is produced from the updated
				// ECG; VCGMAG is added to the lead list for the cache. Any failure here is only
				// printed, so the XML update already written stands.
				FileUtil.moveFile(imgpath_+imgfname_,saecg_archive_path+caseid+File.separator+imgfname_);

				// -- initialize SAECG engine
				SAECGImageCache ecgcache = new SAECGImageCache();
				if(!ecg_ids.contains("VCGMAG"))
					ecg_ids.add("VCGMAG");
				
				System.out.println("...cache ECG ["+imgpath_+xmlfilename+" ? "+(refecg==null));
				ecgcache.cacheECG(imgpath_+xmlfilename, refecg, ecg_ids, properties);
			}
			catch(Exception cerr) {
				cerr.printStackTrace();
			}
		}
		
		// if matched update matched
		// check other parts of the ECG using the same case_nnnn/segment naming *SEGn.xml.gz
        System.out.println("propagate? "+propagate_);
		if(propagate_) {
	        // Segment naming mirrors updateFolder: e.g. "case_7_SEG3.xml.gz" gives root "case_7_"
	        // and id 3, and the next name is "case_7_SEG4.xml.gz". The id must be numeric or
	        // parseInt throws. The next name keeps the current file's compression suffix.
	        String segmentfn = xmlfilename.substring(0, xmlfilename.indexOf("."));
	        String segment_rootid = "";
	        String segmentid = segmentfn;
	        if(segmentfn.lastIndexOf("_") > 0) {
	            segment_rootid = segmentfn.substring(0, segmentid.lastIndexOf("_")+1);
	            segmentid = TextUtil.replaceString(segmentfn.substring(segmentid.lastIndexOf("_") + 1), "SEG", "");
	        }
	        
	        int fid = Integer.parseInt(segmentid);
	        System.out.println("fid "+fid);
	        fid++;
	        String nextsegmentid = ""+fid;
	        String nextfname = null;
	        String pngfname = null;
	        last_imgfname_ = nextfname+".png";
	        if(xmlfilename.toUpperCase().endsWith(".XML.GZ"))
	        	nextfname = segment_rootid+"SEG"+nextsegmentid+".xml.gz";
	        else
	        	nextfname = segment_rootid+"SEG"+nextsegmentid+".xml";
	        
	    	f = new File(imgpath_+nextfname);
	    	System.out.println("...propagate - next filename = "+imgpath_+nextfname);
	    	ECG ecg = null;
	    	// The walk continues through consecutive segment numbers until a file is missing; a
	    	// segment that does not match is skipped, but the walk goes on past it.
	    	while(f.exists()) {
	        	System.out.println("Update next file "+nextfname);
	            if(nextfname.toUpperCase().endsWith(".XML.GZ"))
					try {
						ecg = new ECG(xmlloader.load(new GZIPInputStream(new FileInputStream(imgpath_+nextfname)), nextfname));
					} catch (Exception ferr) {
						ecg = new ECG(xmlloader.load(imgpath_+nextfname, false));
					}
	            else if (xmlfilename.toUpperCase().endsWith(".XML"))
	                ecg = new ECG(xmlloader.load(imgpath_+nextfname, false));
	            
	            // A segment is updated only when its first kept lead has the same sample rate and
	            // its signal aligns with the reference template.
	            if(ecg.getLead(ecg_ids.get(0)).getSampleRate() == samplerate && this.matchedECG(ecg, samplerate, resolution, reftemplate, ecg_ids, leadmmx)) {
	            	System.out.println("ECG signal is the same - update "+nextfname);
	            	// The cursor keeps the full XML name plus ".png", e.g.
	            	// "case_7_SEG4.xml.gz.png"; updateFolder cuts at the first dot, so it still
	            	// reads SEG4.
	            	last_imgfname_ = nextfname+".png";
					// Every GLOBAL-prefixed feature of the reference is copied to each lead, then
					// both calipers rerun on this segment's signal using the reference landmarks.
					for(String lid : ecg_ids) {
						for(String mxid : leadmmx.getIDs())
							if(mxid.startsWith("GLOBAL ")) {
								ecg.getLead(lid).getAlbum().addMeasurement(leadmmx.get(mxid));
								ecg.getLead(lid).getAlbum().firstPortrait().addMeasurement(leadmmx.get(mxid));
							}
						
						mmx = mxcaliper.execute(ecg.getLead(lid).getAlbum().firstPortrait(), lid, leadmmx);
						if(mmx != null) {
							for(String mxid : mmx.getIDs())
								ecg.getLead(lid).getAlbum().firstPortrait().addMeasurement(mmx.get(mxid));
						}
						
						mmx = tmxcaliper.execute(ecg.getLead(lid).getAlbum().firstPortrait(), lid, leadmmx);
						if(mmx != null) {
							for(String mxid : mmx.getIDs())
								ecg.getLead(lid).getAlbum().firstPortrait().addMeasurement(mmx.get(mxid));
						}
					}
					
					if(lognotes != null) {
						ecg.setMetaData("MIMIC.Log."+Formatter.formatDate("yyyy-MM-dd HH:mm:ss", today), lognotes.trim()+"; propagated from edited file "+xmlfilename);
					}
					
					// -- copy original file before overwrite
					FileUtil.copyFile(imgpath_+nextfname, ecg_archive_path+caseid+File.separator+nextfname);
		            if(nextfname.toUpperCase().endsWith(".XML.GZ"))
		            	out.print(ecg, new PrintWriter(new GZIPOutputStream(new FileOutputStream(new File(imgpath_+nextfname)))));
		            else
		            	out.print(ecg, imgpath_+nextfname);
		            
		            if(!suppress_img_) {
			            try {
							// The old image is looked up first as "SEGn.xml.png", then as
							// "SEGn.png", and moved to the archive; the regenerated one is always
							// named "SEGn.png".
							pngfname = segment_rootid+"SEG"+nextsegmentid+".xml.png";
			            	f = new File(imgpath_+pngfname);
			            	if(!f.exists())
			            		pngfname = segment_rootid+"SEG"+nextsegmentid+".png";
			            	
			            	System.out.println("Saving old PNG to "+saecg_archive_path+caseid+File.separator+pngfname);
			        		FileUtil.moveFile(imgpath_+pngfname,saecg_archive_path+caseid+File.separator+pngfname);

			        		SAECGImageCache ecgcache = new SAECGImageCache();
			    			ecgcache.setECG(ecg);
			    			if(!ecg_ids.contains("VCGMAG"))
			    				ecg_ids.add("VCGMAG");
			        		
			    			pngfname = segment_rootid+"SEG"+nextsegmentid+".png";
							ecgcache.cacheECG(imgpath_+pngfname, ecg, ecg_ids, properties);
			        	}
			        	catch(Exception cerr) {
			        		cerr.printStackTrace();
			        	}
		            }
	            } else
	            	System.out.println("*** Check - ECG segment "+nextfname+" is not the same as reference or different sampling rates "+xmlfilename);
	            
	            // The segment number advances whether or not this segment matched.
	            fid++;
	            nextsegmentid = ""+fid;
	            System.out.println("checking for next file - segmentid "+nextsegmentid);
				if(xmlfilename.toUpperCase().endsWith(".XML.GZ"))
		        	nextfname = segment_rootid+"SEG"+nextsegmentid+".xml.gz";
				else
		        	nextfname = segment_rootid+"SEG"+nextsegmentid+".xml";
				System.out.println("...check next file "+nextfname);
	            f = new File(imgpath_+nextfname);
	    	}
	    	
		}
	}
	
	/**
	 * The test window runs from 100 ms before the QRS onset to 100 ms after the T offset, so it is
	 * 2*DELTA100 samples longer than the reference, and a perfectly aligned beat gives an offset
	 * of DELTA100. The segment matches when the match level is below MATCH_THRESHOLD and the
	 * offset is within MATCHDELTA of DELTA100; with DELTA100 of 50 and MATCHDELTA of 10, offsets
	 * 41 to 59 pass. Any exception while reading a lead, such as a window running past the signal,
	 * counts as no match.
	 */
	protected boolean matchedECG(ECG ecg, int samplerate, int resolution, int[] refsignal, List<String> ecg_ids, IQrstFeatureList leadmmx) throws IllegalArgumentException, ECGDataNotAvailableException {
        int DELTA100 = MathFunctions.msToSamples(100, samplerate);
        int MATCHDELTA = MathFunctions.msToSamples(MATCH_OFFSET, samplerate);
        
        int qrs_onset = leadmmx.get("GLOBAL QRSONSET").intValue();
        int t_offset = leadmmx.get("GLOBAL TOFFSET").intValue();
        
        int starti = qrs_onset-DELTA100;
        int stopi = t_offset+DELTA100;
        int[] signal, tstsignal = new int[stopi-starti];
        
        for(String lid : ecg_ids) {
        	if(!lid.equals("VCGMAG")) {
        		try {
        			System.out.println("...test lead "+lid);
		        	signal = ecg.getLead(lid).getAlbum().firstPortrait().getSignalData();
		        	for(int i=starti; i<stopi; i++)
		        		tstsignal[i-starti] += signal[i]*signal[i];
        		}
        		catch(Exception err) {
        			err.printStackTrace();
        			return false;
        		}
        	}
        }
        
        for(int i=0; i<tstsignal.length; i++)
        	tstsignal[i] = (int)Math.sqrt(tstsignal[i]);
        
        IEcgMatchInfo match = com.ccsi.math.Algorithms.AODAlignBeat(refsignal, tstsignal, 0);
        System.out.println("MIMIC3GlobalOnsetOffsetCaliper::getOnsetOffset - fragment search offset "+match.getMatchOffset()+" level "+match.getMatchLevel()
        					+" voffset "+match.getMatchVOffset());
        
        if(match.getMatchLevel() < MATCH_THRESHOLD && Math.abs(DELTA100-match.getMatchOffset()) < MATCHDELTA) {
        	return true;
        } else {
        	return false;
        }
	}
    
    /**
     * Arguments: configuration name, image folder with trailing separator, image file name, "1" to
     * propagate, and log notes. The exit call is reached only on success; on an exception the
     * trace is printed and main returns normally.
     */
    public static void main(String[] args) throws Exception {
    	try {
	    	ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
	        Properties properties = cfg_mgr.getProperties();
	        
	        String imgpath = args[1];
	        String imgfname = args[2];
	        boolean propagate = args[3].equals("1");
	        
	        String lognotes = args[4];
	    	OnsetOffsetAdjImage saecgimg = new OnsetOffsetAdjImage(imgpath, imgfname, propagate, properties);
    		saecgimg.updateFolder(lognotes, properties);
    		System.exit(0);
    	}
    	catch(Exception err) {
    		err.printStackTrace();
    	}
    }
}
