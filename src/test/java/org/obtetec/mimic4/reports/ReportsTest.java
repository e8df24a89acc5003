/*
 * Writes gzipped segment files with EcgFiles, runs the ProfileXML, CountSegments and SignalSegment
 * entry points on them, and checks the CSV each one writes. segment() builds a two-lead ECG at 125
 * Hz whose start time is set by a minute. For a reviewed segment it gives each lead an album with
 * QRS onset, offset, morphology and STJ40 values, which ProfileXML must then report.
 */
package org.obtetec.mimic4.reports;

import static org.junit.jupiter.api.Assertions.*;

import com.ccsi.ecg.FamilyAlbum;
import com.ccsi.ecg.FamilyPortrait;
import com.ccsi.ecg.IEcgQA;
import com.ccsi.measurements.QrstFeature;
import com.ccsi.xml.ecg.datamodel.ECG;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obtetec.EcgFiles;

/** ProfileXML, CountSegments and SignalSegment over segment files the test writes. */
class ReportsTest
{
	static final String CONF = "conf/obtetec.properties";

	@TempDir
	File dir;

	/** A segment with leads II and V; a reviewed one has review-caliper QRS marks in its albums. */
	static ECG segment(int minute, boolean reviewed, int n) throws Exception
	{
		ECG ecg = new ECG();
		// Month 0 is January in GregorianCalendar; the minute argument is the only part that
		// varies, giving 10:00 and 10:10 below.
		ecg.setDate(new GregorianCalendar(2100, 0, 1, 10, minute, 0).getTime());
		for ( String l : new String[] { "II", "V" } )
		{
			ecg.setSignalData(l, EcgFiles.wave(n, 125), 125, 1);
			if ( !reviewed )
				continue;
			FamilyAlbum album = new FamilyAlbum();
			// A portrait of 125 zero samples; the measurements checked are on the album.
			album.addPortrait(new FamilyPortrait(new int[125], 125, 1));
			album.addMeasurement(new QrstFeature("OnsetOffsetAdjImage", "GLOBAL QRSONSET", 120));
			album.addMeasurement(new QrstFeature("OnsetOffsetAdjImage", "GLOBAL QRSOFFSET", 170));
			album.addMeasurement(new QrstFeature("QRSMxCaliper", l+" QRS MORPHOLOGY", "qRs"));
			album.addMeasurement(new QrstFeature("QRSMxCaliper", l+" STJ40", 40));
			ecg.getLead(l).setAlbum(album);
		}
		return ecg;
	}

	@Test
	void profileXMLReportsReviewedAndOtherSegments() throws Exception
	{
		File seg = new File(dir, "xml/p04/c1/s1");
		ECG reviewed = segment(0, true, 1250);
		EcgFiles.writeGz(reviewed, new File(seg, "x_SEG0.xml.gz"));
		EcgFiles.writeGz(segment(10, false, 1250), new File(seg, "x_SEG1.xml.gz"));
		File csv = new File(dir, "profile.csv");
		ProfileXML.main(new String[] { CONF, dir+"/xml/p04/", csv.getPath() });

		List<String> rows = Files.readAllLines(csv.toPath());
		// A header plus one row per lead: two segments with two leads each give 1+2×2 = 5.
		assertEquals(5, rows.size());
		IEcgQA qa = reviewed.getLead("II").getLeadQA();
		String ii = rows.get(1);
		// After the file and time come the reviewed flag 1, the lead's QA values from the ECG as
		// written, two dashes, and the onset 120 and offset 170.
		assertTrue(ii.startsWith("p04,c1,s1,x_SEG0.xml.gz,2100-01-01 10:00:00,1,II,"+qa.getTotalQA()+","+qa.getHiFreqStrength()+","+qa.getSignalStrength()+",-,-,120,170,"), ii);
		assertTrue(ii.contains(",qRs,-,-,-,-,-,-,40,"), ii);
		// The unreviewed segment carries the flag 0.
		assertTrue(rows.get(3).startsWith("p04,c1,s1,x_SEG1.xml.gz,2100-01-01 10:10:00,0,II,"), rows.get(3));
	}

	@Test
	void countSegmentsStopsAtTheFirstGap() throws Exception
	{
		File seg = new File(dir, "g/c1/s1");
		seg.mkdirs();
		// The files are empty, so only their names matter; SEG2 is missing, so counting stops
		// after SEG1.
		for ( String n : new String[] { "a_SEG0.xml.gz", "a_SEG1.xml.gz", "a_SEG3.xml.gz" } )
			new File(seg, n).createNewFile();
		File csv = new File(dir, "stats.csv");
		CountSegments.main(new String[] { CONF, dir+"/g/", csv.getPath() });
		// One case directory, and two segments for file prefix a before the gap.
		assertEquals(List.of("CASE.N,1", "CASE.a.NSEG,2"), Files.readAllLines(csv.toPath()));
	}

	@Test
	void signalSegmentWritesTheStretchAsked() throws Exception
	{
		// 150×125 samples is 150 s at 125 Hz, the 2.5 minutes of the lead.
		ECG ecg = segment(0, false, 150*125);
		EcgFiles.writeGz(ecg, new File(dir, "xml/p04/c1/c1_0001_SEG0.xml.gz"));
		File csv = new File(dir, "seg.csv");
		// minute 1 for 2 minutes: cut at the end of the 2.5-minute lead
		SignalSegment.main(new String[] { CONF, dir+"/xml/", "p04", "c1", "1", "2", "II", csv.getPath() });

		// Minute 1 starts at sample 60×125 = 7500. Two minutes would run to 22500, but the lead
		// ends at 18750, so the expected slice stops there.
		int[] want = Arrays.copyOfRange(ecg.getLead("II").getSignalData(), 7500, 150*125);
		// One sample per line, each written as a double.
		assertEquals(Arrays.stream(want).mapToObj(v -> (double)v+"").toList(), Files.readAllLines(csv.toPath()));
	}
}
