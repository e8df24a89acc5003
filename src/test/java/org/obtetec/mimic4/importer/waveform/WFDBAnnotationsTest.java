/*
 * Builds a one-segment tree under a temporary directory and runs WFDBAnnotations over it. It then
 * reads the gzipped XML back and checks the beat count, the lead albums, the measurement values
 * and the PNG files written beside it. A second run follows after the file's modification time is
 * pinned, to check that a segment already annotated is not rewritten.
 */
package org.obtetec.mimic4.importer.waveform;

import static org.junit.jupiter.api.Assertions.*;

import com.ccsi.measurements.IQrstFeatureList;
import com.ccsi.xml.ecg.datamodel.ECG;
import com.imedicalsolutions.configuration.ConfigurationManager;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obtetec.SyntheticEcg;
import org.obtetec.EcgFiles;

/**
 * WFDBAnnotations on a tree holding a normalized segment: the .xml.gz gets beats, albums and
 * measurements, and its PNGs are drawn; a second run leaves the annotated segment alone (the walk
 * over several segments is in ReviewImagesTest's fixture).
 */
class WFDBAnnotationsTest
{
	@TempDir
	File dir;

	@Test
	void annotatesASegmentOnce() throws Exception
	{
		File seg = new File(dir, "p00/p000020/s1");
		seg.mkdirs();
		File xml = new File(seg, "x_SEG0.xml.gz");
		SyntheticEcg.writeSegment(xml, 1, 0);
		Properties properties = ConfigurationManager.getInstance("conf/obtetec.properties").getProperties();
		// annotate takes the tree root as a string ending in the separator.
		new WFDBAnnotations().annotate(dir+File.separator, properties);

		ECG ecg = EcgFiles.readGz(xml);
		// The expected count comes from the synthetic beat generator rather than a fixed number,
		// so a change to its arguments changes both sides.
		assertEquals(SyntheticEcg.beats(500, 10, 0.8).length, ecg.getBeatAnnotations().size());
		assertNotNull(ecg.getMetaData("bfdist.II.saecg"));
		IQrstFeatureList mmx = ecg.getLead("II").getAlbum().firstPortrait().getMeasurements();
		// QRS onset and offset may be off by up to 10 either way, while the heart rate must match
		// exactly.
		assertEquals(180, mmx.get("II QRSONSET").intValue(), 10);
		assertEquals(220, mmx.get("II QRSOFFSET").intValue(), 10);
		assertEquals(75, mmx.get("GLOBAL HEART RATE").intValue());
		assertEquals("rS", ecg.getLead("V").getAlbum().firstPortrait().getMeasurements().get("V QRS MORPHOLOGY").toString());
		assertNotNull(ecg.getLead("ABP").getAlbum().getMeasurements().get("GLOBAL SYSONSET"));
		for ( String png : new String[] { "", "-ECG", "-ABP", "-SAABP" } )
			assertTrue(new File(seg, "x_SEG0"+png+".png").length() > 0, png);

		// The assertTrue makes sure the file system accepted the old time; otherwise the check
		// after the second run could not tell a rewrite from no rewrite.
		assertTrue(xml.setLastModified(1000000000000L));
		new WFDBAnnotations().annotate(dir+File.separator, properties);
		assertEquals(1000000000000L, xml.lastModified());
	}
}
