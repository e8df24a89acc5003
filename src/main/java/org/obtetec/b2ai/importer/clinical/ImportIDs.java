/*
 * Stamps gzipped ECG XML files with subject and visit metadata from a visit CSV and writes each
 * file back to its own path. loadAFCohort first reads a diagnosis CSV into a map keyed by subject
 * ID. importData then walks the visit CSV, finds each record's folder, and fills in the metadata.
 * For subjects found in the map it also adds diagnosis metadata and writes a copy under an "afib"
 * tree below the XML root. Both CSVs pass through conditionNewLine and then parseNewLine, and a
 * file that already carries the subject ID metadata is skipped, so a rerun leaves it untouched.
 */
package org.obtetec.b2ai.importer.clinical;

import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLLoader;
import com.ccsi.xml.io.XMLWriter;
import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.database.DbRecord;
import com.imedicalsolutions.database.IDbRecord;
import com.imedicalsolutions.io.FileUtil;
import com.imedicalsolutions.util.Formatter;
import com.imedicalsolutions.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class ImportIDs {
	/**
	 * parseNewLine splits on this token, so commas inside quoted fields must first be turned into
	 * periods by conditionNewLine or they would split the field.
	 */
	public final String DELIMITER = ",";
	public final String TIME_TAIL_1 = ".0";
	public final String TIME_TAIL_2 = ".0000000";
	
	/**
	 * Column positions in the visit CSV read by importData.
	 */
	protected final int SUBJECT_ID_CIDX = 0;  // CSV 
	protected final int RECORD_ID_CIDX = 1; // CSV 
	protected final int START_CIDX = 2; // CSV 
	protected final int END_CIDX = 3;  // CSV 
	
	/**
	 * Column positions in the diagnosis CSV read by loadAFCohort.
	 */
	protected final int AFIB_SUBJECT_ID_CIDX = 0;  // AFIB CSV 
	protected final int AFIB_DATE_CIDX = 1; // AFIB CSV 
	protected final int CONCEPT_ID_CIDX = 2; // AFIB CSV 
	protected final int CONCEPT_NAME_CIDX = 3;  // AFIB CSV 
	
	/**
	 * Rewrites a raw line so a plain comma split works: empty quoted fields become NA (a quoted
	 * lone comma becomes NULL), a ":00" time loses its seven-digit fraction, doubled quotes are
	 * dropped, commas inside quoted fields become periods, and every remaining quote is removed.
	 */
	protected String conditionNewLine(String newline) {
		String nl = TextUtil.replaceString(newline, ",\",\",", ",\"NULL\",");
		nl = TextUtil.replaceString(nl, ",\"\"\"\",", ",NA,");
		nl = TextUtil.replaceString(nl, ",\"\",", ",NA,");  // <-- this mainly replaces those empty fields
		nl = TextUtil.removeInvalidCharacters(nl);
		nl = TextUtil.replaceString(nl,":00.0000000",":00");
		nl = TextUtil.replaceString(nl,"::00.000",":00");  //<-- repair a doubled "::" in time values
		
		nl = TextUtil.replaceString(nl, "\"\"", ""); // remove any double quotation
		
		System.out.println("conditionNewLine() - search for strings - " + nl);
		
		StringBuffer sbuf = new StringBuffer();
		int idx1 = 0;
		// Each pass copies text up to an opening ," and then up to the next closing ",. For
		// example, 1,"a,b",x copies 1, turns a,b into a.b, appends the tail ",x, and after the
		// quotes are stripped gives 1,a.b,x.
		int idx2 = nl.indexOf(",\"");
		while(idx2 > 0){
			sbuf.append(nl.substring(idx1, idx2));
			idx1 = idx2;
			idx2 = nl.indexOf("\",", idx1+2);
			
			System.out.println("idx1 = " + idx1 + " to idx2 = " + idx2);
			
			// With no closing quote, the rest of the line is treated as one quoted field and the
			// scan stops.
			if(idx2 < 0){
				sbuf.append(",\"" + TextUtil.replaceString(nl.substring(idx1+2), ",", "."));
				idx1 = nl.length();
				break;
			}else{
				sbuf.append(",\"" + TextUtil.replaceString(nl.substring(idx1+2, idx2), ",", "."));
				idx1 = idx2;
			}
			idx2 = nl.indexOf(",\"", idx1);
		}
		if(idx1 < nl.length()-1){
			sbuf.append(nl.substring(idx1));
		}
		System.out.println("******************\n" +
				"converted [" + newline + "] to [" + sbuf.toString() + "]");  //<-- the only important code above, i.e. replace "," with "." inside quoted fields
		
		nl = TextUtil.replaceString(sbuf.toString(), "\"", "");
		
		return nl;
	}
	
	/**
	 * A fully quoted value has its commas changed to semicolons and its outer quotes cut. A value
	 * that opens with a quote, contains "," after its start and does not end with a quote loses
	 * only the opening quote. Either result is trimmed.
	 */
	protected String stripQuotes(String vstr){
		if(vstr.startsWith("\"") && vstr.endsWith("\"")){
				vstr = TextUtil.replaceString(vstr, ",", ";");
				vstr = vstr.substring(1,vstr.length()-1);
		}else if(vstr.startsWith("\"") && vstr.indexOf("\",\"") > 1 && !vstr.endsWith("\"")){
			vstr = TextUtil.replaceString(vstr, ",", ";");
			vstr = vstr.substring(1);
		}
		return vstr.trim();
	}
	
	/**
	 * The text must match "yyyy-MM-dd HH:mm:ss" exactly, with no fractional seconds.
	 */
	protected Date parseStartDateTime(String dstr){
		return Formatter.stringToDate("yyyy-MM-dd HH:mm:ss", dstr);
	}
	
	/**
	 * Splits at the last period and divides the digits after it by 1000 to get milliseconds. For
	 * example, "2020-01-02 03:04:05.250000" gives 250 ms added to 03:04:05. Input with no period
	 * makes substring(0, -1) throw StringIndexOutOfBoundsException.
	 */
	protected Date parseEndDateTime(String dstr){
		String tstr = dstr.substring(0, dstr.lastIndexOf("."));
		int ms = Integer.parseInt(dstr.substring(dstr.lastIndexOf(".")+1)) / 1000;  // convert to ms
		Calendar ecal = new GregorianCalendar();
		ecal.setTime(Formatter.stringToDate("yyyy-MM-dd HH:mm:ss", tstr));
		ecal.add(Calendar.MILLISECOND, ms);
		
		return ecal.getTime();
	}
	
	/**
	 * Returns null for a blank line, a line with no comma, or a split that yields one field;
	 * callers skip a row on null.
	 */
	protected List<String> parseNewLine(String newline){
		
		String nl = TextUtil.removeInvalidCharacters(newline);
		
		if(nl.trim().length() == 0 || nl.indexOf(",") < 0){
			return null;
		}
		
		List<String> dataset = TextUtil.parseString(nl, DELIMITER);
		
		if(dataset.size() == 1){
			return null;
		}else{
			return dataset;
		}
	}
	
	/**
	 * The first line is a header, and blank rows or rows starting with a quote-comma are skipped.
	 * Because put replaces earlier entries, the map keeps the last row seen for each subject ID.
	 */
	protected Map<String,IDbRecord> loadAFCohort(String afibcsvfilename) throws IOException{
		Map<String,IDbRecord> afibcohort = new HashMap<String,IDbRecord>();
		BufferedReader infile = new BufferedReader(new FileReader(afibcsvfilename));
		String newline = infile.readLine(); // skip title
		int line_n = 1;
		while((newline = infile.readLine()) != null){
			System.out.println("\n----------------------\nREAD[" + line_n + "]: new " + newline + " ?? " + newline.trim().startsWith("\","));
			
			line_n ++;
			if(newline.trim().length() > 0 && !newline.startsWith("\",")){
				newline = conditionNewLine(newline);
				System.out.println("CONDITIONED[" + line_n + "]: " + newline);
				List<String> dataparts = parseNewLine(newline);
				// More than two columns are required; a three-field row has no concept name.
				if(dataparts != null && dataparts.size() > 2){
					String subject_id = dataparts.get(AFIB_SUBJECT_ID_CIDX);
					IDbRecord afrec = new DbRecord();
					afrec.set("SUBJECT_ID", subject_id);
					afrec.set("DATE", Formatter.stringToDate("yyyy-MM-dd", dataparts.get(AFIB_DATE_CIDX)));
					afrec.set("CONCEPT_ID", dataparts.get(CONCEPT_ID_CIDX));
					afrec.set("CONCEPT_NAME", (dataparts.size() > CONCEPT_NAME_CIDX ? dataparts.get(CONCEPT_NAME_CIDX) : null));
					afibcohort.put(subject_id, afrec);
				}
			}
		}
		infile.close();
		return afibcohort;
	}
	
	/**
	 * The diagnosis map is loaded before any ECG is read because every stamped ECG looks up its
	 * subject in it.
	 */
	public void importData(String csv_fname, String afibcsvfilename, String xml_root, Properties properties) 
			throws IOException, IllegalArgumentException, SAXNotSupportedException, 
			SAXNotRecognizedException, SAXException, ParserConfigurationException{
		
		Map<String,IDbRecord> afcohort = loadAFCohort(afibcsvfilename);
	
		// xml_root is joined by plain concatenation, so it must end with a path separator.
		File f = new File(xml_root + "afib" + File.separator);
		if(!f.exists()){
			f.mkdirs();
		}
		
		BufferedReader infile = new BufferedReader(new FileReader(csv_fname));
		String newline = infile.readLine(); // skip title
		int line_n = 1;
		List<String> missing_wfdb_ids = new ArrayList<String>();
		// A single loader and writer are reused for every file of every row.
		XMLLoader xmlloader = new XMLLoader();
		XMLWriter out = new XMLWriter();
		ECG ecg = null;
		while((newline = infile.readLine()) != null){
			System.out.println("\n----------------------\nREAD[" + line_n + "]: new " + newline + " ?? " + newline.trim().startsWith("\","));
			
			line_n ++;
			
			if(newline.trim().length() > 0 && !newline.startsWith("\",")){
				newline = conditionNewLine(newline);
				System.out.println("CONDITIONED[" + line_n + "]: " + newline);
				List<String> dataparts = parseNewLine(newline);
				
				// Rows with fewer than three fields are logged and skipped.
				if(dataparts == null || dataparts.size() <= 2){
					System.out.println("**** Invalid line - " + dataparts);
					continue;
				}
				System.out.println("...parsed to " + dataparts.size());
				// A non-numeric subject ID throws NumberFormatException, which is not caught here
				// and ends the whole import; main then prints the trace.
				int subject_id = Integer.parseInt(dataparts.get(SUBJECT_ID_CIDX));
				String wfdb_id = dataparts.get(RECORD_ID_CIDX);
				Date visit_start_dttm = parseStartDateTime(dataparts.get(START_CIDX));
				// Both visit times go through parseStartDateTime, so the end column must also
				// match "yyyy-MM-dd HH:mm:ss"; parseEndDateTime is not called here. A three-field
				// row has no end time.
				Date visit_end_dttm = (dataparts.size() > END_CIDX ? parseStartDateTime(dataparts.get(END_CIDX)) : null);
				
				// The folder is the root, then the first two characters of the record ID, then the
				// record ID twice. For example, root "/data/" with ID "p1000123" gives
				// "/data/p1/p1000123/p1000123/". An ID shorter than two characters makes substring
				// throw.
				String xmlfolder = xml_root + wfdb_id.substring(0,2) + File.separator + wfdb_id + File.separator + wfdb_id + File.separator;
				System.out.println("[" + line_n + "] " + newline + " >> " + subject_id + 
								" wfdb " + wfdb_id +
								" " + visit_start_dttm + " to " + visit_end_dttm +
								" import to " + xmlfolder);
				
				// Each .xml.gz file in the folder is loaded, stamped and rewritten to the same
				// path it was read from.
				for(String fn:FileUtil.getFileListEndsWith(xmlfolder, ".xml.gz")){
					System.out.println("[" + line_n + "] " + newline + " >> " + subject_id + 
							" wfdb " + wfdb_id +
							" import to " + xmlfolder +
							" FN " + fn);
					ecg = new ECG(xmlloader.load(new GZIPInputStream(new FileInputStream(xmlfolder+fn)), fn)); 
					// The presence of the subject ID metadata marks a file as already processed.
					if(ecg.getMetaData("mimic.wfdb.yr1.subject_id") == null){
						ecg.setMetaData("mimic.wfdb.yr1.subject_id", "" + subject_id);
						ecg.setMetaData("mimic.wfdb.yr1.visit.date.start",
								Formatter.formatDate("yyyy-MM-dd HH:mm:ss", visit_start_dttm));
						ecg.setMetaData("mimic.wfdb.yr1.visit.date.end",
								Formatter.formatDate("yyyy-MM-dd HH:mm:ss", visit_end_dttm));
						
						// The key is the parsed integer turned back into text, so a CSV ID written
						// as "007" looks up "7" and will not match a map key of "007".
						IDbRecord afrec = afcohort.get(""+subject_id);
						if(afrec != null){  
							// subject was diagnosed with AF. need to check AF cohort directory
							String afibxmlfolder = xml_root + "afib" + File.separator + wfdb_id.substring(0,2) + File.separator + wfdb_id + File.separator + wfdb_id + File.separator;
							f = new File(afibxmlfolder + fn);
							// The diagnosis copy is written only when no file of that name exists
							// in the afib folder, but the regular file is still rewritten below.
							if(!f.exists()){
								// only process if the ECG does not exist in AF directory already
								ecg.setMetaData("mimic.ehr.dx.afib", "1");
								ecg.setMetaData("mimic.ehr.dx.afib.date", Formatter.formatDate("yyyy-MM-dd HH:mm:ss", afrec.getDate("DATE")));
								ecg.setMetaData("mimic.ehr.dx.afib.concept_id", afrec.get("CONCEPT_ID"));
								ecg.setMetaData("mimic.ehr.dx.afib.concept_name", afrec.get("CONCEPT_NAME"));
								
								// save afib xml file
								f = new File(afibxmlfolder);
								if(!f.exists()){
									f.mkdirs();
								}
								// The same ECG object is written again below, so the file in the
								// regular folder also receives the diagnosis metadata.
								out.print(ecg, 
										new PrintWriter(new GZIPOutputStream(
												new FileOutputStream(new File(afibxmlfolder+fn)))));
							}
						}
						
						// save regular xml
						out.print(ecg, 
								new PrintWriter(new GZIPOutputStream(new FileOutputStream(new File(xmlfolder+fn)))));
						
					}else{
						// Already-stamped files are left unchanged on disk.
						System.out.println("Skip " + fn + " already loaded");
					}
					ecg = null;
				}
				
			}
		}
		infile.close();
		
		// Nothing is added to this list, so the count printed is zero.
		System.out.println("N missing " + missing_wfdb_ids.size());
		for(String pid:missing_wfdb_ids){
			System.out.println("MISSING|" + pid);
		}
	}

	
	/**
	 * Arguments are the configuration path, the visit CSV, the diagnosis CSV and the XML root. Any
	 * exception, including a missing argument, is printed and main returns normally.
	 */
	public static void main(String[] args){
		try{
			ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
			Properties properties = cfg_mgr.getProperties();
			
			String csvfname = args[1];
			String afibcsvfname = args[2];
			String xmlroot = args[3];
			
			ImportIDs handler = new ImportIDs();
			handler.importData(csvfname, afibcsvfname, xmlroot, properties);
		}catch(Exception err){
			err.printStackTrace();
		}
	}


}
