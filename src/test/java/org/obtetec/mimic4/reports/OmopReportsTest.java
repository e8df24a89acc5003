/*
 * Loads the numerics CSV tree into the test OMOP database once for the class. It then runs the
 * CSVTrends and ExportOMOP2CSV entry points against that database and checks the files they write.
 * The directory and config path are static so that the @BeforeAll load and every test share one
 * database state, which the tests only read.
 */
package org.obtetec.mimic4.reports;

import static org.junit.jupiter.api.Assertions.*;
import static org.obtetec.OmopTestDb.column;
import static org.obtetec.Mains.printed;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obtetec.OmopTestDb;
import org.obtetec.mimic4.importer.omop.AdaptiveRepresentation2OMOP;

import com.imedicalsolutions.database.DbRecord;
import com.imedicalsolutions.database.IDbRecord;

/** The reports read back what AdaptiveRepresentation2OMOP loaded from a numerics CSV. */
class OmopReportsTest
{
	@TempDir
	static File dir;
	static String conf;

	@BeforeAll
	static void load() throws Exception
	{
		// The reset leaves only the one case, so the counts checked later reflect this load alone.
		OmopTestDb.resetWithCase();
		conf = OmopTestDb.settings(dir);
		AdaptiveRepresentation2OMOP.main(new String[] { conf, OmopTestDb.numericsTree(dir, 20) });
	}

	@Test
	void csvTrendsWritesTheSampledRowsOfOneSignal() throws Exception
	{
		File csv = new File(dir, "trends.csv");
		// After config, segment and signal come 0 and 10, then the output file; the check below
		// allows at most 10 data rows after the header.
		CSVTrends.main(new String[] { conf, "p19000001-0001", "HR", "0", "10", csv.getPath() });
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals("HR,SAMPLE_SEC,ARCONFIG.BASESRS,TS.LASTSUBDATE,TS.NEXTSUBDATE,TS.MEDIAN,TS.MEAN,TS.STDDEV,CHANGING,TS.DATE,VALUE,SUBSAMPLE", lines.get(0));
		// The TS.DATE column is epoch milliseconds, so the expected value is parsed in the JVM's
		// default time zone.
		long t0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2100-01-01 10:00:00").getTime();
		assertEquals("HR,60,60,2100-01-01 10:00:00,2100-01-01 10:01:00,72.000,72.000,0.000,false,"+t0+",72.0,1", lines.get(1));
		// rows naming another row ([REFMXID]) are left out, so each row written has its own time
		assertTrue(lines.size() > 2 && lines.size() <= 11, lines.toString());
		// Times must strictly rise, which also proves that no two written rows share a time.
		for ( int i = 2; i < lines.size(); i++ )
			assertTrue(Long.parseLong(lines.get(i).split(",")[9]) > Long.parseLong(lines.get(i-1).split(",")[9]), lines.toString());
		// a row is subsampled when a source value ends with a reference to its whole id
		IDbRecord ref = new DbRecord();
		// hasSubSample must match only 162, the id after [REFMXID]; 16 is a prefix of it and must
		// not match.
		ref.set("measurement.measurement_source_value", "x;[SUBSAMPLE]:1;[REFMXID]:162");
		assertFalse(new CSVTrends().hasSubSample(16, List.of(ref)));
		assertTrue(new CSVTrends().hasSubSample(162, List.of(ref)));
	}

	@Test
	void exportOMOP2CSVWritesEveryMeasurementOfThePerson() throws Exception
	{
		// printed captures what main writes to standard output.
		String out = printed(() -> ExportOMOP2CSV.main(new String[] { conf, dir.getPath()+File.separator }));
		assertTrue(out.contains("Exported 1 patients"), out);
		List<String> lines = Files.readAllLines(new File(dir, "mimic4_measurements.csv").toPath());
		assertEquals("person_id,visit_occurrence_id,measurement_concept_id,measurement_datetime,measurement_type_concept_id,value_as_number,"
			+"value_as_concept_id,unit_concept_id,range_low,range_high,measurement_source_value,unit_source_value,value_source_value", lines.get(0));
		// One CSV line per row of the measurement table, header excluded.
		assertEquals(column("SELECT count(*) FROM measurement").get(0), String.valueOf(lines.size()-1));
		assertTrue(lines.get(1).startsWith("1,1,3024171,2100-01-01 10:00:00,2000000005,16.0,null,8541,0.0,0.0,\"p19000001-0001.csv.RESP|[VALUE]:16.0;"), lines.get(1));
	}
}
