/*
 * Converts per-case waveform CSV files into OMOP-style CSV rows, mapping each column label to a
 * concept and unit concept read from the concept database through this class. A case is loaded by
 * reading its .hea header for the reference date, then walking the CSV rows in order, moving a
 * running clock by each row's first field and collecting every other column's values per label.
 * Values are written out whenever the clock reaches that label's next dump time, reduced by the
 * chosen summary method. setProperties and openConnection must run before load, because
 * loadVitalsMap queries concepts through this object, and the window and summary settings must be
 * set before load.
 */
package org.obtetec.mimic4.importer.waveform;

import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.database.IDbRecord;
import com.imedicalsolutions.io.FileUtil;
import com.imedicalsolutions.math.MathFunctions;
import com.imedicalsolutions.util.Formatter;
import com.imedicalsolutions.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.obtetec.mimic3.importer.waveform.WFDBHeader;
import org.tuftsctsi.cohortdiscovery.database.omopv5.vocabularies.ConceptDbImpl;
import org.tuftsctsi.cohortdiscovery.omopv5.util.OMOPUtil;

public class WFDBCSV2OMOP extends ConceptDbImpl {
	/**
	 * Property whose value is a list of entries separated by "|", each shaped
	 * label=prefix.conceptId;prefix.unitConceptId.
	 */
	public static final String VITALS_MAP_PROPERTY = "mimic.4.vitals.map";
	
	public static final String SUMMARY_MEDIAN = "MEDIAN";
	public static final String SUMMARY_MEAN   = "MEAN";
	public static final String SUMMARY_FIRST  = "FIRST";
	public static final String SUMMARY_LAST   = "LAST";
	
	//------------------------[IMPLEMENTATION]-------------------------------
	protected boolean       overwrite_        = true; 
	
	/**
	 * Built lazily on the first case and reused for every later case; keys are upper-cased labels,
	 * and each value carries its unit concept as the "UNITS" association.
	 */
	protected Map<String,IDbRecord> vitals_map_ = null;
	
	protected int    skip_minutes_     = 0; // how many minutes to skip at the beginning of the series
	protected int    report_minutes_   = -1; // for how many minutes, if -1 all minutes or entire series.
	protected int    summarize_minutes_= 0;  // when a summary among a block of time durations should be reported 
	protected String summary_method_   = SUMMARY_MEDIAN; // what means or method to summarize the measurements?
	

	
	public void setOverwrite(boolean o) {
		overwrite_ = o;
	}
	public void setStartMinute(int min) {
		skip_minutes_ = min;
	}
	public int getStartMinute() {
		return skip_minutes_;
	}
	
	
	public void setReportMinutes(int min) {
		report_minutes_ = min;
	}
	public int getReportMinutes() {
		return report_minutes_;
	}
	
	public void setSummarizeMinutes(int min) {
		summarize_minutes_ = min;
	}
	public int getSummarizeMinutes() {
		return summarize_minutes_;
	}
	
	public void setMedian() {
		summary_method_ = SUMMARY_MEDIAN;
	}
	public void setMean() {
		summary_method_ = SUMMARY_MEAN;
	}
	public void setFirst() {
		summary_method_ = SUMMARY_FIRST;
	}
	public void setLast() {
		summary_method_ = SUMMARY_LAST;
	}
	/**
	 * Returns "NONE" when summarizing is off; that text goes into the Method column and sends
	 * reportValue past the FIRST and LAST branches.
	 */
	public String getSummaryMethod() {
		if (getSummarizeMinutes() > 0) {
			return summary_method_;
		}
		return "NONE";
	}
	
	/**
	 * Walks three levels of subfolders under src_path and loads every case folder
	 * that contains a matching CSV file.
	 */
	public void load(String src_path, String archive_path, Properties properties)
		throws IOException, SQLException {
		File f;
		
		// src_path must end with a file separator, since every subfolder name is appended to it
		// directly.
		String[] level1_dirs = FileUtil.getDirectoryList(src_path);
		for (String folder1 : level1_dirs) {
			System.out.println("f1:subfolder - "+folder1);
			
			String[] level2_dirs = FileUtil.getDirectoryList(src_path+folder1+File.separator);
			for (String folder2 : level2_dirs) {
				System.out.println("f2:subfolder - "+folder2);
				
				String[] level3_dirs = FileUtil.getDirectoryList(src_path+folder1+File.separator+folder2+File.separator);
				for (String folder3 : level3_dirs) {
					System.out.println("f3:subfolder - "+folder3);
					
					// A third-level folder counts as a case only if it holds a CSV named after the
					// folder plus "n.csv".
					f = new File(src_path+folder1+File.separator+folder2+File.separator+folder3+File.separator+folder3+"n.csv");
					if (f.exists()) {
						// Passes the second-level folder path as src_path, so the third-level
						// folder name becomes the case id.
						load(src_path+folder1+File.separator+folder2+File.separator, folder3, archive_path, properties);
					}
				}
			}
		}
	}
	public void load(String src_path, String caseid, String archive_path, Properties properties)
			throws IOException, SQLException {
		File f = new File(src_path+caseid+File.separator);
		if (!f.exists()) {
			throw new IOException("ERROR cannot locate case folder at "+src_path+caseid);
		}
		// The last element of src_path split on the separator becomes the Case ID column, and
		// caseid becomes the Segment Name.
		List<String> idparts = TextUtil.parseString(src_path, File.separator);
		String baseid = idparts.get(idparts.size()-1);
		
		String root_path = src_path+caseid+File.separator;
		
		if (vitals_map_ == null) {
			vitals_map_ = loadVitalsMap(properties);
		}
		System.out.println("vitals_map_ = "+vitals_map_);
		
		WFDBHeader header = new WFDBHeader();
		header.load(root_path+caseid+".hea", properties);
		System.out.println("Loaded - "+header.toString());
		
		f = new File(root_path+caseid+"n.csv");
		if (!f.exists()) {
			throw new IOException("ERROR cannot locate CSV file: "+root_path+caseid+"n.csv");
		}
		System.out.println("Load CSV to OMOP starting at "+header.getReferenceDate()+
				" write to "+archive_path);
		BufferedReader infile = new BufferedReader(new FileReader(root_path+caseid+"n.csv"));

		
		// The header row sets the column count each data row must match; formatHeader strips
		// quotes so the labels can match the vitals map keys.
		String newline = infile.readLine(); // read the first line containing the column labels
		List<String> headerlabels = formatHeader(TextUtil.parseString(newline,","));
		
		
		System.out.println("Loaded header labels - "+header);
		
		int line_n = 0;
		Calendar mxcal = new GregorianCalendar();
		mxcal.setTime(header.getReferenceDate());
		Calendar startcal = new GregorianCalendar();
		startcal.setTime(mxcal.getTime());
		// The report window runs from reference date plus skip_minutes_ to that start plus
		// report_minutes_, or to ten years after the start when report_minutes_ is not positive.
		if (skip_minutes_ > 0) {
			startcal.add(Calendar.MINUTE, skip_minutes_);
		}
		Calendar endcal = new GregorianCalendar();
		endcal.setTime(startcal.getTime());
		if (report_minutes_ > 0) {
			endcal.add(Calendar.MINUTE,report_minutes_);
		}
		else {
			endcal.add(Calendar.YEAR,10);
		}
		
		// create the summarize collection rule of time
		Map<String,Calendar> sumcals = new HashMap<String,Calendar>();
		// Each label keeps its own next dump time. With summarizing off it starts at the window
		// start, so the first row in the window triggers a dump of an empty list and only resets
		// that time.
		for (String label : headerlabels) {
			Calendar summarizecal = new GregorianCalendar();
			summarizecal.setTime(startcal.getTime());
			if (summarize_minutes_ > 0) {
				summarizecal.add(Calendar.MINUTE, summarize_minutes_);
			}
			sumcals.put(label, summarizecal);
		}

		PrintWriter csvout = null;
		
		f = new File(archive_path+caseid+File.separator);
		if (!f.exists()) {
			f.mkdirs();
		}
		// The output directory is created even when an existing output file then makes the method
		// return without writing anything.
		if (summarize_minutes_ > 0) {
			f = new File(archive_path+caseid+File.separator+caseid+"_2_omop_summarized.csv");
			if (f.exists() && !overwrite_) {
				infile.close();
				return;
			}
			csvout = new PrintWriter(archive_path+caseid+File.separator+caseid+"_2_omop_summarized.csv");
		}
		else {
			f = new File(archive_path+caseid+File.separator+caseid+"_2_omop.csv");
			if (f.exists() && !overwrite_) {
				infile.close();
				return;
			}
			csvout = new PrintWriter(archive_path+caseid+File.separator+caseid+"_2_omop.csv");
		}
		csvout.println("Case ID,Segment Name,Date-time,Src Name,Concept ID,Concept Name,Value,"+
				"Unit Concept ID,Unit Concept Name,Visit Detail - Source,Visit Detail - Start from minutes,"+
				"Visit Detail - Report minutes,Visit Detail - Sumarize minutes,Visit Detail - Method");
		
		int prep_line = 0;
		Map<String,List<Double>> datavs = new HashMap<String,List<Double>>();
		while ((newline = infile.readLine()) != null) {
			line_n++;
			
			// is empty string missing measurement?
			prep_line=0;
			List<String> dataset;
				
			// Empty fields become "na"; the pass is repeated, at most 10 times, while the row
			// still has fewer fields than the header.
			do {
				newline = TextUtil.replaceString(newline.trim(), ",,", ",na,");
				if (newline.endsWith(",")) {
					newline = newline+"na";
				}
				dataset = TextUtil.parseString(newline,",");
				prep_line++;
			}
			while (headerlabels.size() > dataset.size() && prep_line < 10);
			
			System.out.println(">> newline "+newline);
			System.out.println("header["+headerlabels.size()+"] ? dataset["+dataset.size()+"]");
			// A row that still doesn't match the header length ends reading of the whole file, but
			// values collected so far are still flushed below.
			if (headerlabels.size() != dataset.size()) {
				System.out.println("["+line_n+"] Format error "+newline);
				break;
			}
			
			// The first field is added to the running clock rather than set, so each row's value
			// acts as the millisecond gap from the previous row (or from the reference date for
			// the first row).
			int ms = Integer.parseInt(dataset.get(0));
			mxcal.add(Calendar.MILLISECOND, ms);
			
			// is it reported yet???
			if (mxcal.getTime().getTime() >= startcal.getTime().getTime()) {
				//it is time to start checking...
				for (int i=1;i<headerlabels.size();i++) {
					String label = headerlabels.get(i);
					
					System.out.println("["+label+"] Mx time: "+Formatter.formatDate("yyyy-MM-dd HH:mm:ss", mxcal.getTime())+
							" next summarize time: "+Formatter.formatDate("yyyy-MM-dd HH:mm:ss", sumcals.get(label).getTime())+
							" value "+dataset.get(i));
					
					List<Double> datalist = datavs.get(label);
					if (datalist == null) {
						datalist = new ArrayList<Double>();
						datavs.put(label, datalist);
					}
					
					// Is it dump the result time????
					if (mxcal.getTime().getTime() >= sumcals.get(label).getTime().getTime()) {
						System.out.println("...time to dump collected values on "+label+" N "+datalist.size());
						
						// An empty list produces no row, but the dump time still advances below.
						if (datalist.size() > 0) {
							IDbRecord map2c = vitals_map_.get(label.toUpperCase());
							
							if (map2c != null) {
								IDbRecord map2u = map2c.getAssociation("UNITS");
								System.out.println("Got value at ["+ms+" ms] for "+label+" = "+dataset.get(i)+" map2 "+map2c);
						
								// The row is stamped with the dump time, not the row's own time.
								// With 5-minute blocks starting 10:00, values at 10:01 and 10:03
								// are written together as 10:05 when a row at 10:05 or later
								// arrives.
								String datestr = Formatter.formatDate("yyyy-MM-dd HH:mm:ss", sumcals.get(label).getTime());
						
								csvout.println( baseid+","+
										caseid+","+
										datestr+","+
										label+","+
										map2c.get("concept.concept_id")+","+
										map2c.get("concept.concept_name")+","+
										reportValue(datalist)+","+ // with or without summarized.
										map2u.get("concept.concept_id")+","+
										map2u.get("concept.concept_name")+","+
										"csv,"+
										skip_minutes_+","+report_minutes_+","+summarize_minutes_+","+
										getSummaryMethod());
							}
							else {
								System.out.println("Cannot locate map for "+label);
							}
						}
						
						//-----------------------------------------------
						// Now reset the data value *collected so far exclude the latest
						datalist = new ArrayList<Double>();
						datavs.put(label,datalist);
						// The dump time advances by only one block even if the clock jumped over
						// several, so the next row may trigger another dump at once.
						if (summarize_minutes_ > 0) {
							sumcals.get(label).add(Calendar.MINUTE, summarize_minutes_);
						}
						else {
							// With summarizing off, the dump time becomes this row's time, so each
							// value is written one row later, stamped with the time of the row it
							// came from.
							sumcals.get(label).setTime(mxcal.getTime());
						}
					}
					
					// add the latest after the statement
					if (!dataset.get(i).toUpperCase().equals("NA")) {
						System.out.println("["+label+"] add new value to list "+dataset.get(i));
						datalist.add(Double.parseDouble(dataset.get(i)));
					}
				}
			}
			
			// The row that crosses the end time has already been processed before the loop stops.
			if (mxcal.getTime().getTime() > endcal.getTime().getTime()) {
				break;
			}
		}
		// the values collected since the last dump are written as at the next dump time
		for (String label : headerlabels) {
			// Labels with no map entry, including the first (time) column, have nothing collected
			// or no concept and are skipped.
			IDbRecord map2c = vitals_map_.get(label.toUpperCase());
			if (datavs.get(label) != null && datavs.get(label).size() > 0 && map2c != null) {
				csvout.println(baseid+","+caseid+","+Formatter.formatDate("yyyy-MM-dd HH:mm:ss", sumcals.get(label).getTime())+","+
						label+","+map2c.get("concept.concept_id")+","+map2c.get("concept.concept_name")+","+reportValue(datavs.get(label))+","+
						map2c.getAssociation("UNITS").get("concept.concept_id")+","+map2c.getAssociation("UNITS").get("concept.concept_name")+","+
						"csv,"+skip_minutes_+","+report_minutes_+","+summarize_minutes_+","+getSummaryMethod());
			}
		}
		infile.close();
		csvout.flush();
		csvout.close();
	}
	
	/**
	 * A single value or FIRST returns the first element, LAST the last, MEAN the mean; any other
	 * method, including "NONE", gives the median. Callers pass only non-empty lists; an empty list
	 * throws IndexOutOfBoundsException.
	 */
	protected double reportValue(List<Double> datalist) 
	throws IllegalArgumentException,IndexOutOfBoundsException {
		double val;
		
		System.out.println("reportValue on "+datalist+" :: size "+datalist.size());
		if (datalist.size() == 1  || getSummaryMethod().equals(SUMMARY_FIRST)) {
			val = datalist.get(0);
		}
		else if (getSummaryMethod().equals(SUMMARY_LAST)) {
			val = datalist.get(datalist.size()-1);
		}
		else {
			double[] values = new double[datalist.size()];
			for (int i=0;i<datalist.size();i++) {
				values[i] = datalist.get(i);
			}
			if (getSummaryMethod().equals(SUMMARY_MEAN)) {
				val = MathFunctions.getMean(values);
			}
			else {
				val = MathFunctions.getMedian(values);
			}
		}
		return val;
	}
	/**
	 * Removes every double quote from each label, keeping order and count.
	 */
	protected List<String> formatHeader(List<String> hdr) {
		List<String> fhdr = new ArrayList<String>();
		for (String h : hdr) {
			fhdr.add(TextUtil.replaceString(h,"\"",""));
		}
		return fhdr;
	}
	/**
	 * For an entry "HR=LOINC.100;UCUM.200", the text after the first "." gives concept 100 and
	 * unit concept 200, stored under "HR".
	 */
	protected Map<String,IDbRecord> loadVitalsMap(Properties properties)
	throws SQLException {
		Map<String,IDbRecord> vmap = new HashMap<String,IDbRecord>();
		for (String comp : TextUtil.parseString(properties.getProperty(VITALS_MAP_PROPERTY),"|")) {
			String label = comp.substring(0,comp.indexOf("="));
			List<String> map2c = TextUtil.parseString(comp.substring(comp.indexOf("=")+1),";");
			System.out.println("loadMap - ["+label+"] = "+map2c);
			
			// Entries whose first part equals "LOINC.XXXX", ignoring case, get no map entry, so
			// those columns produce "Cannot locate map" and no rows.
			if (!map2c.get(0).toUpperCase().equals("LOINC.XXXX")) {
				// concept id part
				int cid = Integer.parseInt(map2c.get(0).substring(map2c.get(0).indexOf(".")+1));
				IDbRecord map2rec = OMOPUtil.getConcept(this,cid);
				
				int uid = Integer.parseInt(map2c.get(1).substring(map2c.get(1).indexOf(".")+1));
				IDbRecord map2urec = OMOPUtil.getConcept(this,uid);
				
				map2rec.setAssociation("UNITS",map2urec);
				
				vmap.put(label.toUpperCase(), map2rec);
			}
		}
		return vmap;
	}
	/**
	 * Arguments: config path, source path, case folder or "ALL", target path, then optional start
	 * minute, report minutes, summarize minutes and summary method.
	 */
	public static void main(String[] args) {
		try {
			ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
			Properties properties = cfg_mgr.getProperties();
			String srcpath   = args[1]; // [SRC_PATH]
			String caseid    = args[2]; // case folder name or "ALL" - load every case found under [SRC_PATH]
			String archive_path = args[3]; // [TARGET_PATH]
			
			WFDBCSV2OMOP converter = new WFDBCSV2OMOP();
			converter.setProperties(properties);
			converter.openConnection(properties);
			
			// Existing output files are kept, so a rerun skips cases already converted.
			converter.setOverwrite(false);
			// The optional arguments are parsed in order; a missing or non-numeric one stops
			// parsing, leaving it and every later setting at its default. An unknown method name
			// keeps the median.
			try {
				int startmin = Integer.parseInt(args[4]);
				converter.setStartMinute(startmin);
				
				int reportmin = Integer.parseInt(args[5]);
				converter.setReportMinutes(reportmin);
				
				int summin = Integer.parseInt(args[6]);
				converter.setSummarizeMinutes(summin);
				if (args[7].equals(SUMMARY_MEDIAN)) {
					converter.setMedian();
				}
				else if (args[7].equals(SUMMARY_MEAN)) {
					converter.setMean();
				}
				else if (args[7].equals(SUMMARY_FIRST)) {
					converter.setFirst();
				}
				else if (args[7].equals(SUMMARY_LAST)) {
					converter.setLast();
				}
			}
			catch (Exception noparm_err) {
				// not all 4 parameters are passed in
			}
			
			if (caseid.equals("ALL")) {
				converter.load(srcpath,archive_path,properties);
			}
			else {
				converter.load(srcpath,caseid,archive_path,properties);
			}
			converter.close();
		}
		catch (Exception err) {
			err.printStackTrace();
		}
	}
}
