package org.obtetec.ecg.analysis;

import static org.junit.jupiter.api.Assertions.*;

import com.ccsi.measurements.IQrstFeatureList;
import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLLoader;
import com.ccsi.xml.io.XMLWriter;
import com.imedicalsolutions.configuration.ConfigurationManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obtetec.SyntheticEcg;
import org.obtetec.mimic4.importer.waveform.WFDBAnnotations;

/**
 * The review programs on three annotated segments (made once; the ECG and ABP reviews touch
 * different measurements and images): SEG0 is marked, SEG1 has the same beat (the marks propagate
 * to it), SEG2 has a beat of half the size and marks of its own drawn later.
 */
class ReviewImagesTest
{
	@TempDir
	static File dir;
	static File seg, annotated;
	static Properties properties;

	@BeforeAll
	static void annotatedSegments() throws Exception
	{
		seg = new File(dir, "p00/p000020/s1");
		seg.mkdirs();
		for ( int k = 0; k < 3; k++ )
			SyntheticEcg.writeSegment(new File(seg, "x_SEG"+k+".xml.gz"), (k == 2) ? 0.5 : 1, k);
		properties = ConfigurationManager.getInstance("conf/obtetec.properties").getProperties();
		// The root is passed with a trailing separator.
		new WFDBAnnotations().annotate(dir+File.separator, properties);
		// Kept unmarked, since it is copied before any test draws. Later tests start from these
		// files.
		annotated = copy(seg, "annotated");
		properties.setProperty(OnsetOffsetAdjImage.SAECG_ARCHIVE_PROPERTY, dir+"/saecg/");
		properties.setProperty(OnsetOffsetAdjImage.ECG_ARCHIVE_PROPERTY, dir+"/ecg/");
	}

	@Test
	void qrsOnsetOffsetMarks() throws Exception
	{
		// Blue columns become QRS onset and offset (185, 215). SEG2 gets its own (190, 212).
		mark(seg, "x_SEG0.png", 0x0000FF, 185, 215);
		mark(seg, "x_SEG0.png", 0x00FF00, 110, 390);
		mark(seg, "x_SEG2.png", 0x0000FF, 190, 212);
		new OnsetOffsetAdjImage(seg+File.separator, "x_SEG0.png", true, properties).updateFolder("reviewed", properties);

		// SEG1 takes SEG0's marks, and SEG2 keeps its own.
		for ( int k = 0; k < 3; k++ )
		{
			IQrstFeatureList mmx = load(seg, k).getLead("II").getAlbum().getMeasurements();
			// The caliper name shows the value came from the review program.
			assertEquals("OnsetOffsetAdjImage", mmx.get("GLOBAL QRSONSET").getCaliperName());
			assertEquals((k == 2) ? 190 : 185, mmx.get("GLOBAL QRSONSET").intValue());
			assertEquals((k == 2) ? 212 : 215, mmx.get("GLOBAL QRSOFFSET").intValue());
		}
		assertEquals(410, load(seg, 0).getLead("II").getAlbum().getMeasurements().get("GLOBAL QT").intValue());
		// The image and the segment are also copied under the archive folders set in
		// annotatedSegments.
		assertTrue(new File(dir, "saecg/s1/x_SEG0.png").exists());
		assertTrue(new File(seg, "x_SEG0.xml.png").exists());
		assertTrue(new File(dir, "ecg/s1/x_SEG0.xml.gz").exists());
	}

	@Test
	void abpNotchAndOnsetMarks() throws Exception
	{
		// One blue column gives the dicrotic notch. Green gives the systolic onset (175) alongside
		// 420.
		mark(seg, "x_SEG0-SAABP.png", 0x0000FF, 325);
		mark(seg, "x_SEG0-SAABP.png", 0x00FF00, 175, 420);
		mark(seg, "x_SEG2-SAABP.png", 0x0000FF, 330);
		mark(seg, "x_SEG2-SAABP.png", 0x00FF00, 180);
		// the same marks on y-SAABP.png beside a plain y.xml, as WFDBToXML writes them
		File plain = new File(dir, "p00/p000020/s2");
		plain.mkdirs();
		// A plain copy of SEG0 as y.xml, uncompressed.
		new XMLWriter().print(load(seg, 0), plain+"/y.xml");
		Files.copy(new File(seg, "x_SEG0-SAABP.png").toPath(), new File(plain, "y-SAABP.png").toPath());
		new ABPOnsetOffsetAdjImage(seg+File.separator, "x_SEG0-SAABP.png", true, properties).updateFolder("reviewed", properties);
		new ABPOnsetOffsetAdjImage(plain+File.separator, "y-SAABP.png", false, properties).updateFolder("reviewed", properties);
		// Loaded with false, as plain XML.
		assertEquals("ABPOnsetOffsetAdjImage", new ECG(new XMLLoader().load(plain+"/y.xml", false)).getLead("ABP").getAlbum()
			.getMeasurements().get("GLOBAL DICROTIC NOTCH").getCaliperName());

		for ( int k = 0; k < 3; k++ )
		{
			IQrstFeatureList mmx = load(seg, k).getLead("ABP").getAlbum().getMeasurements();
			assertEquals((k == 2) ? 330 : 325, mmx.get("GLOBAL DICROTIC NOTCH").intValue());
			assertEquals((k == 2) ? 180 : 175, mmx.get("GLOBAL SYSONSET").intValue());
		}
		assertTrue(new File(seg, "x_SEG0-SAABP.png").exists());
	}

	/** A T offset mark on x.xml.png beside a plain x.xml with no T onset: T onset 60 ms after QRS offset. */
	@Test
	void tOffsetMarkOnPlainXmlWithoutTOnset() throws Exception
	{
		File plain = new File(dir, "p00/p000020/s3");
		plain.mkdirs();
		// The XML keeps every line except GLOBAL TONSET.
		strip(new File(annotated, "x_SEG0.xml.gz"), new File(plain, "x.xml"), "TONSET");
		Files.copy(new File(annotated, "x_SEG0.png").toPath(), new File(plain, "x.xml.png").toPath());
		// A single green column gives the T offset.
		mark(plain, "x.xml.png", 0x00FF00, 400);
		new OnsetOffsetAdjImage(plain+File.separator, "x.xml.png", false, properties).updateFolder("reviewed", properties);

		IQrstFeatureList mmx = new ECG(new XMLLoader().load(plain+"/x.xml", false)).getLead("II").getAlbum().getMeasurements();
		assertEquals(400, mmx.get("GLOBAL TOFFSET").intValue());
		assertEquals(mmx.get("GLOBAL QRSOFFSET").intValue()+30, mmx.get("GLOBAL TONSET").intValue());
	}

	/**
	 * Propagated ABP marks: a notch alone (no diastolic offset marked), also on a beat with no
	 * systolic onset stored; a systolic onset 80 ms into the beat.
	 */
	@Test
	void abpNotchOnlyAndEarlyOnset() throws Exception
	{
		// Three fresh copies of the unmarked annotated segments.
		File notch = copy(annotated, "p00/p000020/s5"), early = copy(annotated, "p00/p000020/s6"), bare = copy(annotated, "p00/p000020/s7");
		// bare's SEG0 has no SYSONSET.
		strip(new File(annotated, "x_SEG0.xml.gz"), new File(bare, "x_SEG0.xml.gz"), "SYSONSET");
		mark(notch, "x_SEG0-SAABP.png", 0x0000FF, 330);
		mark(bare, "x_SEG0-SAABP.png", 0x0000FF, 330);
		mark(early, "x_SEG0-SAABP.png", 0x0000FF, 330);
		mark(early, "x_SEG0-SAABP.png", 0x00FF00, 40);
		new ABPOnsetOffsetAdjImage(notch+File.separator, "x_SEG0-SAABP.png", true, properties).updateFolder("reviewed", properties);
		new ABPOnsetOffsetAdjImage(early+File.separator, "x_SEG0-SAABP.png", true, properties).updateFolder("reviewed", properties);
		new ABPOnsetOffsetAdjImage(bare+File.separator, "x_SEG0-SAABP.png", true, properties).updateFolder("reviewed", properties);

		IQrstFeatureList mmx = load(notch, 1).getLead("ABP").getAlbum().getMeasurements();
		assertEquals(330, mmx.get("GLOBAL DICROTIC NOTCH").intValue());
		// A notch alone creates no diastolic offset.
		assertNull(mmx.get("GLOBAL DIAOFFSET"));
		assertEquals(40, load(early, 1).getLead("ABP").getAlbum().getMeasurements().get("GLOBAL SYSONSET").intValue());
		mmx = load(bare, 1).getLead("ABP").getAlbum().getMeasurements();
		assertEquals(330, mmx.get("GLOBAL DICROTIC NOTCH").intValue());
		// bare's SEG1 keeps the systolic onset it already had.
		assertEquals(load(annotated, 1).getLead("ABP").getAlbum().getMeasurements().get("GLOBAL SYSONSET").intValue(), mmx.get("GLOBAL SYSONSET").intValue());
	}

	/** Draws 20 px vertical lines of a colour at the columns; the XML is made 2 h older than the image. */
	static void mark(File folder, String png, int rgb, int... columns) throws Exception
	{
		File f = new File(folder, png);
		BufferedImage img = ImageIO.read(f);
		for ( int c : columns )
			for ( int r = 20; r < 40; r++ )
				img.setRGB(c, r, rgb);
		ImageIO.write(img, "png", f);
		// The first six characters name the XML only for names like x_SEG0. For others no such
		// file exists, and setLastModified changes nothing.
		File xml = new File(folder, png.substring(0, 6)+".xml.gz");
		// 7,200,000 ms, which fits an int.
		xml.setLastModified(f.lastModified()-2*3600*1000);
	}

	static ECG load(File folder, int k) throws Exception
	{
		File xml = new File(folder, "x_SEG"+k+".xml.gz");
		return new ECG(new XMLLoader().load(new GZIPInputStream(new FileInputStream(xml)), xml.getName()));
	}

	/** Writes an ECG .xml.gz as .xml or .xml.gz without the lines of one GLOBAL measurement. */
	static void strip(File from, File to, String name) throws Exception
	{
		// The platform default charset is used both ways. `.` matches no newline, so only the
		// measurement's own line goes.
		String xml = new String(new GZIPInputStream(new FileInputStream(from)).readAllBytes());
		OutputStream out = new FileOutputStream(to);
		if ( to.getName().endsWith(".gz") )
			out = new GZIPOutputStream(out);
		out.write(xml.replaceAll(".*\"GLOBAL "+name+"\".*\n", "").getBytes());
		// Closing the outermost stream finishes the gzip trailer and closes the file.
		out.close();
	}

	/** Copies the files of a folder, with their times, into a new folder under dir. */
	static File copy(File from, String to) throws Exception
	{
		File f = new File(dir, to);
		f.mkdirs();
		for ( File x : from.listFiles() )
			Files.copy(x.toPath(), new File(f, x.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		return f;
	}
}
