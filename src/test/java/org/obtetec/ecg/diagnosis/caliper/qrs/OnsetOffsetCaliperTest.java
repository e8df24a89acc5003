package org.obtetec.ecg.diagnosis.caliper.qrs;

import static org.junit.jupiter.api.Assertions.*;

import com.ccsi.ecg.BeatAnnotation;
import com.ccsi.ecg.BeatAnnotationList;
import com.ccsi.ecg.IBeatAnnotationList;
import com.ccsi.ecg.IFamilyAlbum;
import com.ccsi.ecg.analysis.qrsdetector.MonitorQrsDetector;
import com.ccsi.ecg.analysis.qrsdetector.QrsDetector;
import com.ccsi.ecg.analysis.saecg.FamilyAlbumGenerator;
import com.ccsi.ecg.signalprocess.Algorithms;
import com.ccsi.measurements.IQrstFeatureList;
import com.ccsi.xml.ecg.datamodel.ECG;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.obtetec.SyntheticEcg;

/**
 * Beat detection, median beats and global/lead QRS onset and offset on a noisy synthetic ECG
 * (500 Hz, RR 0.8 s, QRS from 40 ms before to 40 ms after the R peak), as WFDBToXML runs them.
 */
class OnsetOffsetCaliperTest
{
	static final int SR = 500;
	static final double SECS = 20, RR = 0.8;

	ECG ecg = new ECG();
	int[] ii = SyntheticEcg.ecg(SR, SECS, RR, 1, 20, 1);

	@Test
	void severalLeadsOnTheVcgMagnitude() throws Exception
	{
		int[] v = SyntheticEcg.ecg(SR, SECS, RR, -0.6, 20, 2);
		int[] vcg = new int[ii.length];
		for ( int i = 0; i < vcg.length; i++ )
			vcg[i] = (int)Math.sqrt(ii[i]*ii[i]+v[i]*v[i]);
		ecg.setSignalData("V", v, SR, 1);
		IBeatAnnotationList beats = new QrsDetector().findBeatAnnotations(vcg, SR, 1);
		check(List.of("II", "V"), vcg, beats);

		assertEquals(0, new QrsDetector().findBeatAnnotations(new int[10*SR], SR, 1).size());
		BeatAnnotationList two = new BeatAnnotationList();
		two.add(new BeatAnnotation(SR, 1));
		two.add(new BeatAnnotation(2*SR, 1));
		assertNull(new FamilyAlbumGenerator().makeFamilyAlbum(ecg.getLead("II"), two));
	}

	@Test
	void oneLeadWithTheMonitorDetector() throws Exception
	{
		int[] activity = Algorithms.getSquareActivity(ii, SR, 1, 15);
		check(List.of("II"), activity, new MonitorQrsDetector().findBeatAnnotations(ii, SR, 1));
	}

	/**
	 * Beats within 10 ms of the truth; one-second albums with the fiducial at 0.4 s and the mean
	 * RR; QRS onset and offset within 20 ms of the truth, globally and on lead II.
	 */
	void check(List<String> lids, int[] vcgmag, IBeatAnnotationList beats) throws Exception
	{
		int[] truth = SyntheticEcg.beats(SR, SECS, RR);
		assertEquals(truth.length, beats.size());
		for ( int i = 0; i < truth.length; i++ )
			assertEquals(truth[i], beats.getAnnotationList().get(i).getIntBeatTime(), SR/100);

		ecg.setSignalData("II", ii, SR, 1);
		ecg.setSignalData("VCGMAG", vcgmag, SR, 1);
		FamilyAlbumGenerator albumgen = new FamilyAlbumGenerator();
		albumgen.setAlignBeats(true);
		for ( String lid : ecg.getLeadIDs() )
		{
			IFamilyAlbum album = albumgen.makeFamilyAlbum(ecg.getLead(lid), beats);
			assertEquals(SR, album.firstPortrait().getSignalData().length);
			assertEquals(2*SR/5, album.getMeasurements().get("GLOBAL FIDUCIAL").intValue());
			assertEquals(RR*SR, album.getMeasurements().get("MEAN RR").intValue(), 1);
			ecg.getLead(lid).setAlbum(album);
		}

		MIMIC3GlobalOnsetOffsetCaliper caliper = new MIMIC3GlobalOnsetOffsetCaliper();
		caliper.setECGLeads(lids);
		caliper.setResolution(1);
		caliper.setSamplerate(SR);
		IQrstFeatureList vcgmmx = caliper.vcgOnsetOffset(ecg, lids, ecg.getLead("VCGMAG").getAlbum().getMeasurements());
		IQrstFeatureList leadmmx = caliper.localOnsetOffset(ecg, "II", vcgmmx);
		int fiducial = 2*SR/5, delta40 = SR*40/1000;
		for ( String id : new String[] { "GLOBAL", "II" } )
		{
			assertEquals(fiducial-delta40, leadmmx.get(id+" QRSONSET").intValue(), SR/50, id);
			assertEquals(fiducial+delta40, leadmmx.get(id+" QRSOFFSET").intValue(), SR/50, id);
		}
	}
}
