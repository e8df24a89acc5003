package org.obtetec.mimic4.importer.omop;

import static org.junit.jupiter.api.Assertions.*;
import static org.obtetec.OmopTestDb.column;
import static org.obtetec.OmopTestDb.printed;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obtetec.OmopTestDb;

import com.imedicalsolutions.configuration.ConfigurationManager;

class OmopImportersTest
{
	@TempDir
	File dir;

	@Test
	void adaptiveRepresentationWritesMeasurementsAndObservations() throws Exception
	{
		OmopTestDb.resetWithCase();
		AdaptiveRepresentation2OMOP.main(new String[] { OmopTestDb.settings(dir), OmopTestDb.numericsTree(dir, 40) });

		// PVC (LOINC.XXXX) gets one local concept; SQI is an Observation concept
		List<String> pvc = column("SELECT concept_id FROM concept WHERE concept_code = 'PVC' AND vocabulary_id = 'MIMIC.4.WFDB'");
		assertEquals(1, pvc.size());
		assertEquals(List.of("3024171", "3027018", "40762499", pvc.get(0)),
			column("SELECT DISTINCT measurement_concept_id FROM measurement ORDER BY 1"));
		assertEquals(List.of("2000000003"), column("SELECT DISTINCT observation_concept_id FROM observation"));
		assertTrue(column("SELECT measurement_source_value FROM measurement WHERE measurement_concept_id = 3027018 ORDER BY measurement_id")
			.get(0).startsWith("p19000001-0001.csv.HR|[VALUE]:72.0;[CHANGING]:false;[SAMPLE_SEC]:60;"));
		// each subsample and turning-point row names a stored row of the same value by the id its insert returned
		assertTrue(column("SELECT count(*) FROM measurement WHERE measurement_source_value LIKE '%[REFMXID]:%'").get(0).compareTo("0") > 0);
		assertEquals(List.of("0"), column("SELECT count(*) FROM measurement m WHERE measurement_source_value LIKE '%[REFMXID]:%'"
			+" AND NOT EXISTS (SELECT 1 FROM measurement r WHERE r.value_as_number = m.value_as_number"
			+" AND r.measurement_id = substring(m.measurement_source_value from '\\[REFMXID\\]:([0-9]+)')::int)"));
	}

	/** An absent row is an empty list, so the lookups fail on get(0), not on a null. */
	@Test
	void lookupOfAnAbsentVocabularyFailsOnTheEmptyList() throws Exception
	{
		OmopTestDb.reset();
		Properties p = ConfigurationManager.getInstance(OmopTestDb.settings(dir)).getProperties();
		AdaptiveRepresentation2OMOP loader = new AdaptiveRepresentation2OMOP();
		loader.setProperties(p);
		loader.openConnection(p);
		assertThrows(IndexOutOfBoundsException.class, () -> loader.intializeDb(p));
		loader.close();
	}

	@Test
	void arBufferSubsampleTiming()
	{
		Date t0 = new Date(4102480800000L);
		ARBuffer buffer = new ARBuffer("HR", 5, t0, 70);
		buffer.setSampleSeconds(10);
		// steps of 10 s from one second before the first sample
		assertEquals(t0.getTime()+9000, buffer.getNextSubsampleDate().getTime());
		assertTrue(buffer.addSample(t0, 70));
		assertEquals(70.0, buffer.getSubsample());
		assertFalse(buffer.addSample(t0, 90), "not later than the last subsample");
		assertEquals(70.0, buffer.getSubsample());
		assertTrue(buffer.addSample(new Date(t0.getTime()+10000), 75));
		assertEquals(t0.getTime()+10000, buffer.getLastSubsampleDate().getTime());
		// the window holds 70, 70, 90, 75
		assertEquals(72.5, buffer.doubleMedian());
		assertEquals(76.25, buffer.doubleMean());
	}

	@Test
	void configAndBufferMainsPrint() throws Exception
	{
		assertEquals("Config: HR Buffer size: 100 samples Base SR: 600s Delta SR: 10s ABS Threshold: 5 % Threshold: 20",
			printed(() -> ARConfig.main(new String[] { "HR", "100", "600", "10", "5", "20", "2.5" })).trim());
		assertTrue(printed(() -> ARBuffer.main(new String[] { "HR", "100", "600" })).startsWith("Config: TimeSeriesBuffer[1 of 100]"));
		assertEquals("isTurningPoint() : [N=0] empty", printed(() -> TurningPointBuffer.main(new String[] { "measurement.value_as_number" })).trim());
	}
}
