/*
 * Imports the numerics tree into a reset OMOP database with ImportWFDBCSV2OMOP, then runs
 * ScanSignal for HR and checks its pipe-separated output. The output must hold a header, one line
 * per stored HR value and running statistics. The mean and median on the last line are compared
 * with those the database computes over all HR rows.
 */
package org.obtetec.mimic4.util;

import static org.junit.jupiter.api.Assertions.*;
import static org.obtetec.OmopTestDb.column;
import static org.obtetec.Mains.printed;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obtetec.OmopTestDb;
import org.obtetec.mimic4.importer.omop.ImportWFDBCSV2OMOP;

class ScanSignalTest
{
	@TempDir
	File dir;

	/** The rows ImportWFDBCSV2OMOP wrote for HR, with the statistics of a 100-value window. */
	@Test
	void scanSignalPrintsTheImportedSeries() throws Exception
	{
		OmopTestDb.resetWithCase();
		String conf = OmopTestDb.settings(dir);
		ImportWFDBCSV2OMOP.main(new String[] { conf, OmopTestDb.numericsTree(dir, 40) });
		String[] lines = printed(() -> ScanSignal.main(new String[] { conf, "p19000001-0001", "HR" })).trim().split("\\R");

		assertEquals("CASEID|Signal|Concept ID|Seconds|Value|Delta|Mean|Median|Stdev", lines[0]);
		// A header plus the 40 rows of the tree.
		assertEquals(41, lines.length);
		String[] first = lines[1].split("\\|");
		// The Seconds field is left out; the first value has zero delta and stdev and is its own
		// mean and median.
		assertEquals("p19000001-0001 HR 3027018 72.0 0.0 72.0 72.0 0.0", String.join(" ", first[0], first[1], first[2], first[4], first[5], first[6], first[7], first[8]));
		// the window (40 rows, of 100) covers every row
		String[] last = lines[40].split("\\|");
		String[] all = column("SELECT avg(value_as_number)||' '||percentile_cont(0.5) WITHIN GROUP (ORDER BY value_as_number)"
			+" FROM measurement WHERE measurement_concept_id = 3027018").get(0).split(" ");
		// The tolerance of 1e-9 absorbs floating-point differences between the Java and SQL
		// results.
		assertEquals(Double.parseDouble(all[0]), Double.parseDouble(last[6]), 1e-9);
		assertEquals(Double.parseDouble(all[1]), Double.parseDouble(last[7]), 1e-9);
	}
}
