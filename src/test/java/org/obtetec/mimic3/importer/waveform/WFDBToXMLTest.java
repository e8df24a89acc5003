/*
 * Tests WFDBToXML, which converts a WFDB case folder into one XML segment per WFDB segment under
 * an output folder, with beats, per-lead albums, measurements and PNG plots. It also tests the
 * global onset/offset caliper the conversion uses. Input records are synthetic signals with a beat
 * every 0.8 s, written as format 212 at 125 Hz. The output is read back with XMLLoader and
 * compared with the known beat times and waveform shape. The settings come from
 * conf/obtetec.properties, read relative to the working folder.
 */
package org.obtetec.mimic3.importer.waveform;

import static org.junit.jupiter.api.Assertions.*;

import com.ccsi.ecg.BeatAnnotation;
import com.ccsi.ecg.BeatAnnotationList;
import com.ccsi.ecg.IBeatAnnotation;
import com.ccsi.ecg.analysis.saecg.FamilyAlbumGenerator;
import com.ccsi.measurements.IQrstFeatureList;
import com.ccsi.xml.ecg.datamodel.ECG;
import com.ccsi.xml.io.XMLLoader;
import com.imedicalsolutions.configuration.ConfigurationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obtetec.SyntheticEcg;
import org.obtetec.WfdbRecords;
import org.obtetec.ecg.diagnosis.caliper.qrs.MIMIC3GlobalOnsetOffsetCaliper;

/**
 * WFDBToXML on a 30 s case at 125 Hz (II, V, ABP, PLETH, RESP): the XML holds the beats, the
 * albums and the measurements, and the PNGs are drawn.
 */
class WFDBToXMLTest
{
	@TempDir
	File dir;

	@Test
	void convertsAndAnalysesACase() throws Exception
	{
		File src = new File(dir, "src/3000003");
		src.mkdirs();
		// One segment, 5 signals and 3750 samples: 30 s × 125 Hz.
		Files.writeString(new File(src, "3000003.hea").toPath(), "3000003/1 5 125 3750 10:00:00 01/01/2100\n3000003_0001 3750\n");
		// Holds two rows: pulse[0] is the pleth wave and pulse[1] the respiration wave.
		int[][] pulse = SyntheticEcg.plethResp(125, 30, 0.8);
		WfdbRecords.write(src, "3000003_0001", 212, 125, "10:00:00 01/01/2100", new String[] { "II", "V", "ABP", "PLETH", "RESP" },
			new int[][] { SyntheticEcg.ecg(125, 30, 0.8, 1, 10, 1), SyntheticEcg.ecg(125, 30, 0.8, -0.6, 10, 2),
				SyntheticEcg.abp(125, 30, 0.8), pulse[0], pulse[1] });

		// The source and output roots must end with "/", since the case name is appended to them.
		new WFDBToXML().load(dir+"/src/", "3000003", dir+"/xml/", ConfigurationManager.getInstance("conf/obtetec.properties").getProperties());

		File out = new File(dir, "xml/3000003");
		ECG ecg = new ECG(new XMLLoader().load(out+"/3000003_0001.xml", false));
		// The expected beats are in 500 Hz samples, the rate of the written segment, and the
		// tolerance of 5 samples is 10 ms.
		int[] truth = SyntheticEcg.beats(500, 30, 0.8);
		List<IBeatAnnotation> beats = ecg.getBeatAnnotations().getAnnotationList();
		assertEquals(truth.length, beats.size());
		for ( int i = 0; i < truth.length; i++ )
			assertEquals(truth[i], beats.get(i).getIntBeatTime(), 5);

		IQrstFeatureList mmx = ecg.getLead("II").getAlbum().firstPortrait().getMeasurements();
		assertEquals(180, mmx.get("GLOBAL QRSONSET").intValue(), 10);
		assertEquals(220, mmx.get("GLOBAL QRSOFFSET").intValue(), 10);
		// A beat every 0.8 s is 60/0.8 = 75 per minute.
		assertEquals(75, mmx.get("GLOBAL HEART RATE").intValue());
		assertTrue(mmx.get("GLOBAL QT").intValue() > 300);
		assertEquals(1200, mmx.get("II R AMP").intValue(), 150);
		assertNotNull(ecg.getLead("ABP").getAlbum().getMeasurements().get("GLOBAL SYSONSET"));
		assertNotNull(ecg.getLead("PLETH").getAlbum().getMeasurements().get("GLOBAL SYSONSET"));
		// 15 breaths a minute in every window of the RESP crossings
		for ( int s = 0; s == 0 || ecg.getMeasurements().get("MEAN RESP."+s) != null; s++ )
			assertEquals(15, ecg.getMeasurements().get("MEAN RESP."+s).intValue(), "MEAN RESP."+s);
		// "" is the whole-segment plot; the others each cover one signal group.
		for ( String png : new String[] { "", "-ECG", "-ABP", "-SAABP", "-PLETH", "-SAPLETH", "-RESP" } )
			assertTrue(new File(out, "3000003_0001"+png+".png").length() > 0, png);
	}

	/** One caliper, two ECGs: the same beats at 500 Hz, then at 250 Hz, give the same times. */
	@Test
	void globalCaliperMeasuresEachEcgAtItsOwnRate() throws Exception
	{
		MIMIC3GlobalOnsetOffsetCaliper caliper = new MIMIC3GlobalOnsetOffsetCaliper();
		IQrstFeatureList at500 = globalOnsetOffset(caliper, 500, SyntheticEcg.ecg(500, 10, 0.8, 1, 0, 1), SyntheticEcg.ecg(500, 10, 0.8, -0.6, 0, 2));
		IQrstFeatureList at250 = globalOnsetOffset(caliper, 250, SyntheticEcg.ecg(250, 10, 0.8, 1, 0, 1), SyntheticEcg.ecg(250, 10, 0.8, -0.6, 0, 2));
		for ( String id : new String[] { "GLOBAL QRSONSET", "GLOBAL QRSOFFSET", "GLOBAL TONSET", "GLOBAL TOFFSET" } )
			assertEquals(at500.get(id).intValue(), 2*at250.get(id).intValue(), 4, id);
	}

	/** An S wave still below the baseline after the last sign change ends the QRS 50 ms after the R peak. */
	@Test
	void globalCaliperKeepsTheTerminalDeflection() throws Exception
	{
		// Breakpoints as (seconds from the R peak, amplitude): Q at -28 ms is -100, R is 1200, and
		// S at +20 ms is -200. S rises back to 0 only at +50 ms; between breakpoints the wave is
		// linear.
		double[][] qrs = { { -0.04, 0 }, { -0.028, -100 }, { 0, 1200 }, { 0.02, -200 }, { 0.05, 0 } };
		int[] ii = new int[5000];
		for ( int i = 0; i < ii.length; i++ )
		{
			// t is time from the first beat at 0.6 s. d is the offset from the nearest beat, with
			// the beat index clamped to 0..11. For i = 310, t = 0.02 and d = 0.02, which gives the
			// S trough of -200.
			double t = i/500.0-0.6, d = t-0.8*Math.max(0, Math.min(11, Math.round(t/0.8)));
			for ( int k = 0; k+1 < qrs.length; k++ )
				if ( d >= qrs[k][0] && d < qrs[k+1][0] )
					ii[i] = (int)Math.round(qrs[k][1]+(qrs[k+1][1]-qrs[k][1])*(d-qrs[k][0])/(qrs[k+1][0]-qrs[k][0]));
		}
		int[] v = new int[ii.length];
		for ( int i = 0; i < v.length; i++ )
			v[i] = (int)Math.round(0.6*ii[i]);
		IQrstFeatureList mmx = globalOnsetOffset(new MIMIC3GlobalOnsetOffsetCaliper(), 500, ii, v);
		// 50 ms is 25 samples at 500 Hz, so 225 puts the R peak at sample 200 of the median beat.
		assertEquals(225, mmx.get("GLOBAL QRSOFFSET").intValue(), 3);
	}

	/** Median beats of leads II and V (10 s, a beat every 0.8 s from 0.6 s) measured by the caliper's ECG path. */
	private static IQrstFeatureList globalOnsetOffset(MIMIC3GlobalOnsetOffsetCaliper caliper, int sr, int[] ii, int[] v) throws Exception
	{
		ECG ecg = new ECG();
		ecg.setSignalData("II", ii, sr, 1);
		ecg.setSignalData("V", v, sr, 1);
		BeatAnnotationList beats = new BeatAnnotationList();
		for ( int b : SyntheticEcg.beats(sr, 10, 0.8) )
			beats.add(new BeatAnnotation(b, 1));
		ecg.setBeatAnnotations(beats);
		FamilyAlbumGenerator albumgen = new FamilyAlbumGenerator();
		for ( String lid : ecg.getLeadIDs() )
			ecg.getLead(lid).setAlbum(albumgen.makeFamilyAlbum(ecg.getLead(lid), beats));
		return caliper.getGlobalOnsetOffset(ecg, ecg.getLead("II").getAlbum().getMeasurements());
	}

	/** A segment whose data file is empty gives no leads, and the case goes on to the next segment. */
	@Test
	void emptySegmentDoesNotStopTheCase() throws Exception
	{
		File src = new File(dir, "src/c2");
		src.mkdirs();
		// Segment c2_0001 is listed with 0 samples and gets an empty data file.
		Files.writeString(new File(src, "c2.hea").toPath(), "c2/2 1 125 1250\nc2_0001 0\nc2_0002 1250\n");
		WfdbRecords.write(src, "c2_0001", 212, 125, null, new String[] { "II" }, new int[][] { new int[0] });
		WfdbRecords.write(src, "c2_0002", 212, 125, null, new String[] { "II" }, new int[][] { SyntheticEcg.ecg(125, 10, 0.8, 1, 10, 1) });

		new WFDBToXML().load(dir+"/src/", "c2", dir+"/xml/", ConfigurationManager.getInstance("conf/obtetec.properties").getProperties());

		assertNull(new ECG(new XMLLoader().load(dir+"/xml/c2/c2_0001.xml", false)).getLead("II"));
		// 10 s at 125 Hz is 1250 samples, and the 500 Hz output holds 4 × 1250 = 5000 within 10.
		assertEquals(5000, new ECG(new XMLLoader().load(dir+"/xml/c2/c2_0002.xml", false)).getLead("II").getSignalData().length, 10);
	}

	/** A lead of two hours or more goes to 250 Hz and is filtered for 250 Hz: a 62.5 Hz wave keeps its size. */
	@Test
	void longLeadIsFilteredForTheLowerRate() throws Exception
	{
		File src = new File(dir, "src/c3");
		src.mkdirs();
		// 2 × 3600 × 125 = 900000 samples, exactly two hours at 125 Hz, the smallest length that
		// takes the 250 Hz path.
		int n = 2*3600*125;
		int[] abp = new int[n];
		for ( int i = 0; i < n; i++ )
			abp[i] = i % 2 == 0 ? 1000 : -1000;
		Files.writeString(new File(src, "c3.hea").toPath(), "c3/1 1 125 "+n+"\nc3_0001 "+n+"\n");
		WfdbRecords.write(src, "c3_0001", 212, 125, null, new String[] { "ABP" }, new int[][] { abp });

		new WFDBToXML().load(dir+"/src/", "c3", dir+"/xml/", ConfigurationManager.getInstance("conf/obtetec.properties").getProperties());

		ECG ecg = new ECG(new XMLLoader().load(dir+"/xml/c3/c3_0001.xml", false));
		assertEquals(250, ecg.getLead("ABP").getSampleRate());
		int[] out = ecg.getLead("ABP").getSignalData();
		int peak = 0;
		// Only four samples from the middle are checked, away from the filter's start and end.
		for ( int i = out.length/2; i < out.length/2+4; i++ )
			peak = Math.max(peak, Math.abs(out[i]));
		assertEquals(1000, peak, 30);
	}
}
