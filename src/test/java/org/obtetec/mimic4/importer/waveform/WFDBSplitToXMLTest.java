/*
 * Builds a WFDB source tree with WfdbRecords, holding a master header and one format-212 record.
 * It runs WFDBSplitToXML with data segments limited to one minute and checks the XML fragments it
 * writes. tree() must run before assertFragments, because it fills ii, the samples the fragments
 * are compared with. The tree walk and the single-record load must give the same files. A further
 * case adds a record with no samples and one with a lead stored at several samples a frame.
 */
package org.obtetec.mimic4.importer.waveform;

import static org.junit.jupiter.api.Assertions.*;

import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLLoader;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obtetec.WfdbRecords;

class WFDBSplitToXMLTest
{
	@TempDir
	File dir;

	static final String SEG = "p000020-2183-04-28-17-47";
	/**
	 * N is 130 s at 125 Hz.
	 */
	static final int N = 16250; // 130 s at 125 Hz

	int[] ii = new int[N];

	/** group/case/segment tree with a master header and one format-212 record; 1-minute files. */
	Properties tree() throws Exception
	{
		File d = new File(dir, "src/p00/p000020/"+SEG);
		d.mkdirs();
		// The master header names a multi-segment record (SEG/1) with 2 signals at 125 Hz and N
		// samples, and lists its single segment record with the same length.
		Files.writeString(new File(d, SEG+".hea").toPath(), SEG+"/1 2 125 "+N+" 10:00:00 01/01/2100\n"+SEG+"_0001 "+N+"\n");
		for ( int i = 0; i < N; i++ )
			ii[i] = (i*7 % 1000)-500;
		WfdbRecords.write(d, SEG+"_0001", 212, 125, "10:00:00 01/01/2100", new String[] { "II", "V" }, new int[][] { ii, new int[N] });
		Properties p = new Properties();
		p.load(new FileInputStream("conf/obtetec.properties"));
		// One minute a file is 7500 samples at 125 Hz, so 16250 samples split into 7500, 7500 and
		// 1250.
		p.setProperty(WFDBSplitToXML.CFG_MAX_DATASEGMENT_MINS, "1");
		return p;
	}

	/** Two full 1-minute files and the last 10 s in a third. */
	void assertFragments(String xml) throws Exception
	{
		String base = xml+"p00/p000020/"+SEG+"/"+SEG+"_0001_SEG";
		ECG seg1 = new ECG(new XMLLoader().load(base+"1.xml", false));
		// Fragment 1 holds samples 7500 to 14999, and its start time is 60000 ms after fragment
		// 0's.
		assertArrayEquals(Arrays.copyOfRange(ii, 7500, 15000), seg1.getLead("II.ORIGINAL").getSignalData());
		assertEquals(60000, seg1.getDate().getTime()-new ECG(new XMLLoader().load(base+"0.xml", false)).getDate().getTime());
		assertEquals(SEG+"_0001", seg1.getMetaData("case.data.id"));
		assertArrayEquals(Arrays.copyOfRange(ii, 15000, N), new ECG(new XMLLoader().load(base+"2.xml", false)).getLead("II.ORIGINAL").getSignalData());
		// 130 s need exactly three files, so no fourth may exist.
		assertFalse(new File(base+"3.xml").exists());
	}

	@Test
	void treeMode() throws Exception
	{
		String xml = dir.getPath()+"/xml/";
		new WFDBSplitToXML().load(dir.getPath()+"/src/", xml, tree());
		assertFragments(xml);
	}

	/** Beside the record: one without samples, and one at 62.5 frames/s with II at 4 samples a frame and RESP at 1. */
	@Test
	void emptyRecordAndShortLeadAfterASplitLead() throws Exception
	{
		Properties p = tree();
		File d = new File(dir, "src/p00/p000020/"+SEG);
		// This record has empty sample arrays; assertFragments below checks that record _0001's
		// files are still as before.
		WfdbRecords.write(d, SEG+"_0002", 212, 125, "10:00:00 01/01/2100", new String[] { "II", "V" }, new int[][] { {}, {} });
		int[][] frames = new int[5][7530];
		// Five dummy columns of 7530 frames fill the .dat. The header is then rewritten so that II
		// reads four samples a frame (212x4) and RESP reads one, which adds up to the same five
		// samples a frame.
		WfdbRecords.write(d, SEG+"_0003", 212, 62, null, new String[] { "A", "B", "C", "D", "E" }, frames);
		Files.writeString(new File(d, SEG+"_0003.hea").toPath(), SEG+"_0003 2 62.5 7530 10:00:00 01/01/2100\n"
			+SEG+"_0003.dat 212x4 200 12 0 0 0 0 II\n"+SEG+"_0003.dat 212 200 12 0 0 0 0 RESP\n");

		String xml = dir.getPath()+"/xml/";
		new WFDBSplitToXML().load(dir.getPath()+"/src/", xml, p);
		assertFragments(xml);
		// II (250/s, 120.48 s) is split, RESP (63/s, 119.5 s) is not: it goes whole into the first file
		String base = xml+"p00/p000020/"+SEG+"/"+SEG+"_0003_SEG";
		ECG seg0 = new ECG(new XMLLoader().load(base+"0.xml", false));
		// II has 7530 frames × 4 = 30120 samples, which is 120.48 s at 250 per s; one minute is
		// 60×250 = 15000 samples.
		assertEquals(15000, seg0.getLead("II.ORIGINAL").getSignalData().length);
		// RESP has 7530 samples and stays whole in file 0.
		assertEquals(7530, seg0.getLead("RESP.ORIGINAL").getSignalData().length);
		// 30120 II samples at 15000 a file fill files 0 and 1 and leave 120 samples for file 2, so
		// there is no file 3.
		assertFalse(new File(base+"3.xml").exists());
	}

	@Test
	void singleSegmentMode() throws Exception
	{
		String xml = dir.getPath()+"/xml/";
		// This load names the record and must produce the same fragments as the tree walk.
		new WFDBSplitToXML().load(dir.getPath()+"/src/", xml, SEG+"_0001", tree());
		assertFragments(xml);
	}
}
