/*
 * Reads reviewer marks drawn on an arterial pressure waveform image and writes them back as ABP
 * landmark measurements into the segment's XML file. getMarkers scans the pixel matrix from
 * getImageMatrix for vertical pure-blue and pure-green strokes. executeUpdate turns a blue column
 * into the dicrotic notch, which also serves as systolic offset and diastolic onset, and green
 * columns into systolic onset or diastolic offset, then backs up and rewrites the XML and rebuilds
 * the thumbnail. With propagation on, it also compares the following numbered segments with a
 * template cut from the edited beat and copies the landmarks into those that match. updateFolder
 * then walks further segments through last_imgfname_, rerunning executeUpdate on images whose
 * timestamps differ enough from their XML.
 */
package org.obtetec.ecg.analysis;

import com.ccsi.ecg.exceptions.ECGDataNotAvailableException;
import com.ccsi.ecg.io.exceptions.InvalidECGFormatException;
import com.ccsi.ecg.util.IEcgMatchInfo;
import com.ccsi.math.Algorithms;
import com.ccsi.math.MathFunctions;
import com.ccsi.measurements.IQrstFeature;
import com.ccsi.measurements.IQrstFeatureList;
import com.ccsi.measurements.QrstFeature;
import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLLoader;
import com.ccsi.xml.io.XMLWriter;
import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.io.FileUtil;
import com.imedicalsolutions.util.Formatter;
import com.imedicalsolutions.util.TextUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.obtetec.ecg.cache.SAECGImageCache;

/**
 * This class supports adjusting ABP onset/offset of ECG segments by reading annotation markers on 
 * waveform images and updating ECG XML data with new sysonset/diaonset/notch values.
 * 
 */
public class ABPOnsetOffsetAdjImage
{
	
	/**
	 * Key of the directory where, per case, old SAABP images of propagated segments are moved.
	 */
	public static final String SAECG_ARCHIVE_PROPERTY = "tmc.n3c.mimic.saecg.review.archive.path";
	/**
	 * When this key is set to "1", propagated segments keep their old image and get no new
	 * thumbnail.
	 */
	public static final String SAECG_NOARCHIVE_PROPERTY = "tmc.n3c.mimic.saecg.review.archive.suppress";
	/**
	 * Key of the directory that receives a per-case copy of each XML file before it is
	 * overwritten.
	 */
	public static final String ECG_ARCHIVE_PROPERTY = "tmc.n3c.mimic.ecg.review.archive.path";
	/**
	 * Key of the integer level that a template match must stay below; the constructor parses it.
	 */
	public static final String MATCH_MIN_PROPERTY = "tmc.n3c.mimic.saecg.review.match.min";
	/**
	 * Key of the largest allowed alignment shift in milliseconds, converted to samples in
	 * matchedABP.
	 */
	public static final String MATCH_DELTA_PROPERTY = "tmc.n3c.mimic.saecg.review.match.delta";
	
    public final int[] X_BOUNDS = new int[] { 0, 500 };
    public final int[] Y_BOUNDS = new int[] { 0, 800 };
    
    public final int[] QRS_X_BOUNDS = new int[] { 0, 500 };
    public final int[] QRS_Y_BOUNDS = new int[] { 0, 100 };

    public final int[] PT_X_BOUNDS = new int[] { 0, 500 };
    /**
     * getMarkers starts its marker search only on rows below PT_Y_BOUNDS[1].
     */
    public final int[] PT_Y_BOUNDS = new int[] { 100, 200 };

	/**
	 * Marker columns are scaled to the lead rate as column * samplerate / SAMPLERATE; on a 250 Hz
	 * ABP lead, column 300 becomes sample 150.
	 */
	public final int SAMPLERATE = 500; // fixed image sample rate
	public final int RESOLUTION = 1;
	public final int N_SECONDS = 1;
	/**
	 * Codes written into the pixel matrix for exact blue and exact green pixels; 0 stands for any
	 * other color.
	 */
	public final int BLUE_MARK = 1;
	public final int GREEN_MARK = 2;

	
	protected BufferedImage saecg_image_ = null;
	protected int[][] imap_ = null;
	
	protected boolean propagate_ = false;
	protected String imgpath_ = null;
	protected String imgfname_ = null;
	/**
	 * Set by executeUpdate during propagation and read by updateFolder to choose the next segment;
	 * while it stays null, updateFolder does only the first update.
	 */
	protected String last_imgfname_ = null;
	protected boolean suppress_img_ = true;
	
    /**
     * These defaults are replaced in the constructor by the values of MATCH_MIN_PROPERTY and
     * MATCH_DELTA_PROPERTY.
     */
    protected int MATCH_THRESHOLD = 25;    
    protected int MATCH_OFFSET = 20; // 20 ms
	
	
	/**
	 * The image is read from imgpath + imgfilename, so imgpath must end with a separator; the same
	 * name later selects the XML file to edit.
	 */
	public ABPOnsetOffsetAdjImage(String imgpath, String imgfilename, boolean propagate, Properties properties) throws IOException
	{
		this(ImageIO.read(new File(imgpath + imgfilename)), imgpath, imgfilename, propagate, properties);		
	}
	
	public ABPOnsetOffsetAdjImage(BufferedImage img, String imgpath, String imgfilename, boolean propagate, Properties properties)
	{
		
		saecg_image_ = img;
		imgpath_ = imgpath;
		imgfname_ = imgfilename;
		propagate_ = propagate;
		// Both match properties must be present and numeric, since Integer.parseInt throws
		// NumberFormatException on null or non-numeric text.
		MATCH_THRESHOLD = Integer.parseInt(properties.getProperty(MATCH_MIN_PROPERTY));
	    MATCH_OFFSET = Integer.parseInt(properties.getProperty(MATCH_DELTA_PROPERTY));
		suppress_img_ = properties.getProperty(SAECG_NOARCHIVE_PROPERTY) != null && properties.getProperty(SAECG_NOARCHIVE_PROPERTY).equals("1");
		
	}
	
	public BufferedImage getImage()
	{
		return this.saecg_image_;
	}
	
	public int getWidth()
	{
		return this.saecg_image_.getWidth();
	}
	
	public int getHeight()
	{
		return this.saecg_image_.getHeight();
	}
	
	protected boolean isColorBlack(int c)
	{
		return this.isColorMatch(c, 0, 0, 0);
	}

	protected boolean isColorBlue(int c)
	{
		return this.isColorMatch(c, 0, 0, 255);
	}

	protected boolean isColorBlueish(int c)
	{
    	int red = (c & 0x00ff0000) >> 16;
    	int green = (c & 0x0000ff00) >> 8;
    	int blue = c & 0x000000ff;
		// Tolerant test: red and green below 10 and blue above 128, so (5, 3, 200) passes here
		// while isColorBlue rejects it.
		if(red < 10 && green < 10 && blue > 128) return true;
		return false;
	}
	
	protected boolean isColorGreen(int c)
	{
		return this.isColorMatch(c, 0, 255, 0);
	}

	protected boolean isColorGreenish(int c)
	{
    	int red = (c & 0x00ff0000) >> 16;
    	int green = (c & 0x0000ff00) >> 8;
    	int blue = c & 0x000000ff;
		// Same tolerance as isColorBlueish, with green as the strong channel.
		if(red < 10 && green > 128 && blue < 10) return true;
		return false;
	}
	
	protected boolean isColorMatch(int c, int r, int g, int b)
	{
    	// The alpha byte of the ARGB pixel is masked off; only the exact red, green and blue bytes
    	// decide the match.
    	int red = (c & 0x00ff0000) >> 16;
    	int green = (c & 0x0000ff00) >> 8;
    	int blue = c & 0x000000ff;
		if(red == r && green == g && blue == b) return true;
		return false;
	}
	
	/**
	 * Maps every pixel to BLUE_MARK, GREEN_MARK or 0, indexed [row][column].
	 */
	protected int[][] getImageMatrix()
	{
		int width = getWidth();
		int height = getHeight();
		
		// Rows come first so a marker can be followed straight down a column: result[r][c] holds
		// the pixel at x = c, y = r.
		int[][] result = new int[height][width];
		System.out.println("w " + width + " h " + height);
		for(int r = 0; r < height; r++)
		{
			for(int c = 0; c < width; c++) 
			{
				// getRGB takes x then y, so the column index goes first here.
				int colorv = this.getImage().getRGB(c, r);
				if(isColorBlue(colorv))
				{
					result[r][c] = BLUE_MARK;
				}
				else if(isColorGreen(colorv))
				{
					result[r][c] = GREEN_MARK;
				}
				else
				{
					result[r][c] = 0;
				}
			}
		}
		return result;
	}
	
	public void save(String imgfname) throws IOException
	{
		 File outputfile = new File(imgfname);
	     // Always written as PNG, whatever extension imgfname carries.
	     ImageIO.write(this.saecg_image_, "png", outputfile);		
	}
	
	/**
	 * Finds vertical blue ("1.x") and green ("2.x") marker lines, returned as color prefix plus column.
	 */
	public List<String> getMarkers()
	{
		int width = getWidth();
		int height = getHeight();

		int[][] imgmatrix = getImageMatrix();
		
		List<String> markers = new ArrayList<String>();
		// A column counts as a marker only when 10 same-color pixels run straight down from the
		// current row.
		int SEQ_REQUIRED = 10;
		// Start rows go up to PT_Y_BOUNDS[1] - 1, and the downward run reads up to 9 rows past the
		// start row.
		for(int r = 0; r < PT_Y_BOUNDS[1]; r++)
		{
			for(int c = 0; c < width; c++) 
			{
				if(imgmatrix[r][c] == BLUE_MARK)
				{
					int n_marks = 0;
					for(int r1 = 0; r1 < SEQ_REQUIRED && imgmatrix[r+r1][c] == BLUE_MARK; r1++) n_marks++;
					if(n_marks == SEQ_REQUIRED)
					{
						// A stroke longer than 10 pixels matches from many start rows; contains()
						// keeps one entry per color and column, so a blue and a green mark in the
						// same column are both kept.
						if(!markers.contains("1." + c))
						{
							System.out.println("Found annotation mark at " + c);
							markers.add("1." + c);
						}
					}
				}
				else if(imgmatrix[r][c] == GREEN_MARK)
				{
					int n_marks = 0;
					for(int r1 = 0; r1 < SEQ_REQUIRED && imgmatrix[r+r1][c] == GREEN_MARK; r1++) n_marks++;
					if(n_marks == SEQ_REQUIRED)
					{						
						if(!markers.contains("2." + c))
						{
							System.out.println("Found annotation mark at " + c);
							markers.add("2." + c);
						}
					}					
				}
			}
		}
		System.out.println("Found markers at " + markers);
		return markers;
	}

	
	/**
	 * Runs executeUpdate on the constructed image, then follows last_imgfname_ through the
	 * numbered segments after it, reprocessing an image when its timestamp differs enough from its
	 * XML; the walk ends when a name is not numeric or no XML file exists.
	 */
	public void updateFolder(String lognotes, Properties properties) throws IllegalArgumentException, Exception, IOException, ECGDataNotAvailableException, InvalidECGFormatException
	{
		executeUpdate(lognotes, properties);
		
		// propagated next file ...
		while(last_imgfname_ != null)
		{
			String segment_rootid = "";
			// Example: "CASE_SEG12.xml.gz.png" gives "CASE_SEG12", then root "CASE_" and id "12"
			// once SEG is removed, so the next name is "CASE_SEG13".
			String segmentid = last_imgfname_.substring(0, last_imgfname_.indexOf("."));
			if(segmentid.indexOf("_") > 0) 
			{
				segment_rootid = segmentid.substring(0, segmentid.lastIndexOf("_") + 1);
				segmentid = TextUtil.replaceString(segmentid.substring(segmentid.lastIndexOf("_") + 1), "SEG", "");
			}
			
			if(!TextUtil.isNumber(segmentid))
			{
				System.out.println("*** segmentid is not a number - exit");
				break;
			}
						
			int fid = Integer.parseInt(segmentid);
			System.out.println("last segment ID matched " + fid);
			fid++;
			String nextfname = segment_rootid + "SEG" + fid;
			// check and possibly update next segment
			
			File xf = new File(imgpath_ + nextfname + ".xml");
			File pf = new File(imgpath_ + nextfname + "-SAABP.png");
			System.out.println("...test next file " + imgpath_ + nextfname + ".xml ? " + xf.exists());
			// Three spellings of the XML file are tried in turn; when none exists the walk stops.
			if(!xf.exists()) 
			{
				xf = new File(imgpath_ + nextfname + ".xml.xml.gz");
				if(!xf.exists()) 
				{
					xf = new File(imgpath_ + nextfname + ".xml.gz");
					if(!xf.exists()) 
					{			
						break;
					}				
				}
			}
			// Seconds by which the image is newer than the XML; File.lastModified returns 0 for a
			// missing file, which is why the check below also tests existence.
			long tdiff = (pf.lastModified() - xf.lastModified()) / 1000;
			System.out.println("...PNG diff " + tdiff + " seconds");
			// The image is reprocessed when it is older than its XML or more than 1800 seconds
			// newer; otherwise it is skipped and the walk goes on.
			if(xf.exists() && pf.exists() && (tdiff < 0 || tdiff > 1800))
			{
				System.out.println("update next change on " + nextfname);
				// set the filename value and continue loop ...
				imgfname_ = nextfname + "-SAABP.png";
				// executeUpdate reads the image and file name from fields, so both are switched
				// first; whatever it leaves in last_imgfname_ is replaced just below, so each pass
				// advances one segment.
				saecg_image_ = ImageIO.read(new File(imgpath_ + imgfname_));
				executeUpdate(lognotes, properties);
			}

			// keep track of the last file
			last_imgfname_ = nextfname + ".png";
			
		}
	}
	
	/**
	 * Applies the image markers to the segment's ABP measurements, saves the XML and optionally
	 * propagates the changes to following segments with a matching ABP signal.
	 */
	public void executeUpdate(String lognotes, Properties properties) throws IllegalArgumentException, Exception, IOException, ECGDataNotAvailableException, InvalidECGFormatException
	{
		// Without any marker the segment is left as it is: no backup, no rewrite, no propagation.
		List<String> markers = this.getMarkers();
		if(markers == null || markers.size() == 0) 
		{
			System.out.println("No markers found for " +  imgpath_ + imgfname_);
			// no ABP marks ...
			return;
		}
		
		String saecg_archive_path = properties.getProperty(SAECG_ARCHIVE_PROPERTY);
		String ecg_archive_path = properties.getProperty(ECG_ARCHIVE_PROPERTY);
			
		// The last element of imgpath_ split on the separator names the case and its archive
		// subfolders.
		List<String> pcomp = TextUtil.parseString(this.imgpath_, File.separator);
		String caseid = pcomp.get(pcomp.size()-1);
		
		// Derives the data file from the image name: "X-SAABP.png" maps to "X.xml.gz", and a
		// doubled ".xml.xml" is collapsed. If that file is absent, it falls back to "X.xml".
		String xmlfilename = TextUtil.replaceString(this.imgfname_, "-SAABP.png", ".xml.gz");
		if(xmlfilename.indexOf(".xml.xml") > 0)
		{
			xmlfilename = TextUtil.replaceString(xmlfilename, ".xml.xml", ".xml");
		}
		File f = new File(imgpath_ + xmlfilename);
		if(!f.exists()) 
		{
			xmlfilename = TextUtil.replaceString(this.imgfname_, "-SAABP.png", ".xml");			
		}
		
		// The per-case archive folders are created here, even when the update later stops for lack
		// of an ABP lead or notch mark.
		f = new File(saecg_archive_path + caseid + File.separator);
		if(!f.exists()) f.mkdirs();
		
		f = new File(ecg_archive_path + caseid + File.separator);
		if(!f.exists()) f.mkdirs();
		
		System.out.println("Load XML " +  xmlfilename + " update with markers " + markers);
		
		XMLLoader xmlloader = new XMLLoader();
		ECG refecg = null;
		// A .xml.gz name is read through GZIP first; if that throws, the same path is loaded with
		// the loader's path-based method.
		if(xmlfilename.toUpperCase().endsWith(".XML.GZ"))
		{
			try { refecg = new ECG(xmlloader.load(new GZIPInputStream(new FileInputStream(imgpath_ + xmlfilename)), xmlfilename)); }
			catch(Exception err)
			{
				refecg = new ECG(xmlloader.load(this.imgpath_ + xmlfilename, false));				
			}
		}
		else if(xmlfilename.toUpperCase().endsWith(".XML"))
		{
			refecg = new ECG(xmlloader.load(this.imgpath_ + xmlfilename, false));
		}
				
		// check for ABP
		if(refecg.getLead("ABP") == null)
		{
			System.out.println("Segment does not contain ABP signal for " +  imgpath_ + imgfname_);	
			return;
		}
		
		int samplerate = refecg.getLead("ABP").getSampleRate();
		int resolution = refecg.getLead("ABP").getResolution();
		
		
		// 200 ms expressed in ABP samples; the template runs this far past the notch.
		int DELTA200 = MathFunctions.msToSamples(200, samplerate);

		IQrstFeature feat = null;
		IQrstFeatureList leadmmx = refecg.getLead("ABP").getAlbum().getMeasurements();
		leadmmx.list();
		
    	// Only the stored systolic onset is read later, as the fallback when no green mark lies
    	// before the notch.
    	Map<String,Integer> landmarks = new HashMap<String,Integer>();
    	feat = leadmmx.get("GLOBAL SYSONSET");	
    	if(feat != null) landmarks.put("GLOBAL SYSONSET", feat.intValue()); 
    	feat = leadmmx.get("GLOBAL SYSOFFSET"); 
    	if(feat != null) landmarks.put("GLOBAL SYSOFFSET", feat.intValue());
    	
    	
		/** look for dicrotic notch marker - adjust value for sample rate from image */
		System.out.println("...getWidth() = " + getWidth());
		
		int dicrotic_notch = -1;
		// Each blue mark stores the notch, the systolic offset and the diastolic onset at the same
		// sample, in the album, its first portrait and leadmmx; with several blue marks, the last
		// one in marker order sets dicrotic_notch.
		for(String m : markers)
		{
			
			if(m.startsWith("1."))
			{
				dicrotic_notch = Integer.parseInt(m.substring(m.indexOf(".") + 1));
				dicrotic_notch = dicrotic_notch * samplerate / SAMPLERATE;
				//CALCULATE dicrotic notch
				feat = new QrstFeature("ABPOnsetOffsetAdjImage", "GLOBAL DICROTIC NOTCH",  dicrotic_notch);
				feat.setUnits("samples");			
				refecg.getLead("ABP").getAlbum().addMeasurement(feat);
				refecg.getLead("ABP").getAlbum().firstPortrait().addMeasurement(feat);
				leadmmx.add(feat);
				
				// Use DICROTIC Notch for SYS Offset
				feat = new QrstFeature("ABPOnsetOffsetAdjImage", "GLOBAL SYSOFFSET",  dicrotic_notch);
				feat.setUnits("samples");			
				refecg.getLead("ABP").getAlbum().addMeasurement(feat);
				refecg.getLead("ABP").getAlbum().firstPortrait().addMeasurement(feat);
				leadmmx.add(feat);
				
				// NO DICROTIC Onset - Use DICROTIC Notch for DIA Onset
				feat = new QrstFeature("ABPOnsetOffsetAdjImage", "GLOBAL DIAONSET",  dicrotic_notch);
				feat.setUnits("samples");			
				refecg.getLead("ABP").getAlbum().addMeasurement(feat);
				refecg.getLead("ABP").getAlbum().firstPortrait().addMeasurement(feat);
				leadmmx.add(feat);
			}
			
		}
		
		// Green marks are classified against the notch, so without a blue mark the method returns
		// before saving anything.
		if(dicrotic_notch < 0)
		{
			System.out.println("Segment does not contain ABP dicrotic notch marker for " +  imgpath_ + imgfname_);							
			return;
		}
		
		/** look for sysonset and diaoffset marker - adjust value for sample rate from image */
		int locidx = 0;
		// Example at 500 Hz: notch column 220 and green marks at 60 and 400 give systolic onset 60
		// and diastolic offset 400; with no green mark before the notch, the stored onset or 0 is
		// kept.
		int sys_onset = (landmarks.get("GLOBAL SYSONSET") != null) ? landmarks.get("GLOBAL SYSONSET") : 0;
		int dias_offset = 0;
		for(String m : markers)
		{
			if(m.startsWith("2."))
			{
				locidx = Integer.parseInt(m.substring(m.indexOf(".") + 1));
				locidx = locidx * samplerate / SAMPLERATE;
				if(locidx < dicrotic_notch)
				{						
					sys_onset = locidx;
					feat = new QrstFeature("ABPOnsetOffsetAdjImage", "GLOBAL SYSONSET", sys_onset);
					feat.setUnits("samples");			
					refecg.getLead("ABP").getAlbum().addMeasurement(feat);
					refecg.getLead("ABP").getAlbum().firstPortrait().addMeasurement(feat);
					leadmmx.add(feat);
				}
				else 
				{
					dias_offset = locidx;
					feat = new QrstFeature("ABPOnsetOffsetAdjImage", "GLOBAL DIAOFFSET",  dias_offset);
					feat.setUnits("samples");			
					refecg.getLead("ABP").getAlbum().addMeasurement(feat);
					refecg.getLead("ABP").getAlbum().firstPortrait().addMeasurement(feat);
					leadmmx.add(feat);
				}
			}
		}

		
		
		/**** DO IMAGES - override previous copy ****/
		String png_fname = TextUtil.replaceString(xmlfilename, ".xml.xml", ".xml");
		png_fname = TextUtil.replaceString(xmlfilename, ".xml.gz", ".xml");

		/**** UPDATE thumbnail and backup data  ****/
		List<String> abp_lids = new ArrayList<String>();
		abp_lids.add("ABP");
		abp_lids.add("ABP.ACTIVITY");
		// A thumbnail failure is printed and does not stop the XML update.
		try{
			SAECGImageCache ecgcache = new SAECGImageCache("-SAABP");
			ecgcache.cacheECG(this.imgpath_ + png_fname, refecg, abp_lids, properties);
		}catch(Exception cerr) { cerr.printStackTrace(); }

		
		/** save ABP template **/
		int[] reftemplate = new int[(dicrotic_notch + DELTA200) - sys_onset];
		int[] signal = refecg.getLead("ABP").getAlbum().firstPortrait().getSignalData();
		for(int i = sys_onset; i < (dicrotic_notch + DELTA200); i++)
		{
			reftemplate[i - sys_onset] = signal[i];
		}

		Date today = new Date();
		// The metadata key includes the timestamp to the second, so runs in different seconds add
		// separate log entries.
		if(lognotes != null) refecg.setMetaData("MIMIC.Log.ABP." + Formatter.formatDate("yyyy-MM-dd HH:mm:ss", today), lognotes.trim());
		
		// The unmodified file is copied to the ECG archive before it is overwritten below.
		FileUtil.copyFile(this.imgpath_ + xmlfilename, ecg_archive_path + caseid + File.separator + xmlfilename);
		
		XMLWriter out = new XMLWriter();
		// Output is gzip compressed when the name ends with .xml.gz, so the file keeps its format.
		if(xmlfilename.toUpperCase().endsWith(".XML.GZ")) 
		{
			System.out.println("+++ saving refecg with compression to " + xmlfilename);
			out.print(refecg, new PrintWriter(new GZIPOutputStream(new FileOutputStream(new File(this.imgpath_ + xmlfilename)))));
		}
		else
		{
			System.out.println("+++ saving refecg to " + xmlfilename);
			out.print(refecg, this.imgpath_ + xmlfilename);		
		}

		System.out.println("propagate? " + this.propagate_);
		
		if(this.propagate_)
		{
			// Example: "CASE_SEG12.xml.gz" yields root "CASE_" and number 12; Integer.parseInt
			// throws if what follows the last underscore is not a number once SEG is removed.
			String segmentfn = xmlfilename.substring(0, xmlfilename.indexOf("."));
			String segment_rootid = "";
			String segmentid = segmentfn;
			if(segmentfn.lastIndexOf("_") > 0) 
			{
				segment_rootid = segmentfn.substring(0, segmentid.lastIndexOf("_") + 1);
				segmentid = TextUtil.replaceString(segmentfn.substring(segmentid.lastIndexOf("_") + 1), "SEG", "");
			}
			
			int fid = Integer.parseInt(segmentid);
			System.out.println("fid " + fid);
			fid++;

			String nextsegmentid = "" + fid;
			String nextfname = null;
			String pngfname = null;
			this.last_imgfname_ = nextfname  + ".png";
			if(xmlfilename.toUpperCase().endsWith(".XML.GZ")) 
			{
				nextfname = segment_rootid + "SEG" + nextsegmentid + ".xml.gz";
			}
			else
			{
				nextfname = segment_rootid + "SEG" + nextsegmentid + ".xml";
			}
							
			f = new File(imgpath_ + nextfname);
			System.out.println("...propagate - next filename = " + imgpath_ + nextfname);
				// need to check resolution and sample-rate
				// compare ABP
				// map landmarks
			ECG ecg = null;
			// Walks consecutive segment numbers until a file is missing; fid advances whether or
			// not a segment matched, so one mismatch does not end the walk.
			while(f != null && f.exists())
			{
				System.out.println("Update next file " + nextfname);
				if(nextfname.toUpperCase().endsWith(".XML.GZ"))
				{
					try { ecg = new ECG(xmlloader.load(new GZIPInputStream(new FileInputStream(imgpath_ + nextfname)), nextfname)); }
					catch(Exception ferr)
					{
						ecg = new ECG(xmlloader.load(this.imgpath_ + nextfname, false));							
					}
				}
				else if(xmlfilename.toUpperCase().endsWith(".XML"))
				{
					ecg = new ECG(xmlloader.load(this.imgpath_ + nextfname, false));
				}
				
				// A segment is changed only if it has an ABP lead at the reference sample rate and
				// its signal matches the reference template.
				if(ecg.getLead("ABP") != null && ecg.getLead("ABP").getSampleRate() == samplerate && matchedABP(ecg, samplerate, resolution, reftemplate, leadmmx))
				{
					System.out.println("ECG signal is the same - update " + nextfname);
					// Records this segment so that updateFolder continues after it.
					this.last_imgfname_ = nextfname + ".png"; // updated last file
					
					//CALCULATE dicrotic notch
					feat = new QrstFeature("ABPOnsetOffsetAdjImage", "GLOBAL DICROTIC NOTCH",  dicrotic_notch);
					feat.setUnits("samples");			
					ecg.getLead("ABP").getAlbum().addMeasurement(feat);
					ecg.getLead("ABP").getAlbum().firstPortrait().addMeasurement(feat);
				
					// Use DICROTIC Notch for SYS Offset
					feat = new QrstFeature("ABPOnsetOffsetAdjImage", "GLOBAL SYSOFFSET",  dicrotic_notch);
					feat.setUnits("samples");			
					ecg.getLead("ABP").getAlbum().addMeasurement(feat);
					ecg.getLead("ABP").getAlbum().firstPortrait().addMeasurement(feat);
					
					// NO DICROTIC Onset - Use DICROTIC Notch for DIA Onset
					feat = new QrstFeature("ABPOnsetOffsetAdjImage", "GLOBAL DIAONSET",  dicrotic_notch);
					feat.setUnits("samples");			
					ecg.getLead("ABP").getAlbum().addMeasurement(feat);
					ecg.getLead("ABP").getAlbum().firstPortrait().addMeasurement(feat);

					/** SYS ONSET - only when one was marked or stored **/
					if(sys_onset > 0)
					{
						feat = new QrstFeature("ABPOnsetOffsetAdjImage", "GLOBAL SYSONSET", sys_onset);
						feat.setUnits("samples");			
						ecg.getLead("ABP").getAlbum().addMeasurement(feat);
						ecg.getLead("ABP").getAlbum().firstPortrait().addMeasurement(feat);
					}

					/** DIA OFFSET - only when one was marked **/
					if(dias_offset > 0)
					{
						feat = new QrstFeature("ABPOnsetOffsetAdjImage", "GLOBAL DIAOFFSET",  dias_offset);
						feat.setUnits("samples");			
						ecg.getLead("ABP").getAlbum().addMeasurement(feat);
						ecg.getLead("ABP").getAlbum().firstPortrait().addMeasurement(feat);
					}
					
					// Every GLOBAL measurement of the edited lead in leadmmx, including those just
					// added, is then added to this segment as well.
					for(String mxid : leadmmx.getIDs())
					{
						if(mxid.startsWith("GLOBAL "))
						{
							ecg.getLead("ABP").getAlbum().addMeasurement(leadmmx.get(mxid));
							ecg.getLead("ABP").getAlbum().firstPortrait().addMeasurement(leadmmx.get(mxid));
						}
					}
					
					if(lognotes != null) ecg.setMetaData("MIMIC.Log." + Formatter.formatDate("yyyy-MM-dd HH:mm:ss", today), lognotes.trim() + "; propagated from edited file " + xmlfilename);

					// propagated backup file								
					FileUtil.copyFile(this.imgpath_ + nextfname, ecg_archive_path + caseid + File.separator + nextfname);
					
					if(nextfname.toUpperCase().endsWith(".XML.GZ")) 
					{
						out.print(ecg, new PrintWriter(new GZIPOutputStream(new FileOutputStream(new File(this.imgpath_ + nextfname)))));
					}
					else
					{
						out.print(ecg, this.imgpath_ + nextfname);		
					}

					
					// Unless suppressed, the segment's old image is moved to the SAECG archive and
					// a new thumbnail is built from the updated data.
					if(!this.suppress_img_)
					{
						try 
						{
							png_fname = TextUtil.replaceString(nextfname, ".xml.xml", ".xml");
							png_fname = TextUtil.replaceString(nextfname, ".xml.gz", ".xml");
							
							
							System.out.println("Saving old PNG to " + saecg_archive_path + caseid + File.separator + pngfname);
							FileUtil.moveFile(this.imgpath_ + segment_rootid + "SEG" + nextsegmentid + "-SAABP.png",  saecg_archive_path + caseid + File.separator + segment_rootid + "SEG" + nextsegmentid + "-SAABP.png");

							try{
								SAECGImageCache ecgcache = new SAECGImageCache("-SAABP");
								ecgcache.cacheECG(this.imgpath_ + png_fname, ecg, abp_lids, properties);
							}catch(Exception cerr) { cerr.printStackTrace(); }

							
						}catch(Exception cerr) { cerr.printStackTrace(); }
					}
				
					
				}
				else
				{
					System.out.println("*** Check - ECG segment " + nextfname + " is not the same as reference or different sampling rates " +  xmlfilename);
					
				}
				// The next candidate keeps the reference file's compression suffix.
				fid++;															// check next file
				nextsegmentid = "" + fid;
				System.out.println("checking for next file - segmentid " + nextsegmentid);
				if(xmlfilename.toUpperCase().endsWith(".XML.GZ")) 
				{
					nextfname = segment_rootid + "SEG" + nextsegmentid + ".xml.gz";
				}
				else
				{
					nextfname = segment_rootid + "SEG" + nextsegmentid + ".xml";
				}
				System.out.println("...check next file " + nextfname);
				f = new File(imgpath_ + nextfname);
			}
		}		
	}
	

	/**
	 * Compares the segment's ABP signal around the reference systolic window with the reference template.
	 */
	protected boolean matchedABP(ECG ecg, int samplerate, int resolution, int[] refsignal, IQrstFeatureList leadmmx) throws IllegalArgumentException, ECGDataNotAvailableException
	{
		// Returns false at once when the segment has no ABP lead.
		if(ecg.getLead("ABP") == null) return false;
		
		int DELTA100 = MathFunctions.msToSamples(100, samplerate);
		int DELTA200 = MathFunctions.msToSamples(200, samplerate);
		int MATCHDELTA = MathFunctions.msToSamples(this.MATCH_OFFSET, samplerate);
		
		// Reads the notch that executeUpdate has just added to leadmmx, so this must run after
		// the marker values are stored. The window starts where the template does: the template
		// ends 200 ms past the notch.
		int sys_onset = leadmmx.get("GLOBAL DICROTIC NOTCH").intValue() + DELTA200 - refsignal.length;
		int sys_offset = leadmmx.get("GLOBAL DICROTIC NOTCH").intValue() + DELTA200;
		leadmmx.list();
		System.out.println("matchedABP:: sys_onset = " + sys_onset + "; sys_offset = " + sys_offset);
		// The test window widens the reference window by 100 ms on each side, so the template can
		// slide within it; a perfectly aligned beat therefore sits at offset DELTA100. Window
		// samples before the start or past the end of the beat take its first or last sample.
		int starti = (sys_onset - DELTA100);
		int stopi = (sys_offset + DELTA100);
		int[] tstsignal = new int[stopi - starti];
		int[] signal = ecg.getLead("ABP").getAlbum().firstPortrait().getSignalData();
		for(int i = starti; i < stopi; i++)
		{
			tstsignal[i - starti] = signal[Math.max(0, Math.min(i, signal.length - 1))];
		}
		// Prints reference and test samples side by side at zero shift, which is index i +
		// DELTA100 in the test window.
		for(int i = 0; i < refsignal.length; i++)
		{
			System.out.println("MATCH SIG," + i + "," + refsignal[i] + "," + tstsignal[i+DELTA100]);
		}

		IEcgMatchInfo match = Algorithms.AODAlignBeat(refsignal, tstsignal, 0);
		System.out.println("matchedABP - delta100 " + DELTA100 + " fragment search offset " + match.getMatchOffset() + " level " + match.getMatchLevel() + " voffset " + match.getMatchVOffset() );
		// Search around point off offset for a match
		// Also keep track of the match level. if the level is below a certain threshold then consider it a match
		System.out.println("matchedABP - c1 " + match.getMatchLevel() + " <  " + this.MATCH_THRESHOLD);
		System.out.println("matchedABP - c2 " + Math.abs((DELTA100 - match.getMatchOffset())) + " <  " + MATCHDELTA);
		// Accepted only if the level is below MATCH_THRESHOLD and the shift differs from DELTA100
		// by less than MATCHDELTA; with DELTA100 50 and MATCHDELTA 10, offsets 41 to 59 pass.
		if(match.getMatchLevel() < this.MATCH_THRESHOLD && Math.abs((DELTA100 - match.getMatchOffset())) < MATCHDELTA) 
		{
			return true;
		}
		return false;			
	}
		
	/**
	 * Arguments: configuration name, image folder ending with a separator, image file name, "1" to
	 * propagate, and log notes; System.exit(0) runs only on success, and errors are printed.
	 */
	public static void main(String[] args) throws Exception
	{
		try
		{
			ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
			Properties properties = cfg_mgr.getProperties();
			
			String imgpath = args[1];
			String imgfname = args[2];
			boolean propagate = args[3].equals("1");
			String lognotes = args[4];
			
			ABPOnsetOffsetAdjImage saecgimg = new ABPOnsetOffsetAdjImage(imgpath, imgfname, propagate, properties);
			saecgimg.updateFolder(lognotes, properties);			
			
			System.exit(0);		
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}


}
