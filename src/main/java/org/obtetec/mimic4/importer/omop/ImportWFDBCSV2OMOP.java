/*
 * Imports per-case CSV trend files of monitor signals into OMOP measurement and observation rows.
 * The directory walk picks case folders and hands each one to the per-case load. The per-case load
 * finds the person by study id and the visit by case id, then reads the rows forward in time from
 * the visit start. It maps each column label to a concept through a vitals map read from the
 * properties, and writes either every sample or one summary per column for each fixed-minute
 * window. The start, report-length, summary-period and method settings must be set before load
 * runs. The vitals map is built on the first case, shared by later cases and grows as unmapped
 * labels get new concepts.
 */
package org.obtetec.mimic4.importer.omop;

import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.database.DbRecord;
import com.imedicalsolutions.database.IDbRecord;
import com.imedicalsolutions.io.FileUtil;
import com.imedicalsolutions.math.MathFunctions;
import com.imedicalsolutions.util.Formatter;
import com.imedicalsolutions.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.MeasurementDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.ObservationDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.VisitOccurrenceDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.tcsvm.clinicaldata.PersonDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.vocabularies.ConceptDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.vocabularies.VocabularyDbImpl;
import org.tuftsctsi.cohortdiscovery.omopv5.util.OMOPUtil;

/**
 * PURPOSE: to import waveform CSV files derived from WFDB records into OMOP
 */
public class ImportWFDBCSV2OMOP extends ConceptDbImpl
{	
	/**
	 * Property listing the column-label mappings read by loadVitalsMap: components separated by
	 * '|', each LABEL=code;unit, where the integer after the first '.' of a code is a concept id.
	 */
	public static final String VITALS_MAP_PROPERTY = "mimic.4.vitals.map";
	/**
	 * Summary method names; main compares its sixth argument with these exact strings, and
	 * reportValue falls back to the median for any method other than FIRST, LAST or MEAN.
	 */
	public static final String SUMMARY_MEDIAN = "MEDIAN";
	public static final String SUMMARY_MEAN = "MEAN";
	public static final String SUMMARY_FIRST = "FIRST";
	public static final String SUMMARY_LAST = "LAST";
	
	/**
	 * Table helpers created once by intializeDb, each bound to this object's connection, so every
	 * read and write of a run goes through that one connection.
	 */
	private VocabularyDbImpl vcbsvr_ = null;
	private PersonDbImpl psvr_ = null;
	private VisitOccurrenceDbImpl vsvr_ = null;
	private ObservationDbImpl obsvr_ = null;
	private MeasurementDbImpl mxsvr_ = null;
	/**
	 * Vocabulary and concept records cached by intializeDb, each taken as the first row of its
	 * lookup.
	 */
	private IDbRecord vocabrec_ = null;
	private IDbRecord english_ = null;
	private IDbRecord encoding_ = null;
	private IDbRecord research_type_ = null;
	private IDbRecord ehrtype_concept_ = null;
	private IDbRecord inpatient_concept_ = null;
	private IDbRecord vitalsnumbtype_concept_ = null;
	private IDbRecord vitalsctype_concept_ = null;
	private IDbRecord derivedtype_concept_ = null;
	/**
	 * Upper-cased column label to concept record, with its unit concept attached as the UNITS
	 * association; built from properties on the first case and extended by load when it creates
	 * concepts, so it carries over between cases.
	 */
	protected Map<String,IDbRecord> vitals_map_ = null;
	/**
	 * Minutes after visit start before rows are used; earlier rows only advance the clock and are
	 * neither written nor summarized.
	 */
	protected int skip_minutes_ = 0;
	/**
	 * Length of the reporting window after the start; zero or less, as in the default -1, sets the
	 * end ten years after the start.
	 */
	protected int report_minutes_ = -1;
	/**
	 * Summary period in minutes; zero or less writes every sample as its own row instead of
	 * summaries.
	 */
	protected int summarize_minutes_ = 0;
	protected String summary_method_ = SUMMARY_MEDIAN;
	
	/**
	 * Create new trajectory data extraction and CSV file processor/uploader/
	 */
	public ImportWFDBCSV2OMOP()
	{
		super();
		
	}
		
	/**
	 * Initialize database helpers and lookup concepts if not done yet.
	 * 
	 * @throws SQLException when database initialization fails
	 */
	protected void intializeDb(Properties properties) throws SQLException
	{
		// Each helper and most cached concepts are created only while still null, so later cases
		// reuse them; every lookup takes the first row and throws IndexOutOfBoundsException when
		// nothing matches.
		if (vcbsvr_==null)
		{
			vcbsvr_ = new VocabularyDbImpl();
			vcbsvr_.setProperties( properties );
			vcbsvr_.setConnection( getConnection() );
		}
		if (psvr_==null)
		{
			psvr_ = new PersonDbImpl();
			psvr_.setProperties( properties );
			psvr_.setConnection( getConnection() );
		}
		if (vsvr_==null)
		{
			vsvr_ = new VisitOccurrenceDbImpl();
			vsvr_.setProperties( properties );
			vsvr_.setConnection( getConnection() );
		}
		if (obsvr_==null)
		{
			obsvr_ = new ObservationDbImpl();
			obsvr_.setProperties( properties );
			obsvr_.setConnection( getConnection() );
		}
		if (mxsvr_==null)
		{
			mxsvr_ = new MeasurementDbImpl();
			mxsvr_.setProperties( properties );
			mxsvr_.setConnection( getConnection() );
		}
		if (research_type_ == null)
		{
			List<IDbRecord> tmpl = findByCondition("vocabulary_id = 'SNOMED' AND concept_name = 'Research study visit document' AND domain_id = 'Type Concept'");
			research_type_ = tmpl.get(0);
		}
		if (this.english_ == null)
		{
			this.english_ = OMOPUtil.getEnglishConcept(this);
		}
		if (this.encoding_ == null)
		{
			this.encoding_ = OMOPUtil.getEncodingConcept(this);
		}
		if (this.ehrtype_concept_ == null)
		{
			this.ehrtype_concept_ = OMOPUtil.getObservationType(this); 
		}
		if (this.inpatient_concept_ == null)
		{
			List<IDbRecord> tmpl = findByCondition("concept_name = 'Inpatient Visit' AND domain_id = 'Visit' AND concept_class_id = 'Visit'");
			inpatient_concept_ = tmpl.get(0);
		}
		// Unlike the cached lookups above, these three type concepts are queried again on every
		// call, that is once per case.
		List<IDbRecord> tmpl = findByCondition("concept_name = 'Lab observation numeric result' AND concept_class_id = 'Observation Type'");
		vitalsnumbtype_concept_ = tmpl.get(0);
		
		tmpl = findByCondition("concept_name = 'Lab observation concept code result' AND concept_class_id = 'Observation Type'");
		vitalsctype_concept_ = tmpl.get(0);
		
		tmpl = findByCondition("concept_name = 'Derived value' AND concept_class_id = 'Meas Type'");
		derivedtype_concept_ = tmpl.get(0);
		
		if (vocabrec_==null)
		{
			tmpl = vcbsvr_.findByCondition("vocabulary_id = 'MIMIC.4.WFDB'");
			vocabrec_ = tmpl.get(0);
		}
	}
	
	/**
	 * These setters only store values that load reads, so they must be called before load.
	 */
	public void setStartMinute(int min) { this.skip_minutes_ = min; }
	public int getStartMinute() { return this.skip_minutes_; }

	public void setReportMinutes(int min) { this.report_minutes_ = min; }
	public int getReportMinutes() { return this.report_minutes_; }
	
	public void setSummarizeMinutes(int min) { this.summarize_minutes_ = min; }
	public int getSummarizeMinutes() { return this.summarize_minutes_; }
	
	public void setMedian() { this.summary_method_ = SUMMARY_MEDIAN; }
	public void setMean() { this.summary_method_ = SUMMARY_MEAN; }
	public void setFirst() { this.summary_method_ = SUMMARY_FIRST; }
	public void setLast() { this.summary_method_ = SUMMARY_LAST; }
	/**
	 * Reports NONE whenever no summary period is set, even if a method was chosen; reportValue
	 * would then take its median branch, but load calls it only with a positive period.
	 */
	public String getSummaryMethod()
	{
		if (getSummarizeMinutes()<=0) { return "NONE"; }
		return this.summary_method_;
	}
	
	/**
	 * src_path must end with a separator, since folder names are appended to it directly. Only a
	 * top folder named p19 is walked; below it each folder is taken as a study id and each of its
	 * subfolders as a case id, and a case loads only if it holds a CSV named after it with an n
	 * suffix, e.g. folder 123 needs 123/123n.csv.
	 */
	public void load(String src_path, Properties properties)  throws IOException, SQLException
	{
		for(String f1 : FileUtil.getDirectoryList(src_path))
		{
			System.out.println("f1:subfolder - " + f1);
			if (f1.equals("p19"))
			{
				for(String f2 : FileUtil.getDirectoryList(src_path + f1 + File.separator))
				{	
					System.out.println("f2:subfolder - " + f2);
					for(String f3 : FileUtil.getDirectoryList(src_path +f1+File.separator+ f2 + File.separator))
					{	
						System.out.println("f3:subfolder - " + f3);
						//load folder
						File f = new File(src_path + f1 + File.separator + f2+ File.separator +f3 +File.separator + f3+"n.csv");
						if (f.exists())
						{
							load(src_path + f1 + File.separator + f2 + File.separator,f2,f3,properties);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Upload folder containing content derived from a single MIMIC4 WFDB bin file
	 * 
	 * @param src_path file path to the folder containing the case folder
	 * @throws IOException in event of file i/o errors.
	 * @throws SQLException in event of database connection errors.
	 */
	public void load(String src_path, String study_id, String caseid, Properties properties)  throws IOException, SQLException
	{
		// Runs for every case; helpers are created only on the first call.
		intializeDb(properties);
		
		File f = new File( src_path + caseid + File.separator);
		if (!f.exists()) { throw new IOException("ERROR cannot locate case folder at " + src_path + caseid); }
		
		// baseid, the last folder name of src_path, is only printed.
		List<String> idparts = TextUtil.parseString(src_path, File.separator);
		String baseid = idparts.get(idparts.size()-1);
		String root_path = src_path + caseid + File.separator;
		
		if (vitals_map_==null)
		{
			vitals_map_ = loadVitalsMap(properties);
			System.out.println("vitals_map_ = " + vitals_map_);
		}
		
		System.out.println("import case ROOT(" + root_path + ") BASE(" + baseid + ") - " + caseid );
		
		f = new File(root_path + caseid +"n.csv");
		if (!f.exists()) { throw new IOException("ERROR cannot locate CSV file: " + root_path + caseid + "n.csv"); }
		// The person is matched on person_source_value equal to the study id, with quotes doubled
		// for SQL; the first match is used and no match throws IndexOutOfBoundsException.
		List<IDbRecord> tmpl = psvr_.findByCondition("person_source_value = '"+study_id.replace("'", "''")+"'");
		IDbRecord person = tmpl.get(0);
		int person_id = person.getInteger("person.person_id");
		
		// The visit is the first, ordered by visit_source_value, whose source value starts with
		// the case id; its start datetime anchors all sample times.
		tmpl = vsvr_.findByCondition("person_id = " + person_id + " AND visit_source_value LIKE '" + caseid.replace("'", "''") + "%' ORDER BY visit_source_value");
		IDbRecord visit = tmpl.get(0);
		int visit_occurrence_id = visit.getInteger("visit_occurrence.visit_occurrence_id");
		System.out.println("load trend data to person " + person_id + " visit " + visit_occurrence_id);
		BufferedReader infile = new BufferedReader(new FileReader(root_path + caseid +"n.csv"));
		// The header's first column is the time column and each further column a signal label,
		// with quotes removed.
		String newline = infile.readLine();
		List<String> headerlabels = formatHeader(TextUtil.parseString(newline,","));
		int line_n = 0;
		
		// construct time
		Calendar mxcal = new GregorianCalendar(); //real mx time
		mxcal.setTime(visit.getDate("visit_occurrence.visit_start_datetime"));
		Calendar startcal = new GregorianCalendar();
		startcal.setTime(mxcal.getTime());
		if (this.skip_minutes_>0) { startcal.add(Calendar.MINUTE, this.skip_minutes_); }
		Calendar endcal = new GregorianCalendar();	
		endcal.setTime(startcal.getTime()); //temporary setting
		if (this.report_minutes_>0) { endcal.add(Calendar.MINUTE, this.report_minutes_); }
		else
		{
			endcal.add(Calendar.YEAR, 10); //10 years
		}
		
		// Every label, the time column included, gets its own next-summary time, first set one
		// period after startcal, or at startcal itself when no period is set.
		Map<String,Calendar> sumcals = new HashMap<String,Calendar>(); 
		for(String label:headerlabels)
		{
			Calendar summarizecal = new GregorianCalendar(); //next summarize time
			summarizecal.setTime(startcal.getTime());
			if (this.summarize_minutes_>0) { summarizecal.add(Calendar.MINUTE, this.summarize_minutes_); }
			sumcals.put(label, summarizecal);
		}
		
		int prep_line = 0;
		// Per label, the values collected since that label's last summary.
		Map<String,List<Double>> datavs = new HashMap<String,List<Double>>();
		while((newline = infile.readLine())!=null)
		{
			line_n++;
			prep_line = 0;
			List<String> dataset;
			// Empty fields become na so that splitting keeps their positions. A run of empty
			// fields may need more than one pass, so the pass repeats while the row is still
			// shorter than the header, at most 10 times.
			do
			{
				newline = TextUtil.replaceString(newline.trim(), ",,", ",na,");
				if (newline.endsWith(",")) { newline += "na"; }
				dataset = TextUtil.parseString(newline,",");
				prep_line++;
			}
			while (headerlabels.size()>dataset.size() && prep_line<10);
			
			System.out.println(">> newline " + newline);
			System.out.println("header["+headerlabels.size()+"] ? dataset["+dataset.size()+"]");
			
			//format check before proceeding
			if (headerlabels.size()!=dataset.size())
			{
				// A row whose field count differs from the header ends reading of the whole file,
				// not just this row; values already collected are still reported by the final pass
				// below.
				System.out.println("["+line_n+"] Format error " + newline);
				break; //discontinue process if format inconsistent 
			}
			else
			{
				// The first column is added to the running sample time, so each row's time is the
				// previous row's time plus this value: from 08:00:00, values 1000 then 500 give
				// 08:00:01.000 and 08:00:01.500. A non-integer here throws NumberFormatException.
				int ms = Integer.parseInt(dataset.get(0)); //first position should be milliseconds offset
				
				mxcal.add(Calendar.MILLISECOND, ms); //add millisecond
				
				// Rows before startcal are skipped whole; only the end check below still applies
				// to them.
				if(mxcal.getTime().getTime()>=startcal.getTime().getTime())
				{
					for(int i=1; i<headerlabels.size(); i++)
					{
						String label = headerlabels.get(i);
						System.out.println("["+label+"] Mx time: " + Formatter.formatDate("yyyy-MM-dd HH:mm:ss", mxcal.getTime()) + " next summarize time: "+ Formatter.formatDate("yyyy-MM-dd HH:mm:ss", sumcals.get(label).getTime())+ " value " + dataset.get(i));
						
						List<Double> datalist = datavs.get(label);
						if (datalist==null) 
						{ 
							datalist = new ArrayList<Double>(); 
							datavs.put(label, datalist);
						}
						
						//Step 1: Check vitals map, see if we can get some results
						IDbRecord map2c = vitals_map_.get(label.toUpperCase());
						// A label missing from the vitals map, or mapped with concept id 0, gets a
						// concept created in the MIMIC.4.WFDB vocabulary; the id is written back
						// into the shared map record (a missing label's record is added to the
						// map), so later rows and later cases reuse it instead of adding another.
						if (map2c==null || map2c.getInteger("concept.concept_id").intValue()==0)
						{
							IDbRecord new_c = OMOPUtil.addConcept(this.getConnection(), label.toUpperCase(), "WFDB csv monitor - " + label, "MIMIC.4.WFDB", 
									"Measurement", "Physiological Signal", properties);
							if (map2c!=null)
							{
								map2c.set("concept.concept_id", new_c.getInteger("concept.concept_id").intValue());
							}
							else
							{
								map2c = new_c;
								IDbRecord map2u = new DbRecord();
								map2u.set("concept.vocabulary_id", "MIMIC.4.WFDB");
								map2u.set("concept.concept_id", 0);
								map2u.set("concept.concept_name", "NA");
								map2c.setAssociation("UNITS", map2u); //Note: unit traversal
								vitals_map_.put(label.toUpperCase(), map2c);
							}
						}
						// The unit comes from the concept's UNITS association; a label added above
						// gets a unit record with concept id 0 and name NA.
						IDbRecord map2u = map2c.getAssociation("UNITS");
						
						//if summarization period not specified, add every single record 
						System.out.println("Got value at ["+ms+" ms] for "+label + " map2 " + map2c);
						// With no summarize period every non-NA value is written at once as its
						// own row; the summary block below then fires on every row because the
						// next-summary time is reset to the current time, and only clears the
						// values collected since the previous row.
						if (this.summarize_minutes_<=0 && map2c!=null && !dataset.get(i).toUpperCase().equals("NA"))
						{
							Double mxv = Double.parseDouble(dataset.get(i));
							IDbRecord mxrec = null;
							// The table is chosen by the concept's domain: Measurement or Meas
							// Value rows go to measurement, Observation rows to observation with
							// the value as text, and any other domain writes nothing. The source
							// value joins case, label and value, e.g. case 123, label HR, value 72
							// gives 123.HR|72.0.
							if (map2c.get("concept.domain_id").equals("Measurement") || map2c.get("concept.domain_id").equals("Meas Value"))
							{
								mxrec = OMOPUtil.addMeasurement(this.mxsvr_, person_id, visit_occurrence_id, 0, caseid + "." + label+ "|" + mxv.doubleValue(), 
										mxcal.getTime(), mxv, null,
										map2u.get("concept.concept_name"), 
										0.0, 0.0, map2c, //abnormal, range_low, range_high, mx concept
										map2u.getInteger("concept.concept_id"), 
										vitalsnumbtype_concept_.getInteger("concept.concept_id"), 
										vitalsctype_concept_.getInteger("concept.concept_id"), 
										true);
							}
							else if (map2c.get("concept.domain_id").equals("Observation"))
							{
								mxrec = OMOPUtil.addObservation(this.obsvr_, person_id, visit_occurrence_id, 0, mxcal.getTime(),
										caseid + "." + label + "|" + mxv.doubleValue(),
										"" + mxv.doubleValue(), map2c, //for Observation, we put value as string
										map2u.getInteger("concept.concept_id"),
										vitalsctype_concept_.getInteger("concept.concept_id"), true);
							}
							System.out.println("Added sample mx " + mxrec);
						}
						// A label's summary fires on the first row at or after its next-summary
						// time. The current row's value is added only after this block, so it
						// opens the next period. E.g. period 5 from 08:00: values from 08:00 up to
						// before the first row at or after 08:05 are summarized and stamped with
						// that row's time.
						if (mxcal.getTime().getTime()>=sumcals.get(label).getTime().getTime())
						{
							System.out.println("...time to dump collected values on " + label + " N " + datalist.size());
							if (datalist.size()>0 && map2c != null && this.summarize_minutes_>0)
							{
								map2u = map2c.getAssociation("UNITS"); //refresh unit (in case changed)
								// Summaries pass the Derived value type concept for both type
								// arguments, where per-sample rows pass the numeric-result and
								// code-result types.
								Double rvalue = reportValue(datalist);
								IDbRecord mxrec = null;
								if (map2c.get("concept.domain_id").equals("Measurement") || map2c.get("concept.domain_id").equals("Meas Value"))
								{
									mxrec = OMOPUtil.addMeasurement(this.mxsvr_, person_id, visit_occurrence_id, 0, caseid + "." + label + "|" + rvalue.doubleValue(),
											mxcal.getTime(), rvalue, null,
											map2u.get("concept.concept_name"),
											0.0, 0.0, map2c, //abnormal, range_low, range_high
											map2u.getInteger("concept.concept_id"),
											derivedtype_concept_.getInteger("concept.concept_id"),
											derivedtype_concept_.getInteger("concept.concept_id"),
											true);
								}
								else if (map2c.get("concept.domain_id").equals("Observation"))
								{
									mxrec = OMOPUtil.addObservation(this.obsvr_, person_id, visit_occurrence_id, 0, mxcal.getTime(),
											caseid + "." + label + "|" + rvalue.doubleValue(),
											""+rvalue.doubleValue(), map2c, //for Observation, we put value as string
											map2u.getInteger("concept.concept_id"),
											derivedtype_concept_.getInteger("concept.concept_id"),
											true);
								}
								System.out.println("Added derived mx " + mxrec);
							}
							datalist = new ArrayList<Double>();
							datavs.put(label, datalist);
							
							// The next time moves by one period only, so after a gap longer than a
							// period it stays behind the clock and the following rows keep firing,
							// each starting a fresh list, until it catches up.
							if (summarize_minutes_>0) { sumcals.get(label).add(Calendar.MINUTE, summarize_minutes_); }
							else
							{
								sumcals.get(label).setTime(mxcal.getTime()); //equal to current time
							}
						} //check summary time
						
						// "na" is dropped in any case, as in the per-sample check above; any other
						// non-numeric text makes parseDouble throw and aborts the load.
						if (dataset.get(i).toUpperCase().equals("NA")) {} //drop
						else
						{
							System.out.println("["+label+ "] add new value to list " + dataset.get(i));
							datalist.add(Double.parseDouble(dataset.get(i)));
						}
					}
				}
				
				// The end check runs after the row is handled, so the first row past endcal is
				// still processed before reading stops.
				if(mxcal.getTime().getTime()>endcal.getTime().getTime())
				{
					break; //not going to go further
				}
			} //checking format line
		}
		// the values collected since the last summary are reported at the last row's time
		for(String label : datavs.keySet())
		{
			IDbRecord map2c = vitals_map_.get(label.toUpperCase());
			// Values are written here only when a summary period is set; in per-sample mode each
			// value was already written in the loop.
			if (datavs.get(label).size()>0 && map2c != null && this.summarize_minutes_>0)
			{
				Double rvalue = reportValue(datavs.get(label));
				if (map2c.get("concept.domain_id").equals("Measurement") || map2c.get("concept.domain_id").equals("Meas Value"))
				{
					OMOPUtil.addMeasurement(this.mxsvr_, person_id, visit_occurrence_id, 0, caseid + "." + label + "|" + rvalue.doubleValue(), mxcal.getTime(), rvalue, null,
							map2c.getAssociation("UNITS").get("concept.concept_name"), 0.0, 0.0, map2c, map2c.getAssociation("UNITS").getInteger("concept.concept_id"),
							derivedtype_concept_.getInteger("concept.concept_id"), derivedtype_concept_.getInteger("concept.concept_id"), true);
				}
				else if (map2c.get("concept.domain_id").equals("Observation"))
				{
					OMOPUtil.addObservation(this.obsvr_, person_id, visit_occurrence_id, 0, mxcal.getTime(), caseid + "." + label + "|" + rvalue.doubleValue(),
							""+rvalue.doubleValue(), map2c, map2c.getAssociation("UNITS").getInteger("concept.concept_id"), derivedtype_concept_.getInteger("concept.concept_id"), true);
				}
			}
		}
		infile.close();
	}
	
	/**
	 * Picks the summary: a single value or FIRST returns the first element, LAST the last, MEAN
	 * the arithmetic mean, and any other method the median; e.g. [3, 1, 2] gives 3, 2 and 2.0 for
	 * the first three. An empty list throws IndexOutOfBoundsException on the first two branches;
	 * load passes only non-empty lists.
	 */
	protected double reportValue(List<Double> datalist) throws IllegalArgumentException, IndexOutOfBoundsException
	{
		System.out.println("reportValue on " + datalist + " :: size " + datalist.size());
		if (datalist.size()==1 || getSummaryMethod().equals(SUMMARY_FIRST)) 
		{ 
			return datalist.get(0);
		}
		else if (getSummaryMethod().equals(SUMMARY_LAST))
		{
			return datalist.get(datalist.size()-1);
		}
		//collect and summarize
		double[] values = new double[datalist.size()];
		for(int i=0; i<datalist.size(); i++) { values[i] = datalist.get(i); }
		if (getSummaryMethod().equals(SUMMARY_MEAN))
		{
			return MathFunctions.getMean(values);
		}
		else
		{
			return MathFunctions.getMedian(values);
		}
	}
	
	
	/**
	 * Strip quotes from header labels
	 * 
	 * @param hdr input header
	 * @return formatted header
	 */
	protected List<String> formatHeader(List<String> hdr)
	{
		// Every quote character is removed wherever it appears in a label, e.g. "HR" becomes HR;
		// labels are not trimmed.
		List<String> fhdr = new ArrayList<String>();
		for(String h:hdr)
		{
			fhdr.add(TextUtil.replaceString(h, "\"", ""));
		}
		return fhdr;
	}
	
	/**
	 * Each component is split at its first '=' into a label and a code;unit pair. A code reading
	 * LOINC.XXXX in any case yields a record with concept id 0 and domain Measurement, whose id
	 * load fills in when it creates a concept for the label. Any other code is looked up by the
	 * integer after its first '.': e.g. X.100;Y.200 maps the label to concept 100 with unit
	 * concept 200. A component without '=' throws, and a repeated label keeps its last mapping.
	 */
	protected Map<String,IDbRecord> loadVitalsMap(Properties properties) throws SQLException
	{
		Map<String,IDbRecord> vmap = new HashMap<String,IDbRecord>();
		for(String comp : TextUtil.parseString(properties.getProperty(VITALS_MAP_PROPERTY), "|"))
		{
			String label = comp.substring(0,comp.indexOf("="));
			List<String> map2c = TextUtil.parseString(comp.substring(comp.indexOf("=") + 1), ";");
			System.out.println("loadMap - [" + label + "] = " + map2c);
			if (map2c.get(0).toUpperCase().equals("LOINC.XXXX"))
			{
				IDbRecord map2rec = new DbRecord();
				map2rec.set("concept.vocabulary_id", "MIMIC.4.WFDB");
				map2rec.set("concept.concept_id", 0);
				map2rec.set("concept.domain_id", "Measurement");
				map2rec.set("concept.concept_class_id", "Physiological Signal");
				int uid = Integer.parseInt(map2c.get(1).substring(map2c.get(1).indexOf(".")+1));
				IDbRecord map2urec = OMOPUtil.getConcept(this, uid);
				map2rec.setAssociation("UNITS", map2urec);
				vmap.put(label.toUpperCase(), map2rec);
			}
			else
			{
				int cid = Integer.parseInt(map2c.get(0).substring(map2c.get(0).indexOf(".")+1));
				IDbRecord map2rec = OMOPUtil.getConcept(this, cid);
				int uid = Integer.parseInt(map2c.get(1).substring(map2c.get(1).indexOf(".")+1));
				IDbRecord map2urec = OMOPUtil.getConcept(this, uid);
				map2rec.setAssociation("UNITS", map2urec);
				vmap.put(label.toUpperCase(), map2rec);
			}
		}
		return vmap;
	}
	/**
	 * Main method for importing WFDB derived CSV files into OMOP.
	 * 
	 * @param args array of command arguments.
	 */
	public static void main(String[] args)
	{
		// Arguments are the configuration path and the source path, which must end with a
		// separator, then optionally the start minute, report minutes, summary minutes and method.
		ConfigurationManager cfg_mgr;

		try
		{
			cfg_mgr = ConfigurationManager.getInstance( args[0] );
			Properties properties= cfg_mgr.getProperties( );
			
			String srcpath = args[1];
			
			ImportWFDBCSV2OMOP converter = new ImportWFDBCSV2OMOP();
			converter.setProperties(properties);
			converter.openConnection(properties);
			
			try
			{
				// The optional arguments are read in order inside a catch-all, so a missing or
				// non-numeric one silently leaves itself and every later one at the default while
				// earlier ones stay set; an unknown method keeps the median.
				int startmin = Integer.parseInt(args[2]);
				converter.setStartMinute(startmin);
				int reportmin = Integer.parseInt(args[3]);
				converter.setReportMinutes(reportmin);
				int summin = Integer.parseInt(args[4]);
				converter.setSummarizeMinutes(summin);
				
				if (args[5].equals(SUMMARY_MEDIAN))
				{
					converter.setMedian();
				}
				else if (args[5].equals(SUMMARY_MEAN))
				{
					converter.setMean();
				}
				else if (args[5].equals(SUMMARY_FIRST))
				{
					converter.setFirst();
				}
				else if (args[5].equals(SUMMARY_LAST))
				{
					converter.setLast();
				}
			}
			catch(Exception e) { }
			
			// The connection is closed only when load finishes; any exception is printed and the
			// run ends.
			converter.load(srcpath, properties);
			converter.close();
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}

}
