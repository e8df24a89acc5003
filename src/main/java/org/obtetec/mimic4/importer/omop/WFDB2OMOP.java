/*
 * Imports a directory tree of WFDB-derived ECG XML files, plain or gzip-compressed, into OMOP
 * tables as persons, visits, metadata notes and per-lead signal-quality observations. xml2OMOP
 * first calls intializeDb, which builds table helpers on the inherited connection, finds or
 * creates the MIMIC.4.WFDB vocabulary and its custom concepts, and caches standard concept records
 * in fields. It then walks group, case and segment directories. For each _SEG0 file it calls
 * importFirstSegment to create or reuse the person, visit and notes, then calls importSegment for
 * SEG0, SEG1 and onward until a number is missing. importSegment only looks up the person and
 * visit, so it must run after importFirstSegment for the same case.
 */
package org.obtetec.mimic4.importer.omop;

import com.ccsi.ecg.IEcgLead;
import com.ccsi.ecg.IEcgQA;
import com.ccsi.ecg.exceptions.ECGDataNotAvailableException;
import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLLoader;
import com.imedicalsolutions.configuration.ConfigurationManager;
import com.imedicalsolutions.database.DbRecord;
import com.imedicalsolutions.database.IDbRecord;
import com.imedicalsolutions.io.FileUtil;
import com.imedicalsolutions.util.Formatter;
import com.imedicalsolutions.util.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.obtetec.mimic3.MIMICLeadIDConstants;
import org.obtetec.mimic4.omop.IWFDBConceptConstants;
import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.MeasurementDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.NoteDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.ObservationDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.clinicaldata.VisitOccurrenceDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.tcsvm.clinicaldata.PersonDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.tcsvm.healthsystem.CareSiteDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.tcsvm.healthsystem.LocationDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.vocabularies.ConceptDbImpl;
import org.tuftsctsi.cohortdiscovery.database.omopv5.vocabularies.VocabularyDbImpl;
import org.tuftsctsi.cohortdiscovery.omopv5.util.OMOPUtil;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Extends the person table helper, so the unqualified findByCondition and insertIntoTable calls
 * below work on person rows, and the other helpers borrow its connection.
 */
public class WFDB2OMOP extends PersonDbImpl
{
	/**
	 * Table helpers for the other OMOP tables. Each is created once by intializeDb and stays null
	 * until then.
	 */
	private VocabularyDbImpl vcbsvr_ = null;
	private ConceptDbImpl csvr_ = null;
	private NoteDbImpl nsvr_ = null;
	private LocationDbImpl locsvr_ = null;
	private CareSiteDbImpl cssvr_ = null;
	private VisitOccurrenceDbImpl vsvr_ = null;
	private ObservationDbImpl obsvr_ = null;
	private MeasurementDbImpl mxsvr_ = null;

	/**
	 * The MIMIC.4.WFDB vocabulary row, found or added on the first intializeDb call.
	 */
	private IDbRecord vocabrec_ = null;
	/**
	 * Maps a custom concept_code to its concept row. formCustomConcepts fills it, and both import
	 * methods use it to look up note and observation concepts.
	 */
	private Map<String,IDbRecord> map2concepts_ = null;		

	/**
	 * Standard concept rows cached by intializeDb. The import methods read concept.concept_id from
	 * them, so intializeDb must have run first.
	 */
	private IDbRecord research_type_ = null;
	private IDbRecord place_of_service_ = null;
	private IDbRecord english_ = null;
	private IDbRecord encoding_ = null;
	private IDbRecord ehrtype_concept_ = null;
	private IDbRecord inpatient_concept_ = null;
	private IDbRecord notetype_concept_ = null;
	private IDbRecord signal_quality_concept_ = null;
		
	/**
	 * Sets up state lazily: each helper or record is only built while its field is null, so a
	 * second call does no database work except rebuilding an empty concept map.
	 */
	protected void intializeDb(Properties properties) throws SQLException
	{
		// Every helper is given this object's getConnection(), so all tables share one connection.
		if(vcbsvr_ == null) {
			vcbsvr_ = new VocabularyDbImpl();
			vcbsvr_.setProperties(properties);
			vcbsvr_.setConnection(getConnection());	
		}
		
		if(csvr_ == null) {
			csvr_ = new ConceptDbImpl();
			csvr_.setProperties(properties);
			csvr_.setConnection(getConnection());	
		}
		
		if(nsvr_ == null) {
			nsvr_ = new NoteDbImpl();
			nsvr_.setProperties(properties);
			nsvr_.setConnection(getConnection());	
		}
		
		if(locsvr_ == null) {
			locsvr_ = new LocationDbImpl();
			locsvr_.setProperties(properties);
			locsvr_.setConnection(getConnection());	
		}
		
		if(cssvr_ == null) {
			cssvr_ = new CareSiteDbImpl();
			cssvr_.setProperties(properties);
			cssvr_.setConnection(getConnection());	
		}

		if(vsvr_ == null) {
			vsvr_ = new VisitOccurrenceDbImpl();
			vsvr_.setProperties(properties);
			vsvr_.setConnection(getConnection());	
		}

		if(obsvr_ == null) {
			obsvr_ = new ObservationDbImpl();
			obsvr_.setProperties(properties);
			obsvr_.setConnection(getConnection());	
		}

		if(mxsvr_ == null) {
			mxsvr_ = new MeasurementDbImpl();
			mxsvr_.setProperties(properties);
			mxsvr_.setConnection(getConnection());	
		}
				
		// Looks the vocabulary up by its id first and only adds it when none exists, so repeated
		// runs reuse the same vocabulary row.
		if(vocabrec_ == null) {
			Date today = new Date();
			List<IDbRecord> tmpl = vcbsvr_.findByCondition("vocabulary_id = 'MIMIC.4.WFDB'");
			// The version string carries today's date as yyyy-MM-dd, but only when the vocabulary
			// is first created.
			if(!OMOPUtil.isValid(tmpl)) {			
				vocabrec_ = OMOPUtil.addVocabulary(vcbsvr_.getConnection(),
					"Tufts Medical Center MIMIC-4 WFDB Vocabulary","MIMIC.4.WFDB",
					"MIMIC.4.WFDB "+Formatter.formatDate("yyyy-MM-dd",today),
					"https://www.research-vocab.example/",properties);
			}
			else {
				vocabrec_ = tmpl.get(0);
			}
			
		}
		
		// An empty map is treated the same as a missing one, so the custom concepts are rebuilt.
		if((map2concepts_ == null)||(map2concepts_.size() == 0)) {
			map2concepts_ = formCustomConcepts(csvr_,vocabrec_,properties);
		}
		
		// These lookups expect at least one matching concept to be present already. An empty
		// result makes get(0) throw, which stops setup.
		if(research_type_ == null) {
			List<IDbRecord> tmpl = csvr_.findByCondition("vocabulary_id = 'SNOMED' AND concept_name = 'Research study visit document' AND domain_id = 'Type Concept'");
			research_type_ = tmpl.get(0);				
		}

		if(place_of_service_ == null) {
			List<IDbRecord> tmpl = csvr_.findByCondition("vocabulary_id = 'SNOMED' AND concept_name = 'Hospital AND/OR institution' AND domain_id = 'Place of Service'");
			place_of_service_ = tmpl.get(0);				
		}
		
		if(signal_quality_concept_ == null) {
			List<IDbRecord> tmpl = csvr_.findByCondition("vocabulary_id = 'LOINC' AND concept_name = 'Signal quality' AND domain_id = 'Observation'");
			signal_quality_concept_ = tmpl.get(0);				
		}
		
		// Language, encoding and observation-type concepts come from OMOPUtil helpers and not from
		// inline conditions.
		if(english_ == null) {
			english_ = OMOPUtil.getEnglishConcept(csvr_);
		}

		if(encoding_ == null) {
			encoding_ = OMOPUtil.getEncodingConcept(csvr_);
		}
				
		if(ehrtype_concept_ == null) {
			ehrtype_concept_ = OMOPUtil.getObservationType(csvr_);
		}

		if(inpatient_concept_ == null) {
			List<IDbRecord> tmpl = csvr_.findByCondition("concept_name = 'Inpatient Visit' AND domain_id = 'Visit' AND concept_class_id = 'Visit'");
			inpatient_concept_ = tmpl.get(0);				
		}	

		if(notetype_concept_ == null) {
			List<IDbRecord> tmpl = csvr_.findByCondition("concept_name = 'Research study document' AND domain_id = 'Type Concept' AND concept_class_id = 'Record Artifact'");
			notetype_concept_ = tmpl.get(0);				
		}	
	}
		
	/**
	 * Builds the custom concept map from the label and name arrays, which are used as parallel
	 * arrays, so each names array needs at least as many entries as its labels array. Every
	 * addConcept result is stored under its concept code, and a duplicate code keeps the last
	 * record.
	 */
	private Map<String,IDbRecord> formCustomConcepts(ConceptDbImpl csvr, IDbRecord vrec, Properties properties) throws SQLException
	{
		IDbRecord cclassrec = null;

		// Finds or adds the concept-class metadata row for this vocabulary. cclassrec is not used
		// after this step.
		List<IDbRecord> tmpl = csvr.findByCondition("concept_code = 'OMOP generated' AND concept_name = 'Tufts Medical Center MIMIC-4 WFDB Vocabulary' AND vocabulary_id = 'Concept Class' AND domain_id = 'Metadata' AND concept_class_id = 'Concept Class'");
		if(OMOPUtil.isValid(tmpl)) {
			cclassrec = tmpl.get(0);
		}
		else { // add
			cclassrec = OMOPUtil.addConceptClass(csvr,
				"OMOP generated","Tufts Medical Center MIMIC-4 WFDB Vocabulary",
				"Concept Class","Metadata","Concept Class");
		}

		Map<String,IDbRecord> map2concepts = new HashMap<String,IDbRecord>();		
		// Study labels become Study Subject concepts, and base signal labels become Physiological
		// Signal concepts.
		for(int i=0; i<IWFDBConceptConstants.STUDY_LABELS.length; i++) {
			String concept_code = IWFDBConceptConstants.STUDY_LABELS[i];
			String concept_name = IWFDBConceptConstants.STUDY_NAMES[i];
			
			IDbRecord map2c = OMOPUtil.addConcept(csvr.getConnection(), concept_code, concept_name,
						"MIMIC.4.WFDB","Study Subject","Record Artifact",properties);
			map2concepts.put(concept_code,map2c);
		}		
		for(int i=0; i<IWFDBConceptConstants.BASE_SIGNAL_LABELS.length; i++) {
			String concept_code = IWFDBConceptConstants.BASE_SIGNAL_LABELS[i];
			String concept_name = IWFDBConceptConstants.BASE_SIGNAL_NAMES[i];
			
			IDbRecord map2c = OMOPUtil.addConcept(csvr.getConnection(), concept_code, concept_name,
						"MIMIC.4.WFDB","Physiological Signal","Record Artifact",properties);
			map2concepts.put(concept_code,map2c);
		}
		
		// For each lead label, adds one concept per SIGNAL_LABELS entry plus three quality
		// concepts. The three cases below repeat this pattern for BP, respiration and count
		// labels.
		for(String lid : MIMICLeadIDConstants.LEAD_ECG_LABELS) {
			
			for(int i=0; i<IWFDBConceptConstants.SIGNAL_LABELS.length; i++) {
				// The code is the signal label and lead label joined with no separator. A
				// separator, if any, must already be part of SIGNAL_LABELS.
				String concept_code = IWFDBConceptConstants.SIGNAL_LABELS[i]+lid;
				String concept_name = IWFDBConceptConstants.SIGNAL_NAMES[i]+" in lead "+lid;
						
				IDbRecord map2c = OMOPUtil.addConcept(csvr.getConnection(), concept_code, concept_name,
						"MIMIC.4.WFDB","Physiological Signal","Record Artifact",properties);
				map2concepts.put(concept_code,map2c);
			}
			
			// The keys GLOBAL_QA., HIFREQ_STRENGTH. and SIGNAL_STRENGTH. followed by the lead
			// label must match what importSegment looks up. A lead label missing here makes that
			// lookup return null.
			IDbRecord map2c = OMOPUtil.addConcept(csvr.getConnection(), "GLOBAL_QA."+lid, 
						"Signal quality - Total in lead "+lid, 
						"MIMIC.4.WFDB","Observation","Clinical Observation",properties);
			map2concepts.put("GLOBAL_QA."+lid,map2c);
		
			map2c = OMOPUtil.addConcept(csvr.getConnection(), "HIFREQ_STRENGTH."+lid, 
						"Signal quality - High frequency strength in lead "+lid, 
						"MIMIC.4.WFDB","Observation","Clinical Observation",properties);
			map2concepts.put("HIFREQ_STRENGTH."+lid,map2c);

			map2c = OMOPUtil.addConcept(csvr.getConnection(), "SIGNAL_STRENGTH."+lid, 
						"Signal quality - Signal strength in lead "+lid, 
						"MIMIC.4.WFDB","Observation","Clinical Observation",properties);
			map2concepts.put("SIGNAL_STRENGTH."+lid,map2c);

		}

		// Same as the ECG-lead loop, except the names read "in X" and not "in lead X".
		for(String lid : MIMICLeadIDConstants.BP_LABELS) {
			
			for(int i=0; i<IWFDBConceptConstants.SIGNAL_LABELS.length; i++) {
				String concept_code = IWFDBConceptConstants.SIGNAL_LABELS[i]+lid;
				String concept_name = IWFDBConceptConstants.SIGNAL_NAMES[i]+" in "+lid;
						
				IDbRecord map2c = OMOPUtil.addConcept(csvr.getConnection(), concept_code, concept_name,
						"MIMIC.4.WFDB","Physiological Signal","Record Artifact",properties);
				map2concepts.put(concept_code,map2c);
			}
			
			IDbRecord map2c = OMOPUtil.addConcept(csvr.getConnection(), "GLOBAL_QA."+lid, 
						"Signal quality - Total in "+lid, 
						"MIMIC.4.WFDB","Observation","Clinical Observation",properties);
			map2concepts.put("GLOBAL_QA."+lid,map2c);
		
			map2c = OMOPUtil.addConcept(csvr.getConnection(), "HIFREQ_STRENGTH."+lid, 
						"Signal quality - High frequency strength in "+lid, 
						"MIMIC.4.WFDB","Observation","Clinical Observation",properties);
			map2concepts.put("HIFREQ_STRENGTH."+lid,map2c);

			map2c = OMOPUtil.addConcept(csvr.getConnection(), "SIGNAL_STRENGTH."+lid, 
						"Signal quality - Signal strength in "+lid, 
						"MIMIC.4.WFDB","Observation","Clinical Observation",properties);
			map2concepts.put("SIGNAL_STRENGTH."+lid,map2c);
		}

		for(String lid : MIMICLeadIDConstants.RESP_LABELS) {
			
			for(int i=0; i<IWFDBConceptConstants.SIGNAL_LABELS.length; i++) {
				String concept_code = IWFDBConceptConstants.SIGNAL_LABELS[i]+lid;
				String concept_name = IWFDBConceptConstants.SIGNAL_NAMES[i]+" in "+lid;
						
				IDbRecord map2c = OMOPUtil.addConcept(csvr.getConnection(), concept_code, concept_name,
					 	"MIMIC.4.WFDB","Physiological Signal","Record Artifact",properties);
				map2concepts.put(concept_code,map2c);
			}
			
			IDbRecord map2c = OMOPUtil.addConcept(csvr.getConnection(), "GLOBAL_QA."+lid, 
						"Signal quality - Total in "+lid, 
						"MIMIC.4.WFDB","Observation","Clinical Observation",properties);
			map2concepts.put("GLOBAL_QA."+lid,map2c);
		
			map2c = OMOPUtil.addConcept(csvr.getConnection(), "HIFREQ_STRENGTH."+lid, 
						"Signal quality - High frequency strength in "+lid, 
						"MIMIC.4.WFDB","Observation","Clinical Observation",properties);
			map2concepts.put("HIFREQ_STRENGTH."+lid,map2c);

			map2c = OMOPUtil.addConcept(csvr.getConnection(), "SIGNAL_STRENGTH."+lid, 
						"Signal quality - Signal strength in "+lid, 
						"MIMIC.4.WFDB","Observation","Clinical Observation",properties);
			map2concepts.put("SIGNAL_STRENGTH."+lid,map2c);
		}

		for(String lid : MIMICLeadIDConstants.COUNT_LABELS) {
			
			for(int i=0; i<IWFDBConceptConstants.SIGNAL_LABELS.length; i++) {
				String concept_code = IWFDBConceptConstants.SIGNAL_LABELS[i]+lid;
				String concept_name = IWFDBConceptConstants.SIGNAL_NAMES[i]+" in "+lid;
						
				IDbRecord map2c = OMOPUtil.addConcept(csvr.getConnection(), concept_code, concept_name,
					 	"MIMIC.4.WFDB","Physiological Signal","Record Artifact",properties);
				map2concepts.put(concept_code,map2c);
			}
			
			IDbRecord map2c = OMOPUtil.addConcept(csvr.getConnection(), "GLOBAL_QA."+lid, 
						"Signal quality - Total in "+lid, 
						"MIMIC.4.WFDB","Observation","Clinical Observation",properties);
			map2concepts.put("GLOBAL_QA."+lid,map2c);
		
			map2c = OMOPUtil.addConcept(csvr.getConnection(), "HIFREQ_STRENGTH."+lid, 
						"Signal quality - High frequency strength in "+lid, 
						"MIMIC.4.WFDB","Observation","Clinical Observation",properties);
			map2concepts.put("HIFREQ_STRENGTH."+lid,map2c);

			map2c = OMOPUtil.addConcept(csvr.getConnection(), "SIGNAL_STRENGTH."+lid, 
						"Signal quality - Signal strength in "+lid, 
						"MIMIC.4.WFDB","Observation","Clinical Observation",properties);
			map2concepts.put("SIGNAL_STRENGTH."+lid,map2c);

		}

		return(map2concepts);
	}
		
	/**
	 * Entry point for a whole import. xmlpath is joined to the group name with no separator added,
	 * so it must end in a file separator.
	 */
	public void xml2OMOP(String xmlpath, Properties properties) throws IOException, ECGDataNotAvailableException, ParserConfigurationException, IllegalArgumentException, SAXNotSupportedException, SAXNotRecognizedException, SAXException, SQLException
	{
		this.intializeDb(properties);

		System.out.println("vocab - "+vocabrec_);

		int n_imported = 0;

		// Expects a group/case/segment directory layout, with the ECG files held in the segment
		// directory.
		for(String group : FileUtil.getDirectoryList(xmlpath)) {
			
			System.out.println("Iterating through group "+group);
			
			for(String caseid : FileUtil.getDirectoryList(xmlpath+group+File.separator)) {

				System.out.println("Iterating through case "+group+":"+caseid);
				
				for(String casesegment : FileUtil.getDirectoryList(xmlpath+group+File.separator+caseid+File.separator)){
										
					System.out.println("Iterating through case "+group+":"+caseid+":"+casesegment);
					
					String[] xmlflist = FileUtil.getFileList(xmlpath+group+File.separator+caseid+File.separator+casesegment+File.separator);
					// A null or empty file list skips the directory without any output.
					if((xmlflist != null)&&(xmlflist.length > 0)) {
						for(String ecgfname : xmlflist) {
							// Only SEG0 files start a case, and _SEG0 must appear after index 0.
							// For "p1_SEG0.xml.gz" indexOf returns 2 and the file is taken;
							// "_SEG0.xml" gives 0 and is skipped.
							if((ecgfname.indexOf("_SEG0") > 0)&&(ecgfname.endsWith(".xml")||ecgfname.endsWith(".xml.gz"))) {
								this.importFirstSegment(group,caseid,casesegment,xmlpath,ecgfname,properties);
								// then the per-lead observations of SEG0, SEG1, ... up to the first missing segment
								String segdir = xmlpath+group+File.separator+caseid+File.separator+casesegment+File.separator;
								// n starts at 0, so SEG0 also gets its observations through
								// importSegment. For "p1_SEG0.xml" the loop tries p1_SEG0.xml,
								// p1_SEG1.xml and so on, and stops at the first file that does not
								// exist, so any later numbers are not imported.
								for(int n=0; new File(segdir+TextUtil.replaceString(ecgfname,"_SEG0.","_SEG"+n+".")).exists(); n++) {
									this.importSegment(group,caseid,casesegment,xmlpath,TextUtil.replaceString(ecgfname,"_SEG0.","_SEG"+n+"."),properties);
								}
								// Counts SEG0 starting files, not individual segments.
								n_imported++;
							}	
							else {
								System.out.println("skip non-segment file - "+ecgfname);
							}
						}
					}	
				}
			}
		}
		
		System.out.println("N imported "+n_imported);
	}

	// escapes single quotes for use inside an SQL string literal
	private static String sqlQuote(String value)
	{
		// For example, O'Neil becomes O''Neil. A null input returns null.
		return (value == null) ? null : value.replace("'","''");
	}

	/**
	 * Creates or reuses the location, care site, person and visit for a case, then adds one note
	 * for each custom concept code that the SEG0 file carries as metadata.
	 */
	public void importFirstSegment(String group, String caseid, String casesegment, String xmlpath, String ecgfname, Properties properties) throws IOException, ECGDataNotAvailableException, ParserConfigurationException, IllegalArgumentException, SAXNotSupportedException, SAXNotRecognizedException, SAXException, SQLException
	{
		String xmlfname = xmlpath+group+File.separator+caseid+File.separator+casesegment+File.separator+ecgfname;		
		
		ECG ecg = null;
		
		XMLLoader xmlloader = new XMLLoader();
		
		// walk the following segments to find the date of the last one
		Date last_date = null;
		// Walks SEG1 onward and keeps the date of the last existing segment, to use as the visit
		// end. This stops at the first gap or after 9999 segments.
		for(int n=1; n<10000; n++) {
			String lfn = TextUtil.replaceString(xmlfname,"_SEG0.","_SEG"+n+".");
			File f = new File(lfn);			
			if(!f.exists()) {
				break;
			}
			
			// The extension picks the loader, compared in upper case: .XML.GZ is read through
			// GZIPInputStream and .XML is loaded by path.
			if(lfn.toUpperCase().endsWith(".XML.GZ")) {
				ecg = new ECG(xmlloader.load(new GZIPInputStream(new FileInputStream(lfn)),ecgfname));			
			}
			else if(lfn.toUpperCase().endsWith(".XML")) {
				ecg = new ECG(xmlloader.load(lfn,false));			
			}
						
			last_date = ecg.getDate();
		}	
		
		System.out.println("importSegment file - "+xmlfname);
		// Loads SEG0 itself. This replaces ecg, so case ids, the visit start and notes all come
		// from SEG0 and not from the last segment.
		if(ecgfname.toUpperCase().endsWith(".XML.GZ")) {
			ecg = new ECG(xmlloader.load(new GZIPInputStream(new FileInputStream(xmlfname)),ecgfname));			
		}
		else if(ecgfname.toUpperCase().endsWith(".XML")) {
			ecg = new ECG(xmlloader.load(xmlfname,false));			
		}
			
		// The location and care site are both keyed by the same URL string, and the
		// place-of-service concept links the care site.
		IDbRecord loc = OMOPUtil.addLocation(locsvr_,"https://physionet.org/content/wfdb/",null,true);
		
		IDbRecord caresite = OMOPUtil.addCareSite(cssvr_,"https://physionet.org/content/wfdb/",
							loc.getInteger("location.location_id"),
							place_of_service_.getInteger("concept.concept_id"),true);
		
		String case_id = ecg.getMetaData("case.id");
		String case_data_id = ecg.getMetaData("case.data.id");

		// The person is matched on case.id as person_source_value, and the value is quoted through
		// sqlQuote.
		List<IDbRecord> tmpl = findByCondition("person_source_value = '"+sqlQuote(case_id)+"'");
		IDbRecord person = null;
		if(OMOPUtil.isValid(tmpl)) {
			person = tmpl.get(0);
		}
		else {
			// A new person gets fixed values: year_of_birth 1900, zero for owner, race, ethnicity
			// and source concepts, and the gender concept set below.
			person = new DbRecord();
			person.set("person.person_source_value",case_id);
			person.set("person.care_site_id",caresite.getInteger("care_site.care_site_id").intValue());
			person.set("person.year_of_birth",1900);
			person.set("person.owner_id",0);
			person.set("person.race_concept_id",0);
			person.set("person.ethnicity_concept_id",0);
			person.set("person.gender_source_concept_id",0);
			person.set("person.race_source_concept_id",0);
			person.set("person.ethnicity_source_concept_id",0);
			person.set("person.gender_concept_id",8551);

			insertIntoTable(person);
		}

		// Read from the record whether it was found or newly created. For a new record, this
		// relies on insertIntoTable having set person_id.
		int person_id = person.getInteger("person.person_id");

  	// With no SEG1 file, last_date is still null, so the visit starts and ends on the SEG0 date.
  	Date visit_start = ecg.getDate();
  	if(last_date == null) {
  		last_date = visit_start;
  	}

		IDbRecord visit = null;
		// A visit is reused only when person, exact start date and case.data.id all match.
		// Otherwise an inpatient research visit is added from the SEG0 date to last_date.
		tmpl = vsvr_.findByCondition("person_id = "+person_id+" AND visit_start_date = "+vsvr_.toDate(visit_start)+" AND visit_source_value = '"+sqlQuote(case_data_id)+"'");
		if(OMOPUtil.isValid(tmpl)) {
			visit = tmpl.get(0);
		}
		else {
			visit = OMOPUtil.addVisit(vsvr_, 
						 person_id, caresite.getInteger("care_site.care_site_id"),
						 0, visit_start, last_date, 
						 inpatient_concept_.getInteger("concept.concept_id"),
						 research_type_.getInteger("concept.concept_id"),case_data_id,true);
		}
		
		// Every key in the concept map is tried as a metadata name, including the per-lead keys.
		// Only keys present in the ECG metadata produce a note, tagged WFDB.meta. followed by the
		// key and the file name.
		for(String id : this.map2concepts_.keySet()) {
			if(ecg.getMetaData(id) != null) {
				IDbRecord noterec = OMOPUtil.addNote(nsvr_,person, visit,
					"WFDB.meta."+id,ecg.getMetaData(id),ecgfname,
					notetype_concept_.getInteger("concept.concept_id"), 
					map2concepts_.get(id).getInteger("concept.concept_id"),
					english_.getInteger("concept.concept_id"),
					encoding_.getInteger("concept.concept_id"),true);
				System.out.println("Added note - "+noterec);
			}
		}
	}

	/**
	 * Adds three quality observations for each lead present in one segment file. It expects the
	 * person and visit to exist already, and an empty lookup makes get(0) throw.
	 */
	public void importSegment(String group, String caseid, String casesegment, String xmlpath, String ecgfname, Properties properties) throws IOException, ECGDataNotAvailableException, ParserConfigurationException, IllegalArgumentException, SAXNotSupportedException, SAXNotRecognizedException, SAXException, SQLException
	{
		String xmlfname = xmlpath+group+File.separator+caseid+File.separator+casesegment+File.separator+ecgfname;		
		
		System.out.println("importSegment file - "+xmlfname);
		
		// Takes the segment number from the file name. For "p1_SEG12.xml.gz" the text after _SEG
		// is "12.xml.gz", and cutting at the first dot gives "12".
		String segfrag_id = ecgfname.substring(ecgfname.indexOf("_SEG")+4);
		segfrag_id = segfrag_id.substring(0,segfrag_id.indexOf("."));

		ECG ecg = null;
		XMLLoader xmlloader = new XMLLoader();
		if(ecgfname.toUpperCase().endsWith(".XML.GZ")) {
			ecg = new ECG(xmlloader.load(new GZIPInputStream(new FileInputStream(xmlfname)),ecgfname));			
		}
		else if(ecgfname.toUpperCase().endsWith(".XML")) {
			ecg = new ECG(xmlloader.load(xmlfname,false));			
		}
			
    Date visit_start = ecg.getDate();
  	System.out.println("Import data segment "+xmlfname+" ECG date "+ecg.getDate());
						
		String case_id = ecg.getMetaData("case.id");
		String case_data_id = ecg.getMetaData("case.data.id");
		
		// The person must have been inserted by importFirstSegment for the same case.id.
		List<IDbRecord> tmpl = findByCondition("person_source_value = '"+sqlQuote(case_id)+"'");
		IDbRecord person = tmpl.get(0);	
		int person_id = person.getInteger("person.person_id");
				
		// Uses <= here, so any later segment date still finds the visit that began at SEG0. If
		// several visits match, the first row returned is used.
		tmpl = vsvr_.findByCondition("person_id = "+person_id+" AND visit_start_date <= "+vsvr_.toDate(visit_start)+" AND visit_source_value = '"+sqlQuote(case_data_id)+"'");
		IDbRecord visit = tmpl.get(0);	
		int visit_occurrence_id = visit.getInteger("visit_occurrence.visit_occurrence_id");		
		
		// Each observation source value is case.data.id, SEG plus the number, and the lead label
		// joined by bars, for example ID|SEG12|II. The value is the QA number as text.
		for(String lid : MIMICLeadIDConstants.LEAD_ECG_LABELS) {
			IEcgLead lead = ecg.getLead(lid);
			if(lead != null) {
				IEcgQA leadqa = lead.getLeadQA();	
				
				// The concept passed is the map entry for the quality key and this lead. Its key
				// has to exist in the map built by formCustomConcepts.
				IDbRecord obrec = OMOPUtil.addObservation(obsvr_, person_id, visit_occurrence_id,
							0,  visit_start, 
							case_data_id+"|SEG"+segfrag_id+"|"+lid,
							""+leadqa.getTotalQA(),
							map2concepts_.get("GLOBAL_QA."+lid),
							0, ehrtype_concept_.getInteger("concept.concept_id"),
							true);		
				
				obrec = OMOPUtil.addObservation(obsvr_, person_id, visit_occurrence_id,
							0,  visit_start, 
							case_data_id+"|SEG"+segfrag_id+"|"+lid,
							""+leadqa.getHiFreqStrength(),
							map2concepts_.get("HIFREQ_STRENGTH."+lid),
							0, ehrtype_concept_.getInteger("concept.concept_id"),
							true);		
				
				obrec = OMOPUtil.addObservation(obsvr_, person_id, visit_occurrence_id,
							0,  visit_start, 
							case_data_id+"|SEG"+segfrag_id+"|"+lid,
							""+leadqa.getSignalStrength(),
							map2concepts_.get("SIGNAL_STRENGTH."+lid),
							0, ehrtype_concept_.getInteger("concept.concept_id"),
							true);		
			}
		}

		// Same three observations for BP labels, then for respiration and count labels below.
		// Labels with no lead in this ECG are skipped.
		for(String lid : MIMICLeadIDConstants.BP_LABELS) {
			IEcgLead lead = ecg.getLead(lid);
			if(lead != null) {
				IEcgQA leadqa = lead.getLeadQA();	
				
				IDbRecord obrec = OMOPUtil.addObservation(obsvr_, person_id, visit_occurrence_id,
							0,  visit_start, 
							case_data_id+"|SEG"+segfrag_id+"|"+lid,
							""+leadqa.getTotalQA(),
							map2concepts_.get("GLOBAL_QA."+lid),
							0, ehrtype_concept_.getInteger("concept.concept_id"),
							true);		
				
				obrec = OMOPUtil.addObservation(obsvr_, person_id, visit_occurrence_id,
							0,  visit_start, 
							case_data_id+"|SEG"+segfrag_id+"|"+lid,
							""+leadqa.getHiFreqStrength(),
							map2concepts_.get("HIFREQ_STRENGTH."+lid),
							0, ehrtype_concept_.getInteger("concept.concept_id"),
							true);		
				
				obrec = OMOPUtil.addObservation(obsvr_, person_id, visit_occurrence_id,
							0,  visit_start, 
							case_data_id+"|SEG"+segfrag_id+"|"+lid,
							""+leadqa.getSignalStrength(),
							map2concepts_.get("SIGNAL_STRENGTH."+lid),
							0, ehrtype_concept_.getInteger("concept.concept_id"),
							true);		
			}
		}

		for(String lid : MIMICLeadIDConstants.RESP_LABELS) {
			IEcgLead lead = ecg.getLead(lid);
			if(lead != null) {
				IEcgQA leadqa = lead.getLeadQA();	
				
				IDbRecord obrec = OMOPUtil.addObservation(obsvr_, person_id, visit_occurrence_id,
							0,  visit_start, 
							case_data_id+"|SEG"+segfrag_id+"|"+lid,
							""+leadqa.getTotalQA(),
							map2concepts_.get("GLOBAL_QA."+lid),
							0, ehrtype_concept_.getInteger("concept.concept_id"),
							true);		
				
				obrec = OMOPUtil.addObservation(obsvr_, person_id, visit_occurrence_id,
							0,  visit_start, 
							case_data_id+"|SEG"+segfrag_id+"|"+lid,
							""+leadqa.getHiFreqStrength(),
							map2concepts_.get("HIFREQ_STRENGTH."+lid),
							0, ehrtype_concept_.getInteger("concept.concept_id"),
							true);		
				
				obrec = OMOPUtil.addObservation(obsvr_, person_id, visit_occurrence_id,
							0,  visit_start, 
							case_data_id+"|SEG"+segfrag_id+"|"+lid,
							""+leadqa.getSignalStrength(),
							map2concepts_.get("SIGNAL_STRENGTH."+lid),
							0, ehrtype_concept_.getInteger("concept.concept_id"),
							true);		
			}
		}
		
		for(String lid : MIMICLeadIDConstants.COUNT_LABELS) {
			IEcgLead lead = ecg.getLead(lid);
			if(lead != null) {
				IEcgQA leadqa = lead.getLeadQA();	
				
				IDbRecord obrec = OMOPUtil.addObservation(obsvr_, person_id, visit_occurrence_id,
							0,  visit_start, 
							case_data_id+"|SEG"+segfrag_id+"|"+lid,
							""+leadqa.getTotalQA(),
							map2concepts_.get("GLOBAL_QA."+lid),
							0, ehrtype_concept_.getInteger("concept.concept_id"),
							true);		
				
				obrec = OMOPUtil.addObservation(obsvr_, person_id, visit_occurrence_id,
							0,  visit_start, 
							case_data_id+"|SEG"+segfrag_id+"|"+lid,
							""+leadqa.getHiFreqStrength(),
							map2concepts_.get("HIFREQ_STRENGTH."+lid),
							0, ehrtype_concept_.getInteger("concept.concept_id"),
							true);		
				
				obrec = OMOPUtil.addObservation(obsvr_, person_id, visit_occurrence_id,
							0,  visit_start, 
							case_data_id+"|SEG"+segfrag_id+"|"+lid,
							""+leadqa.getSignalStrength(),
							map2concepts_.get("SIGNAL_STRENGTH."+lid),
							0, ehrtype_concept_.getInteger("concept.concept_id"),
							true);		
			}
		}		
	}
	
	/**
	 * args[0] is the configuration file passed to ConfigurationManager, and args[1] is the root
	 * XML directory. Any exception, including missing arguments, is printed and ends the run.
	 */
	public static void main(String[] args)
	{
		try {
			ConfigurationManager cfg_mgr = ConfigurationManager.getInstance(args[0]);
			Properties properties = cfg_mgr.getProperties();
					
			String xmlpath = args[1];
			
			WFDB2OMOP converter = new WFDB2OMOP();
			converter.setProperties(properties);
			// The connection must be open before xml2OMOP, because intializeDb hands
			// getConnection() to every helper.
			converter.openConnection(properties);
			
			Date startd = new Date();
			
			converter.xml2OMOP(xmlpath,properties);
			
			converter.close();
			
			Date stopd = new Date();
						
			// Integer division gives whole minutes. For example, 150000 ms / 60000 = 2, so runs
			// under a minute print 0.
			System.out.println("Run time "+(stopd.getTime() - startd.getTime())/(60*1000)+" mins");	

		} 
		catch(Exception err) {
			err.printStackTrace();
		} 
	}
}
