package com.ccsi.xml.io;

import static org.junit.jupiter.api.Assertions.*;

import com.ccsi.ecg.BeatAnnotation;
import com.ccsi.ecg.BeatAnnotationList;
import com.ccsi.ecg.FamilyAlbum;
import com.ccsi.ecg.FamilyPortrait;
import com.ccsi.ecg.IBeatAnnotation;
import com.ccsi.ecg.IEcgLead;
import com.ccsi.ecg.IFamilyAlbum;
import com.ccsi.measurements.IQrstFeature;
import com.ccsi.measurements.QrstFeature;
import com.ccsi.xml.ecg.datamodel.ECG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obtetec.EcgFiles;

/** An ECG written and read back, plain and gzipped, is the same ECG. */
class XMLRoundTripTest
{
	static final String TEXT = "a & <b> \"c\"\tline\r\nnext \u00e9\u2713";

	@TempDir
	File dir;

	static ECG full() throws Exception
	{
		ECG ecg = new ECG();
		ecg.setMetaData("case.id", TEXT);
		ecg.setMetaData("MIMIC.Log.2024-01-01 12:00:00", "");
		ecg.setDate(new Date(1700000000123L));
		ecg.setSignalData("II.ORIGINAL", new int[] { -2048, 0, 2047 }, 125, 5);
		ecg.getLead("II.ORIGINAL").setResolutionUnits("mV");
		ecg.setSignalData("PVC RATE PER MINUTE", new int[0], 1, 1);
		ecg.setSignalData("II", new int[] { 1, 2, 3, 4 }, 500, 1);
		FamilyAlbum album = new FamilyAlbum();
		album.addMeasurement(new QrstFeature("MIMIC3GlobalOnsetOffsetCaliper", "GLOBAL QRSONSET", 212));
		for ( int k = 1; k <= 2; k++ )
		{
			FamilyPortrait p = new FamilyPortrait(new int[] { k, -k }, 500, 1);
			QrstFeature qt = new QrstFeature("QrsDetector", "GLOBAL QT", 390+k);
			qt.setUnits("ms");
			p.addMeasurement(qt);
			p.addMeasurement(new QrstFeature("QRSMxCaliper", "II QRS MORPHOLOGY", TEXT));
			album.addPortrait(p);
		}
		ecg.getLead("II").setAlbum(album);
		BeatAnnotationList beats = new BeatAnnotationList();
		beats.add(new BeatAnnotation(100, 1));
		beats.add(new BeatAnnotation(500, 5));
		ecg.setBeatAnnotations(beats);
		ecg.addMeasurement(new QrstFeature("RESPDetector", "MEAN RESP.0", 15));
		return ecg;
	}

	static void assertFull(ECG ecg) throws Exception
	{
		assertEquals(List.of("case.id", "MIMIC.Log.2024-01-01 12:00:00"), ecg.getMetaDataKeys());
		assertEquals(TEXT, ecg.getMetaData("case.id"));
		assertEquals("", ecg.getMetaData("MIMIC.Log.2024-01-01 12:00:00"));
		assertEquals(1700000000123L, ecg.getDate().getTime());
		assertEquals(List.of("II.ORIGINAL", "PVC RATE PER MINUTE", "II"), ecg.getLeadIDs());
		IEcgLead orig = ecg.getLead("II.ORIGINAL");
		assertArrayEquals(new int[] { -2048, 0, 2047 }, orig.getSignalData());
		assertEquals(125, orig.getSampleRate());
		assertEquals(5, orig.getResolution());
		assertEquals("mV", orig.getResolutionUnits());
		assertNull(orig.getAlbum());
		assertEquals(0, ecg.getLead("PVC RATE PER MINUTE").getSignalData().length);
		IFamilyAlbum album = ecg.getLead("II").getAlbum();
		assertEquals("MIMIC3GlobalOnsetOffsetCaliper", album.getMeasurements().get("GLOBAL QRSONSET").getCaliperName());
		assertEquals(2, album.getPortraits().size());
		assertArrayEquals(new int[] { 2, -2 }, album.getPortraits().get(1).getSignalData());
		IQrstFeature qt = album.firstPortrait().getMeasurements().get("GLOBAL QT");
		assertEquals(391, qt.intValue());
		assertEquals("ms", qt.getUnits());
		IQrstFeature morph = album.firstPortrait().getMeasurements().get("II QRS MORPHOLOGY");
		assertFalse(morph.isNumeric());
		assertEquals(TEXT, morph.toString());
		List<IBeatAnnotation> beats = ecg.getBeatAnnotations().getAnnotationList();
		assertEquals(500, beats.get(1).getBeatTime());
		assertEquals(5, beats.get(1).getBeatType());
		assertEquals(15, ecg.getMeasurements().get("MEAN RESP.0").intValue());
	}

	@Test
	void plainAndGzipFilesComeBackWhole() throws Exception
	{
		File plain = new File(dir, "a.xml");
		File again = new File(dir, "b.xml");
		File gz = new File(dir, "c.xml.gz");
		new XMLWriter().print(full(), plain.getPath());
		ECG read = new ECG(new XMLLoader().load(plain.getPath(), false));
		assertFull(read);
		new XMLWriter().print(read, again.getPath());
		assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(again.toPath()));

		// print(ecg, PrintWriter) closes the gzip stream itself
		new XMLWriter().print(read, new PrintWriter(new GZIPOutputStream(new FileOutputStream(gz))));
		assertFull(EcgFiles.readGz(gz));
		// a gzipped file read by name, as the project's fallbacks do
		assertFull(new ECG(new XMLLoader().load(gz.getPath())));
	}
}
