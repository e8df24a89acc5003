/*
 * Loads a spreadsheet that maps ECG measurement names to OMOP concept records, then walks the
 * numbered XML ECG segment files of one case folder and writes each mapped measurement as a CSV
 * row. The constructor loads the map at once through importData, so execute can rely on ecgmap_
 * being filled. main builds the converter from four arguments and calls execute. Segments are read
 * in order, caseid_0001, caseid_0002 and so on, until one is missing, and a running clock built
 * from each segment's length stamps its rows. loadHeader prints column-index declarations for a
 * sheet's header row.
 */
package org.obtetec.ecg.reports;

import com.ccsi.ecg.exceptions.ECGDataNotAvailableException;
import com.ccsi.ecg.io.exceptions.InvalidECGFormatException;
import com.ccsi.measurements.IQrstFeatureList;
import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLLoader;
import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.database.DbRecord;
import com.imedicalsolutions.database.IDbRecord;
import com.imedicalsolutions.util.Formatter;
import com.imedicalsolutions.util.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.obtetec.mimic3.MIMICLeadIDConstants;
import org.tuftsctsi.ctsi_workbench.importer.ImportEXCELBase;

/**
 * Builds on ImportEXCELBase, which supplies START_CIDX, setWorkbook and getCellValue used below.
 */
public class XML2CSV extends ImportEXCELBase
{
	//-- indexing field names defining columns in the file
	private final int				CRITERIA_CIDX					= 0;
	/**
	 * Each index is one more than the one before, so the chain must follow the sheet's column
	 * order; inserting a column shifts every later index.
	 */
	private final int				CONCEPTCONCEPT_NAME_CIDX		= CRITERIA_CIDX + 1;
	private final int				CONCEPTDOMAIN_ID_CIDX			= CONCEPTCONCEPT_NAME_CIDX + 1;
	private final int				CONCEPTCONCEPT_CODE_CIDX		= CONCEPTDOMAIN_ID_CIDX + 1;
	private final int				CONCEPTCONCEPT_CLASS_ID_CIDX	= CONCEPTCONCEPT_CODE_CIDX + 1;
	private final int				_MAPTO_CONCEPTCONCEPT_ID_CIDX	= CONCEPTCONCEPT_CLASS_ID_CIDX + 1;
	private final int				_MAPTO_CONCEPTCONCEPT_NAME_CIDX	= _MAPTO_CONCEPTCONCEPT_ID_CIDX + 1;
	private final int				_MAPTO_CONCEPTCONCEPT_CLASS_ID_CIDX	= _MAPTO_CONCEPTCONCEPT_NAME_CIDX + 1;
	private final int				RELATIONSHIPRELATIONSHIP_ID_CIDX= _MAPTO_CONCEPTCONCEPT_CLASS_ID_CIDX + 1;
	private final int				RELATIONSHIPRELATIONSHIP_NAME_CIDX= RELATIONSHIPRELATIONSHIP_ID_CIDX + 1;
	private final int				_UNIT_CONCEPT_ID_CONCEPTCONCEPT_ID_CIDX= RELATIONSHIPRELATIONSHIP_NAME_CIDX + 1;
	private final int				_UNIT_CONCEPT_ID_CONCEPTCONCEPT_NAME_CIDX= _UNIT_CONCEPT_ID_CONCEPTCONCEPT_ID_CIDX + 1;
	private final int				_UNIT_CONCEPT_ID_CONCEPTCONCEPT_CLASS_I_C12_CIDX= _UNIT_CONCEPT_ID_CONCEPTCONCEPT_NAME_CIDX + 1;

	/**
	 * Keys read from the first properties object: the map workbook path and the sheet name inside
	 * it.
	 */
	public static final String		ECGOMOP_MAP_PROPERTY		= "tmc.n3c.mimic.omop.map.file";
	public static final String		ECGOMOP_TABLE_PROPERTY		= "tmc.n3c.mimic.omop.map.table";

	protected String				omop_map_sheet_				= null;
	protected String				omop_map_fname_				= null;

	protected String				srcpath_					= null;
	protected String				srcfname_					= null;

	/**
	 * Keyed by the trimmed, upper-cased measurement name from the concept-name column; each value
	 * holds ID, NAME, CLASS, UNITID and UNITNAME.
	 */
	protected Map<String, IDbRecord>	ecgmap_					= null;

	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public XML2CSV(String xmlpath,
			       String xmlfilename,
			       Properties properties,
			       Properties app_properties) throws IOException
	{
		srcpath_ = xmlpath; srcfname_ = xmlfilename;
		omop_map_fname_ = properties.getProperty(ECGOMOP_MAP_PROPERTY);
		omop_map_sheet_ = properties.getProperty(ECGOMOP_TABLE_PROPERTY);
		//------------------
		try
		{
			// Any failure while loading the map surfaces as an IOException naming the map file;
			// the underlying exception is not chained here, but importData prints its stack trace
			// first.
			importData(properties, app_properties);
		} catch (Exception err)
		{
			throw new IOException("Error loading OMOP map from "+omop_map_fname_);
		}
	}
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	protected List<String> loadHeader(Row row)
    {
    	// Header cells are read from START_CIDX until the first missing or blank cell, so a gap
    	// ends the header.
    	int cidx = START_CIDX;
    	Cell cell = row.getCell(cidx);
    	// get the header
		List<String> header = new ArrayList<String>();
		while (cell != null)
		{
			String cellv = cell.getStringCellValue();
			if (cellv != null && cellv.trim().length() > 0)
			{
				header.add(cellv.trim().toUpperCase());
				cidx++;
			}
			else break;
			cell = row.getCell(cidx);
		}
		
		String prevh = null; int colidx = 0; List<String> uniq_hdr = new ArrayList<String>();
		for (String h : header)
		{
			String hstr = h;
			// Turns each header into an identifier; order matters. Example: "QT INTERVAL (MS)"
			// becomes "QT_INTERVAL__MS_" after the space and bracket swaps, then "QT_INTERVAL_MS_"
			// after the "__" collapse below. "DEGREE(S)" only becomes "DEGREES_" because the
			// brackets were already turned into underscores.
			hstr = TextUtil.replaceString(hstr, " ", "_").toUpperCase();
			hstr = TextUtil.replaceString(hstr, "$", "").toUpperCase();
			hstr = TextUtil.replaceString(hstr, ":", "").toUpperCase();
			hstr = TextUtil.replaceString(hstr, "[", "").toUpperCase();
			hstr = TextUtil.replaceString(hstr, "]", "").toUpperCase();
			hstr = TextUtil.replaceString(hstr, ".", "").toUpperCase();
			hstr = TextUtil.replaceString(hstr, "?", "").toUpperCase();
			hstr = TextUtil.replaceString(hstr, "(", "_").toUpperCase();
			hstr = TextUtil.replaceString(hstr, ")", "_").toUpperCase();
			hstr = TextUtil.replaceString(hstr, "DEGREE_S_", "DEGREES_").toUpperCase();
			hstr = TextUtil.replaceString(hstr, "_-_", "_").toUpperCase();
			hstr = TextUtil.replaceString(hstr, "-", "").toUpperCase();
			hstr = TextUtil.replaceString(hstr, "/", "_").toUpperCase();
			hstr = TextUtil.replaceString(hstr, ",", "_").toUpperCase();
			hstr = TextUtil.replaceString(hstr, "___", "_").toUpperCase();
			// Repeated or overlong names get a column suffix, e.g. a 50-character name in column 3
			// becomes its first 40 characters plus "_C3".
			if (uniq_hdr.contains(hstr) || hstr.length() > 40)
			{
				if (hstr.length() > 40) hstr = hstr.substring(0, 40)+"_C"+colidx;
				else hstr = hstr+"_C"+colidx;
			}
			
			hstr = TextUtil.replaceString(hstr, "__", "_").toUpperCase();
			// Prints one declaration per column, each chained to the previous name like the fields
			// above; the returned list holds the raw trimmed headers, not these identifiers.
			if (colidx==0) System.out.println("private final int       "+hstr+"_CIDX = 0;");
			else System.out.println("private final int       "+hstr+"_CIDX = "+prevh+"_CIDX + 1;");
			uniq_hdr.add(hstr); prevh = hstr; colidx++;
		}
		return header;
    }
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public void importData(Properties properties, Properties app_properties) throws SQLException, IOException
	{
		importData(omop_map_fname_, omop_map_sheet_, properties, app_properties);
	}
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public void importData(String mapfname, Properties properties, Properties app_properties) throws SQLException, IOException
    {
    	importData(mapfname, omop_map_sheet_, properties, app_properties);
    }
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	public void importData(String excel_fname, String sheet_name, Properties properties, Properties app_properties) throws SQLException, IOException
	{
		//-----------------------------------------------------
		try
		{
			System.out.println("OMOP file "+omop_map_fname_);
			// A fresh map on each call, so reloading drops earlier entries.
			ecgmap_ = new HashMap<String, IDbRecord>();
		    // The workbook and sheet come from omop_map_fname_ and omop_map_sheet_ set in the
		    // constructor, not from this method's parameters.
		    Workbook wb = WorkbookFactory.create(new FileInputStream(omop_map_fname_));
		    this.setWorkbook(wb);
		    // POI returns null for an unknown sheet name; the following getRow then fails and is
		    // rethrown as an IOException.
		    Sheet sheet = wb.getSheet(omop_map_sheet_);
		    int rowidx = 0;
		
		    // -- skip first row for header 
		    Row row = sheet.getRow(rowidx); rowidx++;
		    row = sheet.getRow(rowidx); 
		    while (row != null)
		    {
		    	String mxid = getCellValue(row, CONCEPTCONCEPT_NAME_CIDX, "");
		    	// Loading stops at the first row with a blank concept name, even if rows follow;
		    	// rows whose target ID is "X" are skipped but do not stop the loop, and a repeated
		    	// name overwrites the earlier entry.
		    	if (mxid != null && mxid.trim().length() > 0)
		    	{
		    		String m2id = getCellValue(row, _MAPTO_CONCEPTCONCEPT_ID_CIDX, "");
		    		String m2name = getCellValue(row, _MAPTO_CONCEPTCONCEPT_NAME_CIDX, "");
		    		String m2class = getCellValue(row, _MAPTO_CONCEPTCONCEPT_NAME_CIDX, "");
		    		String m2uid = getCellValue(row, _UNIT_CONCEPT_ID_CONCEPTCONCEPT_ID_CIDX, "");
		    		String m2uname = getCellValue(row, _UNIT_CONCEPT_ID_CONCEPTCONCEPT_NAME_CIDX, "");
		    		if (m2id != null && !m2id.trim().equals("X"))
		    		{
		    			IDbRecord m2rec = new DbRecord();
		    			m2rec.set("ID", m2id.trim());
		    			m2rec.set("NAME", m2name.trim());
		    			m2rec.set("CLASS", m2class.trim());
		    			m2rec.set("UNITID", m2uid.trim());
		    			m2rec.set("UNITNAME", m2uname.trim());
		    			ecgmap_.put(mxid.trim().toUpperCase(), m2rec);
		    		}
		    	}
		    	else break;
		    	rowidx++;
		    	row = sheet.getRow(rowidx);
		    }
		    // -- add one more for the N3C extension
		    IDbRecord m2rec = new DbRecord();
			m2rec.set("ID", "21490662");
			m2rec.set("NAME", "ST amplitude.lead MCL1");
			m2rec.set("CLASS", "Measurement");
			m2rec.set("UNITID", "9461");
			m2rec.set("UNITNAME", "bel microvolt");
			ecgmap_.put("MCL1 STJ60", m2rec);
		    System.out.println("loaded "+ecgmap_.size()+" ECG terms");
		    wb.close();
		} catch (Exception err) { err.printStackTrace(); throw new IOException(err); }
	}
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	public void execute(Properties properties) throws IllegalArgumentException, Exception, IOException, ECGDataNotAvailableException, InvalidECGFormatException
	{
		List<String> stdecg_ids = new ArrayList<String>();
		for (String id : MIMICLeadIDConstants.LEAD_ECG_LABELS) stdecg_ids.add(id);

		// The case ID is the last piece of srcpath_ split on the separator; srcpath_ is joined
		// directly to file names, so it needs a trailing separator.
		List<String> pcomp = TextUtil.parseString(srcpath_, File.separator);
		String caseid = pcomp.get(pcomp.size() - 1);
		System.out.println("caseid = " + caseid);
		
		// -- now attempt to load the file (.xml, .xml.gz)	
		String segment_rootid = caseid + "_";
		// Segment numbers are zero-padded to the width of "0001": 12 becomes "0012", while 10000
		// keeps all five digits.
		String segmentid = "0001";
		int fid = Integer.parseInt(segmentid);
		System.out.println("fid " + fid);

		String nextsegmentid = "" + fid;
		while (nextsegmentid.length() < segmentid.length())
			nextsegmentid = "0" + nextsegmentid;
		String nextfname = segment_rootid + nextsegmentid;
		System.out.println("...loading first file " + srcpath_ + nextfname+".xml");
		// srcfname_ only decides the extension; the segment names themselves are built from the
		// case ID.
		String fext = srcfname_.toUpperCase().endsWith(".XML.GZ") ? ".xml.gz" : ".xml";
		File f = new File(srcpath_ + nextfname + fext);
		// These defaults are overwritten from each segment; the clock starts at 0 ms, so rows of
		// the first segment carry the epoch time in the local zone.
		ECG ecg = null; int samplerate = 500, resolution = 1; 
		long ecgclock_ms = 0; List<String> ecg_ids = null; Date ecgdate = new Date(ecgclock_ms);

		XMLLoader xmlloader = new XMLLoader();

		// Written into the case folder, replacing any earlier ecgmx.csv.
		PrintWriter csvout = new PrintWriter(srcpath_+"ecgmx.csv");
		//		Case ID (subject_id),Segment Name (record_id),Date-time (date),
		//		Src Name [Visit Detail] (from header labels),
		//		Concept ID (from the map table),
		//		Concept Name (from the map table),
		//		Value [Measurement],
		//		Unit Concept ID,
		//		Unit Concept Name (from the map table),
		//		Visit Detail - Source (format),
		//		Visit Detail - Start from minutes (value),
		//		Visit Detail - Report minutes (value),
		//		Visit Detail - Sumarize minutes (value),
		//		Visit Detail - Method [NONE]		
		csvout.println("Case ID,Segment Name,Date-time,Src Name,Concept ID,Concept Name,Value,Unit Concept ID,Unit Concept Name,Visit Detail - Source,Visit Detail - Start from minutes,Visit Detail - Report minutes,Visit Detail - Sumarize minutes,Visit Detail - Method");
		// The writer is closed even when a segment fails, so the rows written so far are kept.
		try
		{
			while (f.exists())
			{
				System.out.println("Update next file "+srcpath_+nextfname);
				List<String> exported_names = new ArrayList<String>();
				// The compression format is decided by the name passed on the command line, not by the
				// file found, so every segment is read the same way.
				if (srcfname_.toUpperCase().endsWith(".XML.GZ"))
				{
					ecg = new ECG(xmlloader.load(new GZIPInputStream(
			        		new FileInputStream(srcpath_ + nextfname + ".xml.gz")), nextfname+".xml"));
				} else if (srcfname_.toUpperCase().endsWith(".XML"))
				{
					ecg = new ECG(xmlloader.load(srcpath_ + nextfname + ".xml", false)); 
				}
			
				// Only standard lead labels other than VCGMAG are kept; the first kept lead gives
				// the sample rate and the segment length, and a segment with none ends the run
				// with an exception.
				ecg_ids = new ArrayList<String>();
				for (String lid : ecg.getLeadIDs())
					if (!lid.equals("VCGMAG") && stdecg_ids.contains(lid))
						ecg_ids.add(lid);
				samplerate = ecg.getLead(ecg_ids.get(0)).getSampleRate(); 
				resolution = ecg.getLead(ecg_ids.get(0)).getResolution();
				for (String lid : ecg_ids)
				{
					// -- get the measurements of interest
					try 
					{
						// A failure on one lead is printed and that lead skipped; the other leads
						// still export.
						IQrstFeatureList mmx = 
								ecg.getLead(lid).getAlbum().firstPortrait().getMeasurements();
						for (String mxid : mmx.getIDs())
						{
							// Trimmed and upper-cased to match how map keys were stored.
							IDbRecord m2rec = ecgmap_.get(mxid.trim().toUpperCase());
							if (m2rec != null)
							{
								String datestr = Formatter.formatDate("yyyy-MM-dd HH:mm:ss", ecgdate);
								// exported_names is reset per segment and the date is fixed within
								// it, so a measurement ID found on several leads is written once,
								// from the first lead in ecg_ids order.
								if (!exported_names.contains(datestr+"."+mxid))
								{
									// intValue drops any fraction, so a measured 87.9 is written
									// as 87.
									csvout.println(caseid + "," + nextfname + "," +
												datestr + "," +
							    				mxid + "," +
							    				m2rec.get("ID") + "," +
							    				m2rec.get("NAME") + "," +
							    				mmx.get(mxid).intValue() + "," +
							    				m2rec.get("UNITID") + "," +
							    				m2rec.get("UNITNAME") + "," +
							    				"xml,0,0,0,NONE");
									exported_names.add(datestr+"."+mxid);
								}
							}
						}
					} catch (Exception lderr)
					{
						lderr.printStackTrace();
					}
				}
				//-- load the next file
				ecgclock_ms += 1000*ecg.getLead(ecg_ids.get(0)).getSignalData().length/samplerate; 
				ecgdate = new Date(ecgclock_ms);

				fid++; nextsegmentid = "" + fid;
				while (nextsegmentid.length() < segmentid.length())
					nextsegmentid = "0" + nextsegmentid;
				nextfname = segment_rootid + nextsegmentid;
				// The loop ends at the first missing number, so a gap in the numbering stops the
				// run even if later segments exist.
				f = new File(srcpath_ + nextfname + fext);
				System.out.println("...loading next file " + srcpath_ + nextfname+".xml");
			}
		} finally
		{
			// Closing flushes the buffered rows to the file.
			csvout.close();
		}
	}
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
    public static void main(String[] args) throws Exception 
    {
    	try {
    		// Arguments are, in order: main config, application config, case folder path and
    		// segment file name. Too few arguments throw an exception that is printed, and
    		// System.exit(0) is reached only after a successful run.
    		ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
	        Properties properties = cfg_mgr.getProperties();
	        ConfigurationManager app_mgr = ConfigurationManager.getInstance(args[1]);
	        Properties app_properties = app_mgr.getProperties();
	        String xmlpath = args[2]; String xmlfname = args[3];
	        
	        XML2CSV converter = new XML2CSV(xmlpath, xmlfname, properties, app_properties);
	        converter.execute(properties);
    	    System.exit(0);
    	} catch (Exception err) { err.printStackTrace(); }
    }
}
