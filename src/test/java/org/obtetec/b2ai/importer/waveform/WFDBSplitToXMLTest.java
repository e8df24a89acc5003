/*
 * Runs WFDBSplitToXML in its own JVM on case folders built under src/<group>/<case> and checks the
 * XML segments written under xml/<group>/<case>/<case>/. It also checks the printed run summary
 * and the per-case perf file. The second test checks that naming a group limits conversion to that
 * group.
 */
package org.obtetec.b2ai.importer.waveform;

import static org.junit.jupiter.api.Assertions.*;

import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLLoader;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obtetec.Mains;
import org.obtetec.WfdbRecords;

class WFDBSplitToXMLTest
{
	@TempDir
	File dir;

	static final int N = 16250; // 130 s at 125 Hz: two 1-minute files and a 10 s tail

	/** A case folder: master header and one two-signal record. */
	void record(String group, String caseid, String rec, int format, int[] ii) throws Exception
	{
		File d = new File(dir, "src/"+group+"/"+caseid);
		d.mkdirs();
		// Master header: two signals at 125 Hz, N samples, with a start time.
		Files.writeString(new File(d, caseid+".hea").toPath(), caseid+" 2 125 "+N+" 10:00:00 01/01/2100\n");
		int[] v = new int[N];
		// V is held at a constant 7, so only II carries the pattern being checked.
		Arrays.fill(v, 7);
		WfdbRecords.write(d, rec, format, 125, "10:00:00 01/01/2100", new String[] { "II", "V" }, new int[][] { ii, v });
	}

	int[] leadOf(String path) throws Exception
	{
		return new ECG(new XMLLoader().load(new File(dir, path).getPath())).getLead("II.ORIGINAL").getSignalData();
	}

	@Test
	void splitsEveryGroupInFormats16And212() throws Exception
	{
		int[] ii = new int[N];
		for ( int i = 0; i < N; i++ )
			ii[i] = (i % 300)-150;
		record("g1", "c1", "r1", 16, ii);
		record("g2", "c2", "r2", 212, ii);
		Files.writeString(new File(dir, "conf.properties").toPath(), Files.readString(new File("conf/obtetec.properties").toPath())
			.replace("max.min=10", "max.min=1"));
		// With the group argument none, both g1 and g2 are converted, as the assertions below
		// require.
		String out = Mains.run(dir, WFDBSplitToXML.class, "conf.properties", "src/", "xml/", "none");

		assertTrue(out.contains("Run time"), out);
		assertArrayEquals(Arrays.copyOfRange(ii, 7500, 15000), leadOf("xml/g2/c2/c2/r2_SEG1.xml"));
		// format 16 in mV is read as uV: 1000/200 per count
		int[] uv = leadOf("xml/g1/c1/c1/r1_SEG1.xml");
		assertEquals(7500, uv.length);
		assertEquals(5*ii[7501], uv[1]);
		assertTrue(new File(dir, "xml/g1/c1/c1/r1_SEG0.xml").exists());
		assertArrayEquals(Arrays.copyOfRange(ii, 15000, N), leadOf("xml/g2/c2/c2/r2_SEG2.xml"));
		assertTrue(new File(dir, "g1_c1_perf.dat").exists());
	}

	@Test
	void singleGroupModeConvertsThatGroupOnly() throws Exception
	{
		record("p1", "c3", "r3", 16, new int[N]);
		record("g1", "c1", "r1", 16, new int[N]);
		// absolute folders: the data id is still the bare file name
		String out = Mains.run(dir, WFDBSplitToXML.class, new File("conf/obtetec.properties").getAbsolutePath(), dir+"/src/", dir+"/xml/", "p1");

		// The selected group p1 must be converted, not reported as skipped.
		assertFalse(out.contains("Skipping group p1"), out);
		assertTrue(new File(dir, "xml/p1/c3/c3/r3_SEG0.xml").exists(), out);
		// The group not selected leaves no output folder.
		assertFalse(new File(dir, "xml/g1").exists());
	}
}
