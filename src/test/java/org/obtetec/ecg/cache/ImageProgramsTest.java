package org.obtetec.ecg.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ccsi.ecg.FamilyAlbum;
import com.ccsi.ecg.FamilyPortrait;
import com.ccsi.measurements.QrstFeature;
import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obtetec.ecg.canvas.MIMICLeadSetCanvas;
import org.obtetec.ecg.reports.RenderSAECG;
import org.obtetec.ecg.reports.SegmentReportCanvas;
import org.obtetec.mimic4.importer.waveform.WFDBImageFullDisclosure;
import org.obtetec.EcgFiles;
import org.obtetec.Mains;

/**
 * The image programs on ECG XML written here (run under xvfb-run: they open an AWT frame).
 */
public class ImageProgramsTest
{
	@TempDir
	File dir;

	/**
	 * Four leads give four bands of 200 rows in an 800-row image.
	 */
	static final String[] LEADS = { "II", "V1", "V5", "VCGMAG" };

	/** One-second beat in microvolts: P, QRS and T as bumps at 250, 400 and 650 ms. */
	static int[] beat(int sr)
	{
		int[] v = new int[sr];
		for ( int i = 0; i < sr; i++ )
		{
			double t = i/(double)sr;
			// P is 150 uV at 250 ms, R 1000 at 400 ms, S -200 at 425 ms, and T 300 at 650 ms. The
			// cast truncates toward zero.
			v[i] = (int)(150*Math.exp(-Math.pow((t-0.25)/0.025, 2))+1000*Math.exp(-Math.pow((t-0.4)/0.012, 2))
				-200*Math.exp(-Math.pow((t-0.425)/0.01, 2))+300*Math.exp(-Math.pow((t-0.65)/0.05, 2)));
		}
		return v;
	}

	/** Leads of beats for some seconds, each with a median-beat album and the global wave bounds. */
	static ECG ecg(String[] leads, int sr, int seconds) throws Exception
	{
		ECG ecg = new ECG();
		int[] beat = beat(sr);
		int[] rhythm = new int[sr*seconds];
		for ( int i = 0; i < rhythm.length; i++ )
			rhythm[i] = beat[i%sr];
		for ( String id : leads )
		{
			// Cloned so no two leads share one array.
			ecg.setSignalData(id, rhythm.clone(), sr, 1);
			FamilyPortrait portrait = new FamilyPortrait(beat, sr, 1);
			String[] names = { "PONSET", "POFFSET", "QRSONSET", "QRSOFFSET", "TONSET", "TOFFSET" };
			// Bounds as fractions of a second. At 1000 Hz, QRS onset is 370 and offset 450.
			double[] at = { 0.19, 0.31, 0.37, 0.45, 0.55, 0.76 };
			for ( int i = 0; i < names.length; i++ )
				portrait.addMeasurement(new QrstFeature("test", "GLOBAL "+names[i], (int)(at[i]*sr)));
			FamilyAlbum album = new FamilyAlbum();
			album.addPortrait(portrait);
			ecg.getLead(id).setAlbum(album);
		}
		return ecg;
	}

	static File write(ECG ecg, File f) throws Exception
	{
		f.getParentFile().mkdirs();
		if ( f.getName().endsWith(".gz") )
			EcgFiles.writeGz(ecg, f);
		else
			new XMLWriter().print(ecg, f.getPath());
		return f;
	}

	/** Reads the PNG, checks its size and that a band is drawn (a black pixel right of the labels). */
	static BufferedImage png(File f, int w, int h, int bandTop, int bandBottom) throws Exception
	{
		assertTrue(f.exists(), f.getPath());
		BufferedImage img = ImageIO.read(f);
		assertEquals(w, img.getWidth());
		assertEquals(h, img.getHeight());
		boolean drawn = false;
		// Stops at the first black pixel, scanning from x=100 to skip the labels.
		for ( int y = bandTop; y < bandBottom && !drawn; y++ )
			for ( int x = 100; x < w && !drawn; x++ )
				drawn = (img.getRGB(x, y) & 0xFFFFFF) == 0;
		assertTrue(drawn, "no trace in the first lead's band");
		return img;
	}

	@Test
	void saecgCacheDrawsEveryXmlOfAFolderWithoutReviewColours() throws Exception
	{
		write(ecg(LEADS, 1000, 3), new File(dir, "r1.xml"));
		new SAECGImageCache().cacheECG(dir.getPath(), new Properties());

		// four leads in 800 rows: the first band is rows 0-199, the rows the review programs read
		BufferedImage img = png(new File(dir, "r1.png"), 500, 800, 0, 200);
		for ( int y = 0; y < 200; y++ )
			for ( int x = 0; x < 500; x++ )
			{
				int c = img.getRGB(x, y) & 0xFFFFFF;
				// Pure blue and green are the mark colours. The first band must hold neither.
				assertFalse(c == 0x0000FF || c == 0x00FF00, "review colour at "+x+","+y);
			}
	}

	@Test
	void leadSetCanvasTakesALongerLaterLeadAndKeepsItsBandsOnResize() throws Exception
	{
		ECG ecg = ecg(LEADS, 1000, 3);
		FamilyAlbum album = new FamilyAlbum();
		// A 1200-sample median beat at 1000 Hz, longer than the other leads' 1000.
		album.addPortrait(new FamilyPortrait(beat(1200), 1000, 1));
		ecg.getLead("V5").setAlbum(album);
		write(ecg, new File(dir, "r1.xml"));
		new SAECGImageCache().cacheECG(dir.getPath(), new Properties());
		png(new File(dir, "r1.png"), 500, 800, 0, 200);

		MIMICLeadSetCanvas canvas = new MIMICLeadSetCanvas();
		canvas.loadData(ecg, List.of(LEADS));
		canvas.setBounds(0, 0, 500, 800);
		// still four bands of 200 rows: row 100 is the first lead's baseline
		assertEquals(0, canvas.getYPixToUV(100));
	}

	@Test
	void renderSaecgWritesTheMedianBeatsOfAGzippedXml() throws Exception
	{
		File xml = write(ecg(LEADS, 500, 2), new File(dir, "r2.xml.gz"));
		new RenderSAECG().render(xml.getPath(), new Properties());

		png(new File(dir, "r2.xml.png"), 500, 800, 0, 200);
	}

	@Test
	void segmentCacheWritesTheFullRhythm() throws Exception
	{
		write(ecg(new String[] { "II", "V1" }, 500, 4), new File(dir, "r3.xml"));
		new SegmentImageCache("-ECG").cacheECG(dir.getPath(), new Properties());

		// two leads of one 30 s row each: the first is centred on row 1000
		png(new File(dir, "r3-ECG.png"), 15000, 4000, 0, 2000);
	}

	@Test
	void segmentCacheMainEndsWithAFailureAfterABadFile() throws Exception
	{
		write(ecg(new String[] { "II" }, 500, 4), new File(dir, "r3.xml"));
		Files.writeString(new File(dir, "r4.xml").toPath(), "not xml");
		// r4.xml is not XML, so the run must exit 1. r3 is still imaged.
		assertEquals(1, Mains.exitStatus(SegmentImageCache.class, "conf/obtetec.properties", dir.getPath()+File.separator, ""));
		assertTrue(new File(dir, "r3-ECG.png").exists());
	}

	@Test
	void segmentCanvasDrawsEachRhythmLeadInItsOwnRow() throws Exception
	{
		ECG ecg = new ECG();
		// II is 1 s of zeros. V1 is 0.5 s of 300 uV.
		ecg.setSignalData("II", new int[500], 500, 1);
		int[] v1 = new int[250];
		Arrays.fill(v1, 300);
		ecg.setSignalData("V1", v1, 500, 1);
		SegmentReportCanvas canvas = new SegmentReportCanvas();
		canvas.addRhythmLead("II");
		canvas.addRhythmLead("V1");
		// the chunks are as wide as the canvas: an unsized canvas cannot be loaded
		assertThrows(IllegalArgumentException.class, () -> canvas.loadData(ecg));

		canvas.setBounds(0, 0, 500, 400);
		canvas.loadDataX(ecg);
		BufferedImage img = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
		canvas.render(img.createGraphics());
		// two bands of 200 rows (3000 uV): II flat on row 100, V1's 300 uV on row 300 - 20
		assertEquals(0, img.getRGB(200, 100) & 0xFFFFFF, "II on its baseline");
		assertEquals(0, img.getRGB(200, 280) & 0xFFFFFF, "V1 in the second band");
	}

	@Test
	void fullDisclosureImagesTheNormalizedSegments() throws Exception
	{
		// the normalizer writes _SEG<n>.xml.gz with the processed leads beside the .ORIGINAL ones
		File seg = new File(dir, "g1/c1/s1");
		ECG ecg = ecg(new String[] { "II", "V" }, 500, 2);
		// 2 s at 125 Hz, beside the processed II.
		ecg.setSignalData("II.ORIGINAL", new int[250], 125, 5);
		write(ecg, new File(seg, "c1_0001_SEG0.xml.gz"));
		write(ecg, new File(seg, "c1_0001_SEG1.xml.gz"));
		new WFDBImageFullDisclosure().image(dir.getPath()+File.separator, new Properties());

		// The image name keeps .xml and appends -ECG.png.
		png(new File(seg, "c1_0001_SEG0.xml-ECG.png"), 15000, 4000, 0, 2000);
		assertTrue(new File(seg, "c1_0001_SEG1.xml-ECG.png").exists());
	}
}
