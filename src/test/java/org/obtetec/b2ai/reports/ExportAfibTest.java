/*
 * Runs ExportAfib.main on two afib-copy segments carrying the metadata ImportIDs stamps: SEG3 of
 * noise and SEG4 of a clean wave. It checks the two CSV files written for subject 10000032 and
 * case r: the first 30 s of II as stored, and an upsampled series.
 */
package org.obtetec.b2ai.reports;

import static org.junit.jupiter.api.Assertions.*;

import com.ccsi.xml.ecg.datamodel.ECG;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obtetec.EcgFiles;

class ExportAfibTest
{
	@TempDir
	File dir;

	/**
	 * Builds a segment with signal format 16, subject, visit bounds and AF date, and the samples
	 * as II.ORIGINAL at 125 Hz.
	 */
	static ECG segment(int[] ii)
	{
		ECG ecg = new ECG();
		ecg.setMetaData("case.data.id", "r");
		ecg.setMetaData("wfdb.signal.format.II", "16");
		ecg.setMetaData("mimic.wfdb.yr1.subject_id", "10000032");
		ecg.setMetaData("mimic.wfdb.yr1.visit.date.start", "2180-07-23 12:00:00");
		ecg.setMetaData("mimic.wfdb.yr1.visit.date.end", "2180-07-25 12:00:00");
		ecg.setMetaData("mimic.ehr.dx.afib.date", "2180-07-24 00:00:00");
		ecg.setSignalData("II.ORIGINAL", ii, 125, 1);
		return ecg;
	}

	@Test
	void exportsTheFirstCleanSegmentFromSEG3() throws Exception
	{
		File seg = new File(dir, "xml/afib/81/81739927/81739927");
		// SEG3 is noise (signal/noise under 2.5), SEG4 a clean 31 s wave
		Random rnd = new Random(1);
		// 31 s at 125 Hz of uniform noise in -1000 to 1000; the fixed seed keeps the file the same
		// on every run.
		int[] noise = new int[31*125];
		for ( int i = 0; i < noise.length; i++ )
			noise[i] = rnd.nextInt(2001)-1000;
		EcgFiles.writeGz(segment(noise), new File(seg, "r_SEG3.xml.gz"));
		int[] clean = EcgFiles.wave(31*125, 125);
		EcgFiles.writeGz(segment(clean), new File(seg, "r_SEG4.xml.gz"));
		File out = new File(dir, "out");
		ExportAfib.main(new String[] { "conf/obtetec.properties", dir+"/xml/afib/", out+"/" });

		String[] wfdb = Files.readString(new File(out, "afib10000032_r_II-WFDB.csv").toPath()).split(",");
		// The WFDB file must hold exactly the first 3750 samples (30 s) of SEG4, so the noisy SEG3
		// was passed over.
		assertArrayEquals(Arrays.stream(clean, 0, 30*125).mapToObj(String::valueOf).toArray(), wfdb);
		String[] up = Files.readString(new File(out, "afib10000032_r_II.csv").toPath()).split(",");
		// 9000 values for 30 s is 300 per second against 125 Hz, so index 300 is one second in and
		// must equal clean[125].
		assertEquals(9000, up.length);
		assertEquals(String.valueOf(clean[125]), up[300]);
	}
}
