/*
 * Tests ImportIDs.main on gzipped segments in a temporary folder. Each test writes segment files,
 * a visits CSV and an AF CSV, runs the importer, then reads the segments back. The first test
 * checks the subject and visit metadata stamped on each segment, the AF flag, the copy made under
 * xml/afib for a subject with an AF row, and that the signal is unchanged. The second test checks
 * that rows with a missing last field are still imported.
 */
package org.obtetec.b2ai.importer.clinical;

import static org.junit.jupiter.api.Assertions.*;

import com.ccsi.xml.ecg.datamodel.ECG;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obtetec.EcgFiles;

class ImportIDsTest
{
	@TempDir
	File dir;

	@Test
	void stampsVisitsAndCopiesAFSubjects() throws Exception
	{
		// 1250 samples at 125 Hz is 10 s of wave. Both records share this array, so the signal
		// check further down compares against it.
		int[] ii = EcgFiles.wave(1250, 125);
		for ( String rec : new String[] { "81739927", "82000001" } )
		{
			ECG ecg = new ECG();
			ecg.setMetaData("case.data.id", "r");
			ecg.setSignalData("II.ORIGINAL", ii, 125, 1);
			// The path is the record's first two digits, then the record id twice, e.g. 81739927
			// gives xml/81/81739927/81739927/r_SEG0.xml.gz; the file prefix r matches
			// case.data.id.
			EcgFiles.writeGz(ecg, new File(dir, "xml/"+rec.substring(0, 2)+"/"+rec+"/"+rec+"/r_SEG0.xml.gz"));
		}
		File visits = new File(dir, "visits.csv");
		// Record 81739927 belongs to subject 10000032, who has an AF row; 82000001 belongs to
		// 10000033, who has none.
		Files.writeString(visits.toPath(), "subject_id,record_id,start,end\n"
			+"10000032,81739927,2180-07-23 12:00:00,2180-07-25 12:00:00\n10000033,82000001,2181-01-01 08:00:00,2181-01-02 08:00:00\n");
		File afib = new File(dir, "afib.csv");
		// The concept name is quoted because it holds a comma; the copy is expected to carry it
		// with a period in place of the comma.
		Files.writeString(afib.toPath(), "subject_id,date,concept_id,concept_name\n10000032,2180-07-24,313217,\"Atrial fibrillation, paroxysmal\"\n");
		// Arguments in order: settings file, visits CSV, AF CSV, then the segment root ending with
		// a separator.
		String[] args = { "conf/obtetec.properties", visits.getPath(), afib.getPath(), dir+"/xml/" };
		ImportIDs.main(args);

		File af = new File(dir, "xml/81/81739927/81739927/r_SEG0.xml.gz");
		ECG ecg = EcgFiles.readGz(af);
		assertEquals("10000032", ecg.getMetaData("mimic.wfdb.yr1.subject_id"));
		assertEquals("2180-07-25 12:00:00", ecg.getMetaData("mimic.wfdb.yr1.visit.date.end"));
		assertEquals("1", ecg.getMetaData("mimic.ehr.dx.afib"));
		assertArrayEquals(ii, ecg.getLead("II.ORIGINAL").getSignalData());
		ECG copy = EcgFiles.readGz(new File(dir, "xml/afib/81/81739927/81739927/r_SEG0.xml.gz"));
		assertEquals("Atrial fibrillation. paroxysmal", copy.getMetaData("mimic.ehr.dx.afib.concept_name"));
		// The AF date has no time in the CSV and is expected back with 00:00:00 appended.
		assertEquals("2180-07-24 00:00:00", copy.getMetaData("mimic.ehr.dx.afib.date"));

		ECG other = EcgFiles.readGz(new File(dir, "xml/82/82000001/82000001/r_SEG0.xml.gz"));
		assertEquals("10000033", other.getMetaData("mimic.wfdb.yr1.subject_id"));
		assertNull(other.getMetaData("mimic.ehr.dx.afib"));
		// A subject without an AF row gets no afib copy folder at all.
		assertFalse(new File(dir, "xml/afib/82").exists());

		// a second run leaves stamped files alone
		byte[] before = Files.readAllBytes(af.toPath());
		ImportIDs.main(args);
		assertArrayEquals(before, Files.readAllBytes(af.toPath()));
	}

	@Test
	void threeFieldRowsAreImported() throws Exception
	{
		ECG ecg = new ECG();
		ecg.setMetaData("case.data.id", "r");
		ecg.setSignalData("II.ORIGINAL", EcgFiles.wave(1250, 125), 125, 1);
		EcgFiles.writeGz(ecg, new File(dir, "xml/81/81739927/81739927/r_SEG0.xml.gz"));
		File visits = new File(dir, "visits.csv");
		// The visits row has only three fields (no end time).
		Files.writeString(visits.toPath(), "subject_id,record_id,start,end\n10000032,81739927,2180-07-23 12:00:00\n");
		File afib = new File(dir, "afib.csv");
		// The AF row has no concept_name field, yet the copy must still be written with the
		// subject and concept id.
		Files.writeString(afib.toPath(), "subject_id,date,concept_id,concept_name\n10000032,2180-07-24,313217\n");
		ImportIDs.main(new String[] { "conf/obtetec.properties", visits.getPath(), afib.getPath(), dir+"/xml/" });

		ECG copy = EcgFiles.readGz(new File(dir, "xml/afib/81/81739927/81739927/r_SEG0.xml.gz"));
		assertEquals("10000032", copy.getMetaData("mimic.wfdb.yr1.subject_id"));
		assertEquals("313217", copy.getMetaData("mimic.ehr.dx.afib.concept_id"));
	}
}
