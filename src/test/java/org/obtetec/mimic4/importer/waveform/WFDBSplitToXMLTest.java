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
	static final int N = 16250; // 130 s at 125 Hz

	int[] ii = new int[N];

	/** group/case/segment tree with a master header and one format-212 record; 1-minute files. */
	Properties tree() throws Exception
	{
		File d = new File(dir, "src/p00/p000020/"+SEG);
		d.mkdirs();
		Files.writeString(new File(d, SEG+".hea").toPath(), SEG+"/1 2 125 "+N+" 10:00:00 01/01/2100\n"+SEG+"_0001 "+N+"\n");
		for ( int i = 0; i < N; i++ )
			ii[i] = (i*7 % 1000)-500;
		WfdbRecords.write(d, SEG+"_0001", 212, 125, "10:00:00 01/01/2100", new String[] { "II", "V" }, new int[][] { ii, new int[N] });
		Properties p = new Properties();
		p.load(new FileInputStream("conf/obtetec.properties"));
		p.setProperty(WFDBSplitToXML.CFG_MAX_DATASEGMENT_MINS, "1");
		return p;
	}

	void assertTwoFiles(String xml) throws Exception
	{
		String base = xml+"p00/p000020/"+SEG+"/"+SEG+"_0001_SEG";
		ECG seg1 = new ECG(new XMLLoader().load(base+"1.xml", false));
		assertArrayEquals(Arrays.copyOfRange(ii, 7500, 15000), seg1.getLead("II.ORIGINAL").getSignalData());
		assertEquals(60000, seg1.getDate().getTime()-new ECG(new XMLLoader().load(base+"0.xml", false)).getDate().getTime());
		assertEquals(SEG+"_0001", seg1.getMetaData("case.data.id"));
		assertFalse(new File(base+"2.xml").exists());
	}

	@Test
	void treeMode() throws Exception
	{
		String xml = dir.getPath()+"/xml/";
		new WFDBSplitToXML().load(dir.getPath()+"/src/", xml, tree());
		assertTwoFiles(xml);
	}

	@Test
	void singleSegmentMode() throws Exception
	{
		String xml = dir.getPath()+"/xml/";
		new WFDBSplitToXML().load(dir.getPath()+"/src/", xml, SEG+"_0001", tree());
		assertTwoFiles(xml);
	}
}
