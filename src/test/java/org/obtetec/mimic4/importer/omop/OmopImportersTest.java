/*
 * Tests the MIMIC-4 OMOP importers against the test database in OmopTestDb, which is reset before
 * each test. WFDB2OMOP loads XML segments as person, visit, note and observation rows.
 * ImportWFDBCSV2OMOP and AdaptiveRepresentation2OMOP load numeric CSV trees as measurements and
 * observations. Results are checked by SQL through OmopTestDb.column, whose values come back as
 * strings. The adaptive-representation buffers and configs are also checked on their own through
 * their timing rules and printed mains.
 */
package org.obtetec.mimic4.importer.omop;

import static org.junit.jupiter.api.Assertions.*;
import static org.obtetec.OmopTestDb.column;
import static org.obtetec.Mains.printed;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obtetec.EcgFiles;
import org.obtetec.OmopTestDb;

import com.ccsi.xml.ecg.datamodel.ECG;

class OmopImportersTest
{
	@TempDir
	File dir;

	/** Segments SEG0 and SEG1 of case p19000001-0001, 10 minutes apart, with leads II, AVR and ABP. */
	@Test
	void wfdb2omopLoadsACaseAndAnObservationPerLeadAndSegment() throws Exception
	{
		OmopTestDb.reset();
		// The case folder sits under xml/p19/p19000001/, the layout WFDB2OMOP walks from the xml
		// root.
		File segdir = new File(dir, "xml/p19/p19000001/p19000001-0001");
		for ( int n = 0; n < 2; n++ )
		{
			ECG ecg = new ECG();
			ecg.setMetaData("case.id", "p19000001");
			ecg.setMetaData("case.data.id", "p19000001-0001");
			ecg.setMetaData("wfdb.signal.format.II", "212");
			// Month 0 is January, and minute 10*n dates the segments 10:00 and 10:10, which become
			// the visit's start and end.
			ecg.setDate(new GregorianCalendar(2100, 0, 1, 10, 10*n, 0).getTime());
			ecg.setSignalData("II", EcgFiles.wave(1250, 125), 125, 1);
			ecg.setSignalData("AVR", EcgFiles.wave(1250, 125), 125, 1);
			int[] abp = EcgFiles.wave(1250, 125);
			// Adds 300 to every second ABP sample from sample n, so the two segments' ABP leads
			// differ.
			for ( int i = n; i < abp.length; i += 2 )
				abp[i] += 300;
			ecg.setSignalData("ABP", abp, 125, 1);
			EcgFiles.writeGz(ecg, new File(segdir, "p19000001-0001_0001_SEG"+n+".xml.gz"));
		}
		String conf = OmopTestDb.settings(dir);
		WFDB2OMOP.main(new String[] { conf, dir.getPath()+"/xml/" });

		assertEquals(List.of("Tufts Medical Center MIMIC-4 WFDB Vocabulary"), column("SELECT vocabulary_name FROM vocabulary WHERE vocabulary_id = 'MIMIC.4.WFDB'"));
		assertEquals(List.of("p19000001 0 8551"), column("SELECT person_source_value||' '||owner_id||' '||gender_concept_id FROM person"));
		assertEquals(List.of("p19000001-0001 2100-01-01 10:00:00 2100-01-01 10:10:00"),
			column("SELECT visit_source_value||' '||visit_start_datetime||' '||visit_end_datetime FROM visit_occurrence"));
		// One note per metadata entry, titled with its key prefixed by "WFDB.meta.".
		assertEquals(List.of("WFDB.meta.case.data.id p19000001-0001", "WFDB.meta.case.id p19000001", "WFDB.meta.wfdb.signal.format.II 212"),
			column("SELECT note_title||' '||note_text FROM note ORDER BY 1"));
		// GLOBAL_QA, HIFREQ_STRENGTH and SIGNAL_STRENGTH of each lead and segment
		for ( int n = 0; n < 2; n++ )
			for ( String lead : new String[] { "II", "AVR", "ABP" } )
			{
				com.ccsi.ecg.IEcgQA qa = EcgFiles.readGz(new File(segdir, "p19000001-0001_0001_SEG"+n+".xml.gz")).getLead(lead).getLeadQA();
				// Each lead and segment yields three observations ordered by concept code,
				// compared with the lead QA read back from the gzipped file.
				assertEquals(List.of(""+qa.getTotalQA(), ""+qa.getHiFreqStrength(), ""+qa.getSignalStrength()),
					column("SELECT o.value_as_number FROM observation o JOIN concept c ON c.concept_id = o.observation_concept_id"
						+" WHERE observation_source_value = 'p19000001-0001|SEG"+n+"|"+lead+"' ORDER BY c.concept_code"), lead+n);
			}
		// 2 segments × 3 leads × 3 values = 18.
		assertEquals(List.of("18"), column("SELECT count(*) FROM observation"));

		// a second run finds the vocabulary, concepts, person, visit, notes and observations instead of adding them again
		List<String> concepts = column("SELECT count(*) FROM concept");
		WFDB2OMOP.main(new String[] { conf, dir.getPath()+"/xml/" });
		assertEquals(concepts, column("SELECT count(*) FROM concept"));
		// In order: vocabulary, person, visit, location, notes and observations, all unchanged
		// after the second run.
		assertEquals(List.of("1 1 1 1 3 18"), column("SELECT (SELECT count(*) FROM vocabulary WHERE vocabulary_id = 'MIMIC.4.WFDB')||' '||(SELECT count(*) FROM person)"
			+"||' '||(SELECT count(*) FROM visit_occurrence)||' '||(SELECT count(*) FROM location)||' '||(SELECT count(*) FROM note)||' '||(SELECT count(*) FROM observation)"));
	}

	@Test
	void adaptiveRepresentationWritesMeasurementsAndObservations() throws Exception
	{
		OmopTestDb.resetWithCase();
		AdaptiveRepresentation2OMOP.main(new String[] { OmopTestDb.settings(dir), OmopTestDb.numericsTree(dir, 40) });

		// PVC (LOINC.XXXX) gets one local concept; SQI is an Observation concept
		List<String> pvc = column("SELECT concept_id FROM concept WHERE concept_code = 'PVC' AND vocabulary_id = 'MIMIC.4.WFDB'");
		assertEquals(1, pvc.size());
		// ORDER BY 1 on the concept id puts the local PVC concept last, after 40762499.
		assertEquals(List.of("3024171", "3027018", "40762499", pvc.get(0)),
			column("SELECT DISTINCT measurement_concept_id FROM measurement ORDER BY 1"));
		assertEquals(List.of("2000000003"), column("SELECT DISTINCT observation_concept_id FROM observation"));
		assertTrue(column("SELECT measurement_source_value FROM measurement WHERE measurement_concept_id = 3027018 ORDER BY measurement_id")
			.get(0).startsWith("p19000001-0001.csv.HR|[VALUE]:72.0;[CHANGING]:false;[SAMPLE_SEC]:60;"));
		// the HR step from about 72 to 110 (over 10 %) switches to the delta sampling rate
		assertNotEquals(List.of("0"), column("SELECT count(*) FROM measurement WHERE measurement_source_value LIKE '%.HR|%[CHANGING]:true;[SAMPLE_SEC]:5;%'"));
		// each subsample and turning-point row names a stored row of the same value by the id its insert returned
		assertTrue(column("SELECT count(*) FROM measurement WHERE measurement_source_value LIKE '%[REFMXID]:%'").get(0).compareTo("0") > 0);
		// The regex pulls the referenced id out of the source value, and no row may point to an id
		// whose value differs.
		assertEquals(List.of("0"), column("SELECT count(*) FROM measurement m WHERE measurement_source_value LIKE '%[REFMXID]:%'"
			+" AND NOT EXISTS (SELECT 1 FROM measurement r WHERE r.value_as_number = m.value_as_number"
			+" AND r.measurement_id = substring(m.measurement_source_value from '\\[REFMXID\\]:([0-9]+)')::int)"));
	}

	@Test
	void importWFDBCSV2OMOPWritesEveryValueOnce() throws Exception
	{
		OmopTestDb.resetWithCase();
		String src = OmopTestDb.numericsTree(dir, 40);
		// the first missing SPO2 written NA in upper case
		Path csv = new File(src, "p19/p19000001/p19000001-0001/p19000001-0001n.csv").toPath();
		// Only the first empty field changes, so every other missing value stays empty.
		Files.writeString(csv, Files.readString(csv).replaceFirst(",,", ",NA,"));
		String conf = OmopTestDb.settings(dir);
		ImportWFDBCSV2OMOP.main(new String[] { conf, src });

		// HR: the 40 values (numeric result type), no derived rows without a summary period
		assertEquals(List.of("2000000005 40"), column("SELECT measurement_type_concept_id||' '||count(*) FROM measurement"
			+" WHERE measurement_concept_id = 3027018 GROUP BY measurement_type_concept_id ORDER BY 1"));
		assertEquals(List.of("34"), column("SELECT count(*) FROM measurement WHERE measurement_concept_id = 40762499"));
		assertEquals(List.of("p19000001-0001.HR|72.0 2100-01-01 10:00:00 72"), column("SELECT measurement_source_value||' '||measurement_datetime"
			+"||' '||value_as_number FROM measurement ORDER BY measurement_id LIMIT 1"));
		// SQI is an Observation concept; PVC (LOINC.XXXX) gets a local concept
		assertEquals(List.of("40"), column("SELECT count(*) FROM observation WHERE observation_concept_id = 2000000003"));
		assertEquals(List.of("40"), column("SELECT count(*) FROM measurement m JOIN concept c ON c.concept_id = m.measurement_concept_id"
			+" WHERE c.concept_code = 'PVC' AND c.vocabulary_id = 'MIMIC.4.WFDB'"));

		// summarised by the minute (derived value type): medians of 10:00, 10:01, 10:02 and of the last rows, 10:03:00-10:03:15
		ImportWFDBCSV2OMOP.main(new String[] { conf, src, "0", "-1", "1", "MEDIAN" });
		assertEquals(List.of("73", "73.5", "111.5", "111.5"), column("SELECT value_as_number FROM measurement"
			+" WHERE measurement_concept_id = 3027018 AND measurement_type_concept_id = 2000000007 ORDER BY measurement_id"));
	}

	/** RESP left out of the vitals map: both loaders keep its local concept in the map for the later rows. */
	@Test
	void unmappedLabelKeepsItsLocalConcept() throws Exception
	{
		OmopTestDb.resetWithCase();
		Properties p = new Properties();
		try ( Reader in = new FileReader(OmopTestDb.settings(dir)) )
		{
			p.load(in);
		}
		// Removes RESP's entry from the '|'-separated vitals map, so RESP has no standard concept.
		p.setProperty("mimic.4.vitals.map", p.getProperty("mimic.4.vitals.map").replace("|RESP=LOINC.3024171;UCUM.8541", ""));
		String src = OmopTestDb.numericsTree(dir, 3);
		// Each importer needs setProperties and openConnection before load, and close after it.
		ImportWFDBCSV2OMOP importer = new ImportWFDBCSV2OMOP();
		importer.setProperties(p);
		importer.openConnection(p);
		importer.load(src, p);
		importer.close();
		AdaptiveRepresentation2OMOP ar = new AdaptiveRepresentation2OMOP();
		ar.setProperties(p);
		ar.openConnection(p);
		ar.load(src, p);
		ar.close();
		List<String> resp = column("SELECT concept_id FROM concept WHERE concept_code = 'RESP' AND vocabulary_id = 'MIMIC.4.WFDB'");
		// The second loader finds the concept the first one created rather than adding another.
		assertEquals(1, resp.size());
		assertEquals(resp.get(0), importer.vitals_map_.get("RESP").get("concept.concept_id"));
		assertEquals(resp.get(0), ar.vitals_map_.get("RESP").get("concept.concept_id"));
	}

	@Test
	void arBufferSubsampleTiming()
	{
		Date t0 = new Date(4102480800000L);
		// 70 is the first value, and the sample step is set to 10 s on the next line.
		ARBuffer buffer = new ARBuffer("HR", 5, t0, 70);
		buffer.setSampleSeconds(10);
		// steps of 10 s from one second before the first sample
		assertEquals(t0.getTime()+9000, buffer.getNextSubsampleDate().getTime());
		// The first sample is taken even though t0 is earlier than the next subsample time.
		assertTrue(buffer.addSample(t0, 70));
		assertEquals(70.0, buffer.getSubsample());
		assertFalse(buffer.addSample(t0, 90), "not later than the last subsample");
		assertEquals(70.0, buffer.getSubsample());
		assertFalse(buffer.addSample(new Date(t0.getTime()+5000), 80), "before the next subsample time");
		// A sample exactly at the next subsample time is taken and moves that time 10 s on.
		assertTrue(buffer.addSample(new Date(t0.getTime()+10000), 75));
		assertEquals(t0.getTime()+10000, buffer.getLastSubsampleDate().getTime());
		assertEquals(t0.getTime()+20000, buffer.getNextSubsampleDate().getTime());
	}

	@Test
	void configAndBufferMainsPrint() throws Exception
	{
		// Seven arguments are given, but the printed line shows only the first six; 2.5 does not
		// appear.
		assertEquals("Config: HR Buffer size: 100 samples Base SR: 600s Delta SR: 10s ABS Threshold: 5 % Threshold: 20",
			printed(() -> ARConfig.main(new String[] { "HR", "100", "600", "10", "5", "20", "2.5" })).trim());
		assertTrue(printed(() -> ARBuffer.main(new String[] { "HR", "100", "600" })).startsWith("Config: TimeSeriesBuffer[0 of 100]"));
		// An empty turning-point buffer reports N=0 and "empty".
		assertEquals("isTurningPoint() : [N=0] empty", printed(() -> TurningPointBuffer.main(new String[] { "measurement.value_as_number" })).trim());
	}
}
